// Stand-in for the HR base platform's common helpers: the message shown when a permission is missing.
package kd.hr.hbp.common.util;

public class HRBaseUtils {
    private HRBaseUtils() {
    }

    public static String getNoPermMsg() {
        return "当前用户没有该操作的权限。";
    }
}
