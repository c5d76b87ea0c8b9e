// Stand-in for the host platform's button design metadata.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
    @Override
    protected String getType() {
        return "button";
    }

    @Override
    protected Control newControl() {
        return new Button();
    }
}
