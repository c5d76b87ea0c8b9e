// Stand-in host: the platform's operation result form; shows the title, messages and operation it was opened with.
package host;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OperationResultPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        getModel().setValue("title", parameter.getCustomParam("title"));
        getModel().setValue("errormsg", parameter.getCustomParam("errorMsg"));
        getModel().setValue("operatename", parameter.getCustomParam("operateName"));
        getModel().setDataChanged(false);
    }
}
