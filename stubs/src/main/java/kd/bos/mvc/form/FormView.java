// Stand-in for the host platform's form view: the open form of a dynamic form.
package kd.bos.mvc.form;

import host.Host;
import kd.bos.form.FormShowParameter;

public class FormView extends host.FormView {
    public FormView(Host host, FormShowParameter parameter, host.FormView parent) {
        super(host, parameter, parent);
    }
}
