// Stand-in for the host platform's field editor control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Enables or locks the editor (of an entry row, which the view does not tell apart here). */
    public void setEnable(String entryKey, boolean enable, int rowIndex) {
        getView().setEnable(enable, getKey());
    }

    /** The property of the model the editor edits. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getKey());
    }
}
