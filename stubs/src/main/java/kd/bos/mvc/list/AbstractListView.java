// Stand-in for the host platform's list view base: an open form that lists the records of a bill form.
package kd.bos.mvc.list;

import host.FormView;
import host.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;

public abstract class AbstractListView extends FormView implements IListView {
    protected AbstractListView(Host host, FormShowParameter parameter, FormView parent) {
        super(host, parameter, parent);
    }

    @Override
    public abstract String getBillFormId();
}
