// Stand-in for the HR base platform's image metadata builder.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ImageAp;

public class HRImageAp {
    private HRImageAp() {
    }

    public static class Builder {
        private final ImageAp image = new ImageAp();

        public Builder(String key) {
            image.setId(key);
            image.setKey(key);
        }

        public Builder setMarginLeft(String marginLeft) {
            Margin margin = new Margin();
            margin.setLeft(marginLeft);
            Style style = new Style();
            style.setMargin(margin);
            image.setStyle(style);
            return this;
        }

        public Builder setWidth(String width) {
            image.setWidth(new LocaleString(width));
            return this;
        }

        public Builder setHeight(String height) {
            image.setHeight(new LocaleString(height));
            return this;
        }

        public Builder setRadius(String radius) {
            image.setRadius(radius);
            return this;
        }

        public Builder setImageKey(String imageKey) {
            image.setImageKey(imageKey);
            return this;
        }

        public Builder setName(String name) {
            image.setName(new LocaleString(name));
            return this;
        }

        public ImageAp build() {
            return image;
        }
    }
}
