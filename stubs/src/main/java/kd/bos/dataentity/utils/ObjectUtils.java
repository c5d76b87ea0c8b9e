// Stand-in for the host platform's object helpers: emptiness of a value, array, collection or map.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    protected ObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence)value).length() == 0;
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>)value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>)value).isEmpty();
        }
        return false;
    }
}
