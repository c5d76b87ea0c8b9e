/*
 * Plain data holder for one visibility rule: a source control, the value on it that makes
 * something visible, and the target control affected.
 */
package kd.hr.hbss.formplugin.web.init.dto;

public class VisibleControlRule {
    /**
     * 源字段
     */
    private String srcControl;
    /**
     * 可见值
     */
    private String visibleVal;
    /**
     * 目标字段
     */
    private String targetControl;

    public VisibleControlRule() {
    }

    public VisibleControlRule(String srcControl, String visibleVal, String targetControl) {
        this.srcControl = srcControl;
        this.visibleVal = visibleVal;
        this.targetControl = targetControl;
    }

    public String getSrcControl() {
        return srcControl;
    }

    public void setSrcControl(String srcControl) {
        this.srcControl = srcControl;
    }

    public String getTargetControl() {
        return targetControl;
    }

    public void setTargetControl(String targetControl) {
        this.targetControl = targetControl;
    }

    /**
     * The accessor pair is spelled getVisbileVal/setVisbileVal while the field is visibleVal, so
     * bean-style property lookups see the property as visbileVal.
     */
    public String getVisbileVal() {
        return visibleVal;
    }

    public void setVisbileVal(String visibleVal) {
        this.visibleVal = visibleVal;
    }
}
