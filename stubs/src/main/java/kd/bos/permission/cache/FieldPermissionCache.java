// Stand-in for the host platform's cache of field permissions: the host keeps no permission cache, so clearing it does nothing.
package kd.bos.permission.cache;

public class FieldPermissionCache {
    private FieldPermissionCache() {
    }

    /** The host keeps no permission cache: nothing to clear. */
    public static void removeAllCache() {
    }
}
