// Stand-in for the host platform's message box kinds: how a message with details is laid out.
package kd.bos.form;

public enum MessageTypes {
    Default, ImageWithText_m
}
