// Stand-in host: the platform's floating org-tree filter dialog (haos_orgtreefilterdialog); opens with the choices passed, OK returns them.
package host;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OrgTreeFilterDialogPlugin extends AbstractFormPlugin implements ClickListener {
    private static final String[] KEYS = {"chkshowdept", "chkshowdisable"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    /** A choice passed as "true"/"false" is shown; none passed keeps the field's default. */
    @Override
    public void afterCreateNewData(EventObject e) {
        for (String key : KEYS) {
            Object passed = getView().getFormShowParameter().getCustomParam(key);
            if (passed != null && !"".equals(passed)) {
                getModel().setValue(key, Boolean.parseBoolean(passed.toString()));
            }
        }
    }

    @Override
    public void click(EventObject e) {
        Map<String, Object> choices = new LinkedHashMap<>();
        for (String key : KEYS) {
            choices.put(key, getModel().getValue(key));
        }
        getView().returnDataToParent(choices);
        getView().close();
    }
}
