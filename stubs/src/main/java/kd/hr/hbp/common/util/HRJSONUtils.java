// Stand-in for the HR base platform's JSON helpers, handed on to fastjson.
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

@SuppressWarnings("unchecked")
public class HRJSONUtils {
    private HRJSONUtils() {
    }

    public static <T> T cast(String text, Class<T> type) throws IOException {
        return JSON.parseObject(text, type);
    }

    /**
     * Reads a collection or map of the given element types; elements left untyped keep JSON's values, whole numbers
     * as Long (ids are long).
     */
    public static <T> T cast(String text, Class<?> containerType, Class<?>... elementTypes) throws IOException {
        try {
            Type type = new ParameterizedTypeImpl(elementTypes, null, containerType);
            return (T)longs(JSON.parseObject(text, type));
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer)value).longValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>)value;
            map.replaceAll((key, item) -> longs(item));
        } else if (value instanceof List) {
            List<Object> list = (List<Object>)value;
            list.replaceAll(HRJSONUtils::longs);
        } else if (value instanceof Collection) {
            Collection<Object> items = (Collection<Object>)value;
            List<Object> copy = new ArrayList<>(items);
            items.clear();
            copy.forEach(item -> items.add(longs(item)));
        }
        return value;
    }

    /** Map keys are written as strings, as JSON has them. */
    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value, com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
    }
}
