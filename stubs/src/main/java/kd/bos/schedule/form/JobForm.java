// Stands in for the host platform: starts a job and shows its progress form on the view.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.executor.Job;

public class JobForm {
    private static final List<Job> JOBS = new ArrayList<>();

    public static void dispatch(JobFormInfo info, IFormView view) {
        Job job = new Job(info, (FormView) view);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_taskprogress");
        p.setCaption(info.getCaption());
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.getCustomParams().put("sch_taskid", job.getTaskInfo().getId());
        p.setCloseCallBack(info.getCloseCallBack());
        view.showForm(p);
        // Queued, not run; the platform's dispatch starts the job itself.
        JOBS.add(job);
    }

    /** The dispatched jobs that have not run yet. */
    public static List<Job> pending() {
        List<Job> pending = new ArrayList<>();
        JOBS.forEach(j -> {
            if (!j.getTaskInfo().isTaskEnd()) {
                pending.add(j);
            }
        });
        return pending;
    }
}
