// Stand-in for the host platform's user service: a user's theme, from the stored bos_usertheme row or the platform default.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    /** The theme a user has not changed: the platform's own. */
    private static final String DEFAULT_NUMBER = "default";
    private static final String DEFAULT_COLOR = "#3366CC";
    private static final String DEFAULT_VERSION = "1";

    private UserServiceHelper() {
    }

    /** The user's theme: number, color and ver. */
    public static Map<String, Object> getUserThemeNumAndVer(Long userId) {
        DynamicObject theme = QueryServiceHelper.queryOne("bos_usertheme", "number, color, version",
            new QFilter[] {new QFilter("user", "=", userId)});
        Map<String, Object> result = new HashMap<>(4);
        result.put("number", theme == null ? DEFAULT_NUMBER : theme.getString("number"));
        result.put("color", theme == null ? DEFAULT_COLOR : theme.getString("color"));
        result.put("ver", theme == null ? DEFAULT_VERSION : theme.getString("version"));
        return result;
    }
}
