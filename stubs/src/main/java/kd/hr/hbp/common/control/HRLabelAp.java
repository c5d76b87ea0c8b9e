// Stand-in for the HR base platform's label metadata builder: sets a LabelAp's text, font, colour and margins.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp {
    private HRLabelAp() {
    }

    public static class Builder {
        private final LabelAp label = new LabelAp();
        private final Margin margin = new Margin();

        public Builder(String key) {
            label.setId(key);
            label.setKey(key);
            Style style = new Style();
            style.setMargin(margin);
            label.setStyle(style);
        }

        public Builder setName(String name) {
            label.setName(name == null ? null : new LocaleString(name));
            return this;
        }

        public Builder setTextAlign(String textAlign) {
            label.setTextAlign(textAlign);
            return this;
        }

        public Builder setFontSize(int fontSize) {
            label.setFontSize(fontSize);
            return this;
        }

        public Builder setForeColor(String foreColor) {
            label.setForeColor(foreColor);
            return this;
        }

        public Builder setMarginLeft(String left) {
            margin.setLeft(left);
            return this;
        }

        public Builder setMarginRight(String right) {
            margin.setRight(right);
            return this;
        }

        public Builder setWidth(LocaleString width) {
            label.setWidth(width);
            return this;
        }

        public LabelAp build() {
            return label;
        }
    }
}
