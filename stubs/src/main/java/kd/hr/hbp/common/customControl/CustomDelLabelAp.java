// Stand-in for the HR base platform's deletable label: a custom control showing a text with a delete mark.
package kd.hr.hbp.common.customControl;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class CustomDelLabelAp extends ControlAp {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    protected String getType() {
        return "label";
    }

    /** The custom control metadata that carries this label into a container. */
    public ControlAp getCustomControlAp() {
        return this;
    }

    @Override
    protected Control newControl() {
        Label label = new Label();
        label.setText(text);
        return label;
    }
}
