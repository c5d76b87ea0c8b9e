// Stand-in for the HR base platform's flex panel metadata builder: sets a FlexPanelAp's layout and margins.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {
    private HRFlexPanelAp() {
    }

    public static class Builder {
        private final FlexPanelAp panel = new FlexPanelAp();
        private final Margin margin = new Margin();

        public Builder(String key) {
            panel.setId(key);
            panel.setKey(key);
            Style style = new Style();
            style.setMargin(margin);
            panel.setStyle(style);
        }

        public Builder setGrow(int grow) {
            panel.setGrow(grow);
            return this;
        }

        public Builder setShrink(int shrink) {
            panel.setShrink(shrink);
            return this;
        }

        public Builder setJustifyContent(String justifyContent) {
            panel.setJustifyContent(justifyContent);
            return this;
        }

        public Builder setAlignItems(String alignItems) {
            panel.setAlignItems(alignItems);
            return this;
        }

        public Builder setAlignSelf(String alignSelf) {
            panel.setAlignSelf(alignSelf);
            return this;
        }

        public Builder setDirection(String direction) {
            panel.setDirection(direction);
            return this;
        }

        public Builder setMarginTop(String top) {
            margin.setTop(top);
            return this;
        }

        public Builder setMarginBottom(String bottom) {
            margin.setBottom(bottom);
            return this;
        }

        public Builder setMarginLeft(String left) {
            margin.setLeft(left);
            return this;
        }

        public FlexPanelAp build() {
            return panel;
        }
    }
}
