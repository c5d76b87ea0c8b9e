// Stand-in for the host platform's field tip: a message shown at a field, or cleared when the check succeeded.
package kd.bos.form;

public class FieldTip {
    private String fieldKey;
    private String tip;
    private boolean success;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
