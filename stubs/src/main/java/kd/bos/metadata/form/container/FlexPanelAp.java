// Stand-in for the host platform's flex panel design metadata.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp {
    private String overflow;
    private int grow;
    private int shrink;
    private String justifyContent;
    private String alignItems;
    private String alignSelf;
    private String direction;
    private boolean wrap;

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public String getOverflow() {
        return overflow;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    @Override
    protected String getType() {
        return "flexpanel";
    }

    public int getGrow() {
        return grow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public int getShrink() {
        return shrink;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public String getJustifyContent() {
        return justifyContent;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public String getAlignItems() {
        return alignItems;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public String getAlignSelf() {
        return alignSelf;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    /** "row" lays the items side by side, "column" one under another. */
    public String getDirection() {
        return direction;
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
