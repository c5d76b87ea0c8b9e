// Stand-in for the HR base platform's page opener: shows the page a FormModel describes from a plug-in's form.
package kd.hr.hbp.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.model.FormModel;

public class HRShowPageUtils {
    private HRShowPageUtils() {
    }

    public static void showPage(FormModel formModel, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formModel.getFormId());
        if (formModel.getCaption() != null) {
            parameter.setCaption(formModel.getCaption());
        }
        if (HRStringUtils.isNotEmpty(formModel.getShowType())) {
            parameter.getOpenStyle().setShowType(ShowType.values()[Integer.parseInt(formModel.getShowType())]);
        }
        if (formModel.getCustomParam() != null) {
            formModel.getCustomParam().forEach(parameter::setCustomParam);
        }
        plugin.getView().showForm(parameter);
    }
}
