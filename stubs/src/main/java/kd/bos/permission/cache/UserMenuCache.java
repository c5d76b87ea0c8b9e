// Stand-in for the host platform's cache of users' menus: a plain map that removeUserMenuAllCache empties.
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserMenuCache {
    private static final Map<Long, Object> CACHE = new ConcurrentHashMap<>();

    private UserMenuCache() {
    }

    public static void removeUserMenuAllCache() {
        CACHE.clear();
    }
}
