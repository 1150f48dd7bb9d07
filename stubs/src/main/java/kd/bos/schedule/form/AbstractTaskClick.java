// Stands in for the host platform: the handler of a click on a background task, created by class name.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.Job;
import kd.bos.schedule.form.event.ClickEventArgs;

public class AbstractTaskClick {
    private Job job;
    private IFormView mainView;

    public void setContext(Job job, IFormView mainView) {
        this.job = job;
        this.mainView = mainView;
    }

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return job.getTaskInfo();
    }

    public IFormView getParentView() {
        return job.getView().isClosed() ? null : job.getView();
    }

    public IFormView getMainView() {
        return mainView;
    }

    public boolean isExistProgressForm() {
        return job.isProgressOpen();
    }

    public JobFormInfo getJobFormInfo() {
        return job.getInfo();
    }

    public String getTaskId() {
        return job.getTaskInfo().getId();
    }

    public void setProgressPageId(String pageId) {
        job.setProgressOpen(pageId != null);
    }
}
