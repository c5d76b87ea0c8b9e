// Stand-in for the HR base platform's app cache: one in-memory map per app, shared across forms and threads.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRAppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> APPS = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, key -> new HRAppCache());
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        return value == null ? null : type == String.class ? type.cast(value.toString()) : type.cast(value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
