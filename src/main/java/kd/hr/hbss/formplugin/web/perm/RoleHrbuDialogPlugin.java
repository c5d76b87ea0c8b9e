/*
 * Shows the text passed in the "msg" custom parameter in the lbl_content label and closes the form
 * when btnok is clicked.
 */
package kd.hr.hbss.formplugin.web.perm;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 显示传入消息的弹窗，点击确定关闭
 */
public class RoleHrbuDialogPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String msg = (String) this.getView().getFormShowParameter().getCustomParam("msg");
        // A missing parameter becomes an empty string, so the label always receives a string.
        if (Objects.isNull(msg)) {
            msg = "";
        }
        Label label = this.getView().getControl("lbl_content");
        label.setText(msg);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // Clicks from any other control fall to the empty default and are ignored.
        switch (key) {
            case "btnok":
                this.getView().close();
                break;
            default:
        }
    }

}
