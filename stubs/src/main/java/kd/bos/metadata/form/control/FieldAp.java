// Stand-in for the host platform's field design metadata: the editor of a field made at run time.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field field;
    private boolean fireUpdEvt;
    private boolean showTitle = true;

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    protected String getType() {
        return field == null ? "field" : field.getType();
    }

    @Override
    protected Control newControl() {
        return new FieldEdit();
    }
}
