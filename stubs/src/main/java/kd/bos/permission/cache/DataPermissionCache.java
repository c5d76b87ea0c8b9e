// Stand-in for the host platform's cache of data permissions: the host keeps no permission cache, so clearing it does nothing.
package kd.bos.permission.cache;

public class DataPermissionCache {
    private DataPermissionCache() {
    }

    /** The host keeps no permission cache: nothing to clear. */
    public static void removeAllCache() {
    }
}
