// Stand-in for the host platform's progress bar: its percent and text; once started, its timer asks the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private String text;
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }

    /** One tick of the timer: the listeners give the progress; at 100 the bar stops. */
    public int tick() {
        ProgressEvent event = new ProgressEvent(this);
        new ArrayList<>(listeners).forEach(listener -> listener.onProgress(event));
        if (started) {
            percent = event.getProgress();
            started = percent < 100;
        }
        return percent;
    }
}
