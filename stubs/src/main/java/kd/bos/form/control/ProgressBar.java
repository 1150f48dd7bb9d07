// Stands in for the host platform: a progress bar; while started, each client poll calls its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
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
}
