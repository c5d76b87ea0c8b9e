/*
 * Plain data holder for one step entry: the entry id, a display name, a flag for frequent use, a
 * tip text and an enable value kept as a String rather than a boolean.
 */
package kd.hr.hbss.formplugin.web.init.dto;

public class ItemInfo {
    /**
     * 分录id
     */
    private Long stepId;
    /**
     * 环节名称
     */
    private String itemName;

    /**
     * 是否常用
     */
    private boolean isOften;

    /**
     * 是否启用
     */
    private String enable;

    /**
     * 环节提示
     */
    private String itemTip;

    public ItemInfo() {
    }

    /**
     * The arguments run stepId, itemName, isOften, itemTip, enable, so the tip comes before the
     * enable value even though the fields are declared the other way round; swapping the two
     * Strings compiles but stores them in the wrong fields.
     */
    public ItemInfo(Long stepId, String itemName, boolean isOften, String itemTip, String enable) {
        this.stepId = stepId;
        this.itemName = itemName;
        this.isOften = isOften;
        this.itemTip = itemTip;
        this.enable = enable;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean isOften() {
        return isOften;
    }

    public void setOften(boolean isOften) {
        this.isOften = isOften;
    }

    public String getItemTip() {
        return itemTip;
    }

    public void setItemTip(String itemTip) {
        this.itemTip = itemTip;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }
}
