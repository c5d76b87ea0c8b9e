// Stand-in for the host platform's JSON serialization, handed on to fastjson.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SerializationUtils {
    private SerializationUtils() {
    }

    /** Records are written as their values: referenced records as their ids, entry rows as lists of values. */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (ObjectSerializer)(serializer, object, fieldName, fieldType, features) ->
            serializer.write(values((DynamicObject)object)));
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, CONFIG);
    }

    private static Map<String, Object> values(DynamicObject object) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject)value).getPkValue();
            }
            values.put(property.getName(), value);
        }
        return values;
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<? super T> type) {
        return (List<T>)JSON.parseArray(text, type);
    }
}
