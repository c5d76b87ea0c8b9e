/*
 * Mutable holder describing a menu entry: an image key, a label key, a form id, a bill form id and
 * the class of the show parameter used to open it.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

public class HRMenuNode {

    /** 图片key */
    private String imageKey = null;

    /** 标签key */
    private String labelKey = null;

    /** 表单formId */
    private String formId = null;

    /** 单据formId */
    private String billFormId = null;

    /** 表单显示参数类型 */
    private Class<?> formShowParameter = null;

    /**
     * Only formId, billFormId and formShowParameter are set here. imageKey and labelKey stay null
     * until their setters are called.
     */
    public HRMenuNode(final String formId, final String billFormId, final Class<?> formShowParameter) {
        super();
        this.formId = formId;
        this.billFormId = billFormId;
        this.formShowParameter = formShowParameter;
    }

    public String getImageKey() {
        return this.imageKey;
    }

    public void setImageKey(final String imageKey) {
        this.imageKey = imageKey;
    }

    public String getLabelKey() {
        return this.labelKey;
    }

    public void setLabelKey(final String labelKey) {
        this.labelKey = labelKey;
    }

    public String getFormId() {
        return this.formId;
    }

    public void setFormId(final String formId) {
        this.formId = formId;
    }

    public String getBillFormId() {
        return this.billFormId;
    }

    public void setBillFormId(final String billFormId) {
        this.billFormId = billFormId;
    }

    public Class<?> getFormShowParameter() {
        return this.formShowParameter;
    }

    public void setFormShowParameter(final Class<?> formShowParameter) {
        this.formShowParameter = formShowParameter;
    }
}
