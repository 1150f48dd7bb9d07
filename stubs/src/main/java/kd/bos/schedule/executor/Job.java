// Stands in for the host platform: one dispatched job: its task, progress form, stop request and result.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Host;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;

public class Job {
    private static int seq;
    private final JobFormInfo info;
    private final FormView view;
    private final TaskInfo taskInfo = new TaskInfo();
    boolean stopRequested;
    boolean stopped;
    private boolean progressOpen = true;

    public Job(JobFormInfo info, FormView view) {
        this.info = info;
        this.view = view;
        taskInfo.setId(info.getJobInfo().getId() + "-" + (++seq));
        taskInfo.setStatus("SCHEDULED");
    }

    /** Runs the task class by name; at the end the progress form closes with {"taskinfo": TaskInfo JSON}; a stopped or failed task has no data. */
    public void run() {
        taskInfo.setStatus("RUNNING");
        try {
            AbstractTask task = Host.newInstance(info.getJobInfo().getTaskClassname());
            task.job = this;
            task.execute(RequestContext.get(), info.getJobInfo().getParams());
            if (task.customData != null) {
                taskInfo.setData(SerializationUtils.toJsonString(task.customData));
            }
            taskInfo.setStatus("COMPLETED");
        } catch (RuntimeException e) {
            taskInfo.setStatus(stopped ? "STOPPED" : "FAILED");
        }
        taskInfo.setTaskEnd(true);
        CloseCallBack callBack = info.getCloseCallBack();
        if (progressOpen && callBack != null) {
            progressOpen = false;
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            view.request();
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
    }

    public void requestStop() {
        stopRequested = true;
    }

    /** The user sent the progress form to the background. */
    public void background() {
        progressOpen = false;
    }

    public void setProgressOpen(boolean progressOpen) {
        this.progressOpen = progressOpen;
    }

    public boolean isProgressOpen() {
        return progressOpen;
    }

    public JobFormInfo getInfo() {
        return info;
    }

    public FormView getView() {
        return view;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
