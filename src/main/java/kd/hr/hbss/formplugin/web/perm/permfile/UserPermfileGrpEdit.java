/*
 * Permission-file group edit form that registers itself as the F7 listener of the "parent" field.
 * Before the parent-group picker opens, it hides the picker's title bar and sets its caption,
 * while other fields keep their default pickers.
 */
package kd.hr.hbss.formplugin.web.perm.permfile;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class UserPermfileGrpEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = getView().getControl("parent");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "parent")) {
            // The cast assumes the picker for "parent" opens as a list form.
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.setShowTitle(false);
            param.setCaption("用户权限档案组");
        }
    }
}
