// Stands in for the host platform: listener of progress-bar polls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
