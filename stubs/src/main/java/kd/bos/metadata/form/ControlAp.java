// Stand-in for the host platform's control design metadata: a control described at run time, sent as a map or built.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** T is the kind of control the metadata builds. */
public class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;
    private Style style;
    private LocaleString width;
    private LocaleString height;
    private String foreColor;
    private String backColor;
    private int fontSize;
    private String textAlign;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /** The kind of control, as the client names it. */
    protected String getType() {
        return "control";
    }

    /** The text a user reads on the control. */
    protected String getText() {
        return name == null ? null : name.getLocaleValue();
    }

    /** The control's metadata as the client receives it. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", key == null ? id : key);
        map.put("type", getType());
        if (getText() != null) {
            map.put("text", getText());
        }
        return map;
    }

    /** The server-side control made from this metadata. */
    public Control buildRuntimeControl() {
        Control control = newControl();
        control.setKey(key == null ? id : key);
        return control;
    }

    protected Control newControl() {
        return new Control();
    }
}
