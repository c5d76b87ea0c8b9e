// Stand-in for the host platform's cache of each user's permitted dimension objects: the host keeps no permission cache, so clearing it does nothing.
package kd.bos.permission.cache;

import java.util.List;

public class UserHasPermDimObjCache {
    private UserHasPermDimObjCache() {
    }

    /** The host keeps no permission cache: nothing to clear. */
    public static void removeCache(List<Long> userIds) {
    }
}
