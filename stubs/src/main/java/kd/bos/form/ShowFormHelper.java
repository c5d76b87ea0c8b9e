// Stand-in for the host platform's helper that builds the show parameter of a lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style,
        boolean isShowApproved) {
        return createShowListForm(formId, isMultiSelect);
    }
}
