// Stand-in for the host platform's upload listener: a form that takes uploaded files, told of each upload.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
