// Stand-in for the host platform's image control: a keyed picture that takes clicks and uploads.
package kd.bos.form.control;

public class Image extends Control {
    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
