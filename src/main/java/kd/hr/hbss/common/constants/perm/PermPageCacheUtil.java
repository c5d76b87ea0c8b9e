/*
 * Thin wrapper that passes each get, put and remove straight to the page cache given at
 * construction.
 */
package kd.hr.hbss.common.constants.perm;

import kd.bos.form.IPageCache;

/**
 * 权限页面的页面缓存读写
 */
public class PermPageCacheUtil {

    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
