/*
 * Handles the list's download button by dispatching a background download of one export task's
 * whole package through ExportTaskDownTask. It first checks that exactly one row is selected, that
 * the task still loads from the database and that its taskstatus is C. Only then is the download
 * dispatched, with no sub-task filter. A closed callback tagged taskcloseback decodes the TaskInfo
 * JSON it returns and points the browser at the downUrl in the task's data.
 */
package kd.fi.fea.export;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导出任务-列表插件
 * <p>
 * List plugin for export tasks: downloads the full package of exactly one completed task.
 */
public class ExportTaskListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(ExportTaskListPlugin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IListView view = (IListView) this.getView();
        // 总包下载
        if ("btn_download".equals(key)) {
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            // Zero and several selections raise the same message, so only a single-row selection
            // goes on.
            if (selectedRows.size() <= 0) {
                throw new KDBizException(ResManager.loadKDString("选中一行进行下载。", "ExportTaskListPlugin_0", "fi-fea-formplugin") /*选中一行进行下载。*/);
            }
            if (selectedRows.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("选中一行进行下载。", "ExportTaskListPlugin_0", "fi-fea-formplugin") /*选中一行进行下载。*/);
            }
            // The task is reloaded by key so the status check uses current stored data, and a task
            // deleted since the list was shown gives the not-found error.
            Object pkValue = selectedRows.getPrimaryKeyValues()[0];
            DynamicObject exportTask = BusinessDataServiceHelper.loadSingle(pkValue, "fea_export_task");
            if (exportTask == null) {
                throw new KDBizException(ResManager.loadKDString("导出任务不存在或已被删除。", "ExportTaskListPlugin_1", "fi-fea-formplugin") /*导出任务不存在或已被删除。*/);
            }
            String taskStatus = exportTask.getString("taskstatus");
            // Status C is required of the parent task itself; the state of its individual
            // sub-tasks is not checked here.
            if (!"C".equals(taskStatus)) {
                throw new KDBizException(ResManager.loadKDString("已完成的任务才能下载导出文件。", "ExportTaskListPlugin_2", "fi-fea-formplugin") /*已完成的任务才能下载导出文件。*/);
            }
            // A null entry set requests the whole package, matching the edit form's total
            // download.
            ExportTaskDownTask.createAndDispatchTask(pkValue, null, this, getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Other closed callbacks only reach the superclass.
        if ("taskcloseback".equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            this.taskcloseback(returnData);
        }
    }

    /**
     * Same handling as the edit form: the download URL is read from the task data only after the
     * task has ended with its data.
     */
    private void taskcloseback(Object returnData) {
        // The map is expected to hold a JSON TaskInfo under taskinfo; a result without that key or
        // with a blank value does nothing.
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (result.containsKey("taskinfo")) {
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                // A task that ended without data, or has not ended, produces no download.
                if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
                    String data = taskInfo.getData();
                    Map downData = SerializationUtils.fromJsonString(data, Map.class);
                    String downUrl = (String) downData.get("downUrl");
                    this.getView().download(downUrl);
                }
            }
        }
    }
}
