// Stand-in for the host platform's custom control: keeps the data a plug-in sends it, for the host to show.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<Object> data = new ArrayList<>();

    public void setData(Object value) {
        data.add(value);
    }

    /** What was sent to the control, oldest first. */
    public List<Object> getSentData() {
        return data;
    }
}
