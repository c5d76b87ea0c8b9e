// Stand-in for the host platform's cache of each user's permitted dimension objects: a plain map by user id.
package kd.bos.permission.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserHasPermDimObjCache {
    private static final Map<Long, Object> CACHE = new ConcurrentHashMap<>();

    private UserHasPermDimObjCache() {
    }

    public static void removeCache(List<Long> userIds) {
        userIds.forEach(CACHE::remove);
    }
}
