/*
 * Constant holder for the charge role type id, kept as a boxed Long so that equals comparisons
 * match.
 */
package kd.hr.hbss.common.constants;

/**
 * 工作角色常量
 */
public class WorkRoleConstants {

    /**
     * 负责人角色类型（hbss_roletype）的id；调用方与 getLong("id") 比较，所以是Long
     */
    public static final Long ROLETYPE_CHARGE = 1010L;

    private WorkRoleConstants() {
    }
}
