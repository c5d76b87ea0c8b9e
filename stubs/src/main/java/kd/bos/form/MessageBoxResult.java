// Stand-in for the host platform's message box answers.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel, None;

    public int getValue() {
        return ordinal();
    }
}
