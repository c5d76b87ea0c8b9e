// Stand-in for the host platform's page cache reached by page id: the same cache as that open page's.
package kd.bos.mvc.cache;

import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final IPageCache cache;

    public PageCache(String pageId) {
        this.cache = host.PageCache.of(pageId);
    }

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public void put(Map<String, String> entries) {
        cache.put(entries);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return cache.getAll();
    }
}
