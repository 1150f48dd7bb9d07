/*
 * Realtime scheduled task that builds the download file for an export task record, using either
 * all of its entries or only the selected ones. It reports progress and checks for stop through
 * callbacks, records a download log, and returns the download URL as custom data.
 * createAndDispatchTask fills the "task", "onlyEntry" and "entryIdSet" parameters that execute
 * reads back. It also registers ExportTaskDownClick as the click handler and "taskcloseback" on
 * the calling plugin as the close callback.
 */
package kd.fi.fea.export;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fea.opservice.export.task.TaskFileUtil;
import kd.fi.fea.util.ThrowableHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 重新下载
 */
public class ExportTaskDownTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(ExportTaskDownTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        Object taskId = param.get("task");
        // True only when the dispatcher was given a non-empty entry id set.
        boolean onlyEntry = MapUtils.getBoolean(param, "onlyEntry");
        DynamicObject exportTask = BusinessDataServiceHelper.loadSingle(taskId, "fea_export_task");
        try {
            String downUrl = "";
            if (onlyEntry) {
                DynamicObjectCollection taskEntry = exportTask.getDynamicObjectCollection("taskentry");
                Collection<Object> entryIdSet = (Collection<Object>) param.get("entryIdSet");
                DynamicObjectCollection downEntry = new DynamicObjectCollection();
                // Keeps entries whose primary key is in the requested set, in their original
                // order. For example, entries 1, 2 and 3 with set {2} leave only entry 2.
                for (DynamicObject entry : taskEntry) {
                    Object entryPk = entry.getPkValue();
                    if (!entryIdSet.contains(entryPk)) {
                        continue;
                    }
                    downEntry.add(entry);
                }
                // Progress and the stop check are passed as method references, so the file utility
                // can report and abort while it runs.
                downUrl = TaskFileUtil.handleExportTaskDownloadFile(taskId.toString(), downEntry, this::feedbackProgress, this::isUserStop);
            } else {
                downUrl = TaskFileUtil.handleExportTaskDownloadFile(taskId.toString(), exportTask, this::feedbackProgress, this::isUserStop);
            }
            // A separate try keeps a logging failure from failing a download that already
            // succeeded.
            try {
                DynamicObjectCollection taskEntries = exportTask.getDynamicObjectCollection("taskentry");
                long planId = exportTask.getLong("exportplan_id");
                // Org ids are taken from every task entry, even when only selected entries were
                // downloaded.
                Set<Long> orgIds = new HashSet<>(taskEntries.size());
                for (DynamicObject task : taskEntries) {
                    long orgId = task.getLong("org_id");
                    orgIds.add(orgId);
                }
                TaskFileUtil.saveDownloadLog(orgIds, planId);
            } catch (Exception e) {
                logger.info("导出成功，但日志记录失败", e);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("success", "true");
            result.put("downUrl", downUrl);
            // The result map carries "success" and "downUrl" back to the job form.
            this.feedbackCustomdata(result);
        } catch (Throwable e) {
            // Any throwable is turned into message text, logged, and rethrown as a KDBizException
            // so the job reports failure.
            String errorMsg = ThrowableHelper.toString(e);
            logger.error(errorMsg);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Stop check used during file building: when a stop was requested, it calls stop() and then
     * returns true.
     */
    private boolean isUserStop() {
        boolean stop = isStop();
        if (stop) {
            this.stop();
        }
        return stop;
    }

    /**
     * 创建并执行任务
     * 
     * @param taskPk   任务Id
     * @param entryIdSet 明细ID
     * @param formPlugin 回掉插件
     * @param view 当前视图
     */
    public static void createAndDispatchTask(Object taskPk, Set<Object> entryIdSet, IFormPlugin formPlugin, IFormView view) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fea");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("文件下载", "ExportTaskDownTask_1", "fi-fea-formplugin"));
        // The job id is derived from the task key, for example pk 1001 gives "task1001".
        jobInfo.setId("task" + taskPk);
        // The scheduler loads the task by this class name, so it must match this class.
        jobInfo.setTaskClassname("kd.fi.fea.export.ExportTaskDownTask");
        jobInfo.setCanStop(true);

        Map<String, Object> params = new HashMap<>();
        params.put("task", taskPk);
        // A null or empty set gives false, and execute then processes the whole task.
        params.put("onlyEntry", CollectionUtils.isNotEmpty(entryIdSet));
        params.put("entryIdSet", entryIdSet);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "taskcloseback");
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        clientJobInfo.setCloseCallBack(closeCallBack);
        // Links clicks on the background entry to ExportTaskDownClick.
        clientJobInfo.setClickClassName("kd.fi.fea.export.ExportTaskDownClick");
        JobForm.dispatch(clientJobInfo,view);
    }
}
