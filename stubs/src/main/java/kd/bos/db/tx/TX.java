// Stand-in for the host platform's transactions: scopes without isolation on the one database.
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
