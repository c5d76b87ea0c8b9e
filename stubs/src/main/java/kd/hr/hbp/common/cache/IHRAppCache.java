// Stand-in for the HR base platform's app cache: values shared by all forms of one app.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
