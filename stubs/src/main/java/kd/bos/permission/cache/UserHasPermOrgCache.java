// Stand-in for the host platform's cache of each user's default login org: the host keeps no permission cache, so clearing it does nothing.
package kd.bos.permission.cache;

import java.util.List;

public class UserHasPermOrgCache {
    private UserHasPermOrgCache() {
    }

    /** The host keeps no permission cache: nothing to clear. */
    public static void clearUserLoginDefaultOrgs(List<Long> userIds) {
    }
}
