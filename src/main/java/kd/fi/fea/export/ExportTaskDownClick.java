/*
 * Click handler for the background entry of the download job. When the task has ended, it clears
 * the entry and shows a message. When the launching page is gone, it only shows a message.
 * Otherwise it reopens the progress form as a modal on the launching view.
 */
package kd.fi.fea.export;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.util.StringUtils;

/**
 * 下载任务点击事件，重新打开进度界面
 */
public class ExportTaskDownClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        if (taskInfo.isTaskEnd()) {
            // Marks the background entry for clearing, since there is no progress left to show.
            e.setClearTask(true);
            this.getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面", "ExportTaskDownClick_1", "fi-fea-formplugin", new Object[0]));
        } else if(parentView == null){
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "ExportTaskDownClick_2", "fi-fea-formplugin", new Object[0]));
        } else{
            showProgressForm(parentView);
        }
    }

    private void showProgressForm(IFormView view){
        // Avoids opening a second progress form for the same task.
        if (this.isExistProgressForm()){
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        // The app id, serialized job form info and task id let the progress form attach to the
        // running task instead of starting a new one.
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // The form is opened on the parent view, so that view's actions are pushed out through the
        // main view.
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }
}
