// Stand-in for the host platform's cache of each user's default login org: a plain map by user id.
package kd.bos.permission.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserHasPermOrgCache {
    private static final Map<Long, Object> LOGIN_DEFAULT_ORGS = new ConcurrentHashMap<>();

    private UserHasPermOrgCache() {
    }

    public static void clearUserLoginDefaultOrgs(List<Long> userIds) {
        userIds.forEach(LOGIN_DEFAULT_ORGS::remove);
    }
}
