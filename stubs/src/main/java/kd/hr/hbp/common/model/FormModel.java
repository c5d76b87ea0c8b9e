// Stand-in for the HR base platform's description of a page to show: form, caption, how it is shown, its parameters.
package kd.hr.hbp.common.model;

import java.util.HashMap;
import java.util.Map;

public class FormModel {
    private final String formId;
    private final String caption;
    private final String showType;
    private Map<String, Object> customParam = new HashMap<>();

    /** showType: the position of the host's ShowType ("0" modal, "1" a new tab). */
    public FormModel(String formId, String caption, String showType) {
        this.formId = formId;
        this.caption = caption;
        this.showType = showType;
    }

    public String getFormId() {
        return formId;
    }

    public String getCaption() {
        return caption;
    }

    public String getShowType() {
        return showType;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
