/*
 * Immutable holder of the three visibility flags that AdminOrgBusinesServiceHelper reads when
 * counting child organizations.
 */
package kd.hr.hbss.bussiness.md;

/**
 * 行政组织查询参数：是否显示部门、停用组织和未启用组织
 */
public class AdminOrgQueryParamInfo {

    private final boolean showDepartment;

    private final boolean showDisable;

    private final boolean showUnUsing;

    /**
     * Sets showUnUsing to false, so organizations that are neither enabled nor disabled are not
     * counted.
     */
    public AdminOrgQueryParamInfo(boolean showDepartment, boolean showDisable) {
        this(showDepartment, showDisable, false);
    }

    public AdminOrgQueryParamInfo(boolean showDepartment, boolean showDisable, boolean showUnUsing) {
        this.showDepartment = showDepartment;
        this.showDisable = showDisable;
        this.showUnUsing = showUnUsing;
    }

    public boolean isShowDepartment() {
        return showDepartment;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public boolean isShowUnUsing() {
        return showUnUsing;
    }
}
