// Stand-in for the host platform's list view: the open list of a bill form; the host's list is one.
package kd.bos.mvc.list;

import host.FormView;
import host.Host;
import kd.bos.form.FormShowParameter;

public abstract class ListView extends AbstractListView {
    protected ListView(Host host, FormShowParameter parameter, FormView parent) {
        super(host, parameter, parent);
    }
}
