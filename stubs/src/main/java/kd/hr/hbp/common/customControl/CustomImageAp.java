// Stand-in for the HR base platform's custom image: a picture (a person's head) that may carry a delete mark.
package kd.hr.hbp.common.customControl;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.metadata.form.ControlAp;

public class CustomImageAp extends ControlAp {
    private String path;
    private String delStyle;

    public void setPath(String path) {
        this.path = path;
    }

    /** "1" shows a delete mark on the image; a click on it reaches the form as a custom event named by the key. */
    public void setDelStyle(String delStyle) {
        this.delStyle = delStyle;
    }

    @Override
    protected String getType() {
        return "image";
    }

    /** The custom control metadata that carries this image into a container. */
    public ControlAp getCustomControlAp() {
        return this;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("path", path);
        if (delStyle != null) {
            map.put("delStyle", delStyle);
        }
        return map;
    }

    @Override
    protected Control newControl() {
        return new Image();
    }
}
