// Stand-in for the host platform's check box field design metadata: its default and show style.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<kd.bos.entity.property.BooleanProp> {
    private boolean defValue;
    private int showStyle;

    public void setDefValue(boolean defValue) {
        this.defValue = defValue;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    @Override
    public String getType() {
        return "checkbox";
    }
}
