// Stand-in for the host platform's cache of each user's apps: a plain map by user id.
package kd.bos.permission.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserAppCache {
    private static final Map<Long, Object> CACHE = new ConcurrentHashMap<>();

    private UserAppCache() {
    }

    public static void removeCache(List<Long> userIds) {
        userIds.forEach(CACHE::remove);
    }
}
