// Stand-in for the host platform's cache of users' menus: the host keeps no permission cache, so clearing it does nothing.
package kd.bos.permission.cache;

public class UserMenuCache {
    private UserMenuCache() {
    }

    /** The host keeps no permission cache: nothing to clear. */
    public static void removeUserMenuAllCache() {
    }
}
