// Stand-in for the host platform's cache of operation rule objects: the host keeps no permission cache, so clearing it does nothing.
package kd.bos.permission.cache;

public class OperationRuleObjCache {
    private OperationRuleObjCache() {
    }

    /** The host keeps no permission cache: nothing to clear. */
    public static void removeAllCache() {
    }
}
