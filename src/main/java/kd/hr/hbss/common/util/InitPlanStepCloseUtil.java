/*
 * Reads the ids of closed initialization plan steps from one page's cache, where they are stored
 * as JSON under a single key.
 */
package kd.hr.hbss.common.util;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 初始化计划中关闭的步骤：保存在计划页面缓存的"stepCloseSet"中
 */
public class InitPlanStepCloseUtil {

    private static final Log LOGGER = LogFactory.getLog(InitPlanStepCloseUtil.class);

    private static final String CACHE_STEP_CLOSE_SET = "stepCloseSet";

    private InitPlanStepCloseUtil() {
    }

    /**
     * 从页面缓存读取关闭的步骤id；没有缓存或无法解析时返回可修改的空集合
     */
    public static Set<Long> getStepCloseSetFromCache(String pageId) {
        // A new PageCache bound to the given page id reads that page's cache.
        PageCache pageCache = new PageCache(pageId);
        Set<Long> stepCloseSet = Sets.newHashSetWithExpectedSize(16);
        try {
            String cacheValue = pageCache.get(CACHE_STEP_CLOSE_SET);
            // A missing or empty value keeps the empty default set. A parse failure logs the error
            // and also returns the empty set, because the assignment happens only on success.
            if (HRStringUtils.isNotEmpty(cacheValue)) {
                stepCloseSet = HRJSONUtils.cast(cacheValue, HashSet.class, Long.class);
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return stepCloseSet;
    }
}
