// Stand-in for the host platform's flex panel design metadata.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

/**
 * Holds flex panel layout settings; of these, createControl adds only a set direction to the
 * container's control map, under type flexpanel.
 */
public class FlexPanelAp extends ContainerAp {
    private String overflow;
    private int grow;
    private int shrink;
    private String justifyContent;
    private String alignItems;
    private String alignSelf;
    private String direction;
    private boolean wrap;

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    @Override
    protected String getType() {
        return "flexpanel";
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> map = super.createControl();
        if (direction != null) {
            map.put("direction", direction);
        }
        return map;
    }
}
