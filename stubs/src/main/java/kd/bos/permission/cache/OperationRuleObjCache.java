// Stand-in for the host platform's cache of operation rule objects: a plain map that removeAllCache empties.
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OperationRuleObjCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private OperationRuleObjCache() {
    }

    public static void removeAllCache() {
        CACHE.clear();
    }
}
