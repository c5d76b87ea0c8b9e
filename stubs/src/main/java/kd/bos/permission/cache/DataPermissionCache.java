// Stand-in for the host platform's cache of data permissions: a plain map that removeAllCache empties.
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataPermissionCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private DataPermissionCache() {
    }

    public static void removeAllCache() {
        CACHE.clear();
    }
}
