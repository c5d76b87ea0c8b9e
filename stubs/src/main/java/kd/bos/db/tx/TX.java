// Stand-in for the host platform's transactions: one transaction at a time on the one database connection.
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    /** Begins a transaction, or joins the one already open. */
    public static TXHandle required() {
        return new TXHandle();
    }

    /** As required: the one connection cannot hold a second transaction beside an open one, so it joins it. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
