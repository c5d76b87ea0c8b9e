/*
 * Dialog plugin that sends the clicked button's key and the value of "rg_selectgroup" back to the
 * calling form, then closes. The OK and cancel buttons both go through this path, so the parent
 * tells them apart by the "operation" entry.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Description 生成变更组选择插件
 */

public class ChangeHeaderSelectPlugin extends HRDynamicFormBasePlugin {

    private static final String KEY_RG_SELECTGROUP = "rg_selectgroup";

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // Both buttons share the same click handler.
        addClickListeners("btnok", "btncancel");
    }


    @Override
    public void click(EventObject evt) {

        Control source = (Control) evt.getSource();

        // The data is returned before close, so the parent receives it when the dialog closes.
        dealTransformParam(source.getKey());
        this.getView().close();
    }


    /**
     * The map's "operation" entry holds the control key, for example "btnok" or "btncancel", and
     * "selectvalue" holds the selected group value read as a String.
     */
    private void dealTransformParam(String operType) {

        Map<String, Object> customParams = new HashMap<>();
        String selectValue = (String) this.getModel().getValue(KEY_RG_SELECTGROUP);
        customParams.put("operation", operType);
        customParams.put("selectvalue", selectValue);
        getView().returnDataToParent(customParams);
    }
}
