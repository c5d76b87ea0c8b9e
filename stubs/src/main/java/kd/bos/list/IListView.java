// Stand-in for the host platform's list view contract.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    void refresh();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    void clearSelection();

    /** The tree part of a tree list; null for a list without a tree. */
    default ITreeListView getTreeListView() {
        return null;
    }

    /** The list's root control, keyed by the list form's number (a picker's ends in "f7"). */
    default kd.bos.form.control.Control getRootControl() {
        kd.bos.form.control.Control root = new kd.bos.form.control.Control();
        root.setKey(getFormShowParameter().getFormId());
        root.setView(this);
        return root;
    }
}
