/*
 * Constant holder for the root level marker; the private constructor stops instances from being
 * created.
 */
package kd.hr.hbss.common.constants.perm;

/**
 * 功能权限树的层级标识：根节点id的后缀
 */
public class PermTreeLevel {

    /**
     * 第一层级（根节点）
     */
    public static final String FIRST = "FIRST";

    private PermTreeLevel() {
    }
}
