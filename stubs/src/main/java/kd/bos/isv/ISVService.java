// Stand-in for the host platform's ISV service: the developer (ISV) this installation runs as, from the setting isv.id.
package kd.bos.isv;

public class ISVService {
    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id", ""));
    }
}
