// Stand-in for the host platform's cache of field permissions: a plain map that removeAllCache empties.
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FieldPermissionCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private FieldPermissionCache() {
    }

    public static void removeAllCache() {
        CACHE.clear();
    }
}
