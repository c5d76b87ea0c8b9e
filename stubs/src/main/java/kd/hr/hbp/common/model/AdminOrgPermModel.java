// Stand-in for the HR base platform's admin-org permission model: the form and the admin-org field to limit.
package kd.hr.hbp.common.model;

import kd.bos.form.IFormView;

public class AdminOrgPermModel {
    private final IFormView view;
    private final String fieldKey;

    public AdminOrgPermModel(IFormView view, String fieldKey) {
        this.view = view;
        this.fieldKey = fieldKey;
    }

    public IFormView getView() {
        return view;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
