// Stand-in for the HR base platform's JSON helpers, handed on to fastjson.
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

public class HRJSONUtils {
    private HRJSONUtils() {
    }

    public static <T> T cast(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
