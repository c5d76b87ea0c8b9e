// Stand-in for the host platform's inline style of an opened form: its width and height.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private static final long serialVersionUID = 1L;
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
