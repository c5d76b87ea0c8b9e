// Stand-in for the host platform's image design metadata: the image it shows.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
    private String imageKey;
    private String radius;
    private boolean clickable;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    @Override
    protected String getType() {
        return "image";
    }
}
