// Stand-in host: the page cache of one open form.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, PageCache> BY_PAGE = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();

    /** Makes an open page's cache reachable by its page id. */
    static void register(String pageId, PageCache cache) {
        BY_PAGE.put(pageId, cache);
    }

    /** The cache of the page with this id (a new one when no such page was opened). */
    public static PageCache of(String pageId) {
        return BY_PAGE.computeIfAbsent(String.valueOf(pageId), key -> new PageCache());
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> entries) {
        values.putAll(entries);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
