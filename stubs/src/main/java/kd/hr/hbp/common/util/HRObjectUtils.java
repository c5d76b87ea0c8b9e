// Stand-in for the HR base platform's object helper.
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {
    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence)value).toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>)value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>)value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[])value).length == 0;
        }
        return false;
    }
}
