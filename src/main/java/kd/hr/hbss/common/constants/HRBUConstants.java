/*
 * Constant holder only; the private constructor stops instances from being created.
 */
package kd.hr.hbss.common.constants;

/**
 * 人力业务单元常量
 */
public class HRBUConstants {

    /**
     * 业务单元树的根组织id
     */
    public static final long TREE_ROOT_ID = 100000L;

    private HRBUConstants() {
    }
}
