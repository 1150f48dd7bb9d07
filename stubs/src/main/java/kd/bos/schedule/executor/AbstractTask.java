// Stands in for the host platform: the base class of a job's task.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    Job job;
    Map<String, Object> customData;

    public abstract void execute(RequestContext context, Map<String, Object> param) throws KDException;

    public void feedbackProgress(int percent) {
        job.getTaskInfo().setProgress(percent);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
    }

    public boolean isStop() {
        return job.stopRequested;
    }

    public void stop() {
        job.stopped = true;
    }
}
