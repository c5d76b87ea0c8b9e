/*
 * Drives the modal tip page shown after a new plan is first saved. The set-template button returns
 * a non-null value to the parent and closes the page, and the close button returns null and closes
 * it. The parent opens the template list only when the value is non-null, so the value's content
 * is never read.
 */
package kd.hr.hbss.formplugin.web.init;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 初始化计划模板设置提醒页面插件
 */
public class InitPlanTemplateTipsPlugin extends HRDynamicFormBasePlugin {

    /**
     * Both the set-template button and btn_close are registered for click in this plugin.
     */
    private static final String KEY_SETTEMPLATE = "btn_tosettemplate";
    private static final String KEY_CLOSE = "btn_close";

    private static final String KEY_INTEGERFIELD= "settemplate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_SETTEMPLATE, KEY_CLOSE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), KEY_SETTEMPLATE)) {
            // Data is returned before close so that the parent's close callback receives it.
            this.getView().returnDataToParent(KEY_INTEGERFIELD);
            this.getView().close();
        } else if(StringUtils.equals(source.getKey(), KEY_CLOSE)){
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }
}
