/*
 * Reads an initialization plan's step-close entries and returns the ids of the steps it marks as
 * closed.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化计划服务
 */
public class InitPlanServiceHelper {

    /**
     * 初始化计划实体
     */
    private static final String ENTITY_INIT_PLAN = "hbss_initplan";

    /**
     * 关闭步骤分录
     */
    private static final String ENTRY_STEP_CLOSE = "stepcloseentry";

    private InitPlanServiceHelper() {
    }

    /**
     * 查询计划中关闭的步骤id；计划不存在时返回空集合
     */
    public static Set<Long> queryStepCloseSet(Long planId) {
        Set<Long> stepCloseSet = Sets.newHashSetWithExpectedSize(16);
        // A null or 0 plan id returns the empty set without a query.
        if (planId == null || planId == 0L) {
            return stepCloseSet;
        }
        // Loads only the stepcloseentry collection. A missing plan gives the empty set, rows with
        // stepid 0 are skipped and duplicate ids collapse in the set.
        DynamicObject plan = new HRBaseServiceHelper(ENTITY_INIT_PLAN).queryOne(ENTRY_STEP_CLOSE, planId);
        if (plan == null) {
            return stepCloseSet;
        }
        for (DynamicObject row : plan.getDynamicObjectCollection(ENTRY_STEP_CLOSE)) {
            long stepId = row.getLong("stepid");
            if (stepId != 0L) {
                stepCloseSet.add(stepId);
            }
        }
        return stepCloseSet;
    }
}
