// Stand-in for the host platform's event before an operation runs; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(AbstractOperate source) {
        super(source);
    }

    /** The rows selected in the list the operation runs on; empty on a form that is not a list. */
    public ListSelectedRowCollection getListSelectedData() {
        IFormView view = ((AbstractOperate)getSource()).getView();
        return view instanceof IListView ? ((IListView)view).getSelectedRows() : new ListSelectedRowCollection();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
