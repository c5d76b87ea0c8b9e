// Stand-in for the host platform's run-time label metadata: a label's settings, turned into control metadata.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

/**
 * Builds a label's control map from inherited text, colour and font size plus clickable and any
 * tip text, and a Label carrying that text.
 */
public class LabelAp extends ControlAp {
    private boolean clickable;
    private Tips ctlTips;
    private String alignSelf;
    private String radius;

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    @Override
    protected String getType() {
        return "label";
    }

    /** The control metadata a view takes in updateControlMetadata. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("text", getText());
        control.put("foreColor", getForeColor());
        control.put("fontSize", getFontSize());
        control.put("clickable", clickable);
        if (ctlTips != null && ctlTips.getContent() != null) {
            control.put("tips", ctlTips.getContent().getLocaleValue());
        }
        return control;
    }

    @Override
    protected Control newControl() {
        Label label = new Label();
        label.setText(getText());
        return label;
    }
}
