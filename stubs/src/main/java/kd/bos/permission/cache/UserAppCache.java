// Stand-in for the host platform's cache of each user's apps: the host keeps no permission cache, so clearing it does nothing.
package kd.bos.permission.cache;

import java.util.List;

public class UserAppCache {
    private UserAppCache() {
    }

    /** The host keeps no permission cache: nothing to clear. */
    public static void removeCache(List<Long> userIds) {
    }
}
