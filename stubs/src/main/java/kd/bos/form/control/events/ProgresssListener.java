// Stand-in for the host platform's progress bar listener: asked for the progress at each tick of the bar's timer.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
