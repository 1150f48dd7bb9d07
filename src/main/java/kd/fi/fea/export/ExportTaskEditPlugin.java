/*
 * Fills display fields on an export task form and turns toolbar clicks into downloads or
 * regeneration requests. On load, beforeBindData maps each standard entry id to its file name from
 * the plan's standard group. It then writes each sub-task row's name and, for completed rows, an
 * expiry flag, and clears the dirty flag. Downloads go through
 * ExportTaskDownTask.createAndDispatchTask, with null for the whole package or with a set of the
 * selected rows' keys. A closed callback tagged taskcloseback decodes the returned TaskInfo and
 * sends the browser to its downUrl, while regeneration validates the selected rows and then
 * publishes one retry message per row.
 */
package kd.fi.fea.export;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fea.enums.standard.FileTypeEnum;

/**
 * 导出任务-表单插件
 * <p>
 * Form plugin for an export task: fills each sub-task row's file name and expiry flag on load,
 * and handles whole-package download, per-row download and per-row regeneration from the
 * toolbars.
 */
public class ExportTaskEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars send their items to itemClick; a toolbar left out here would not reach
        // this plugin's handler.
        addItemClickListeners("toolbarap");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        DynamicObject exportPlan = (DynamicObject) model.getValue("exportplan");
        // 获取标准组，用于显示分录的文件名
        DynamicObject standardGroup = BusinessDataServiceHelper.loadSingleFromCache(exportPlan.getLong("group_id"), "fea_standard");
        DynamicObjectCollection standardEntries = standardGroup.getDynamicObjectCollection("standardentry");
        // A load factor of 1.0 with capacity equal to the entry count lets the map hold every
        // entry without resizing.
        Map<Long, String> entryNameMap = new HashMap<>(standardEntries.size(), 1.0f);
        for (DynamicObject entry : standardEntries) {
            String fileName = entry.getString("filename");
            entryNameMap.put((Long) entry.getPkValue(), fileName);
        }
        Date now = KDDateUtils.now();
        DynamicObjectCollection taskEntry = model.getEntryEntity("taskentry");
        for (DynamicObject task : taskEntry) {
            long standardEntry = task.getLong("standardentry");
            // A row whose standard entry id is not in the group gets null here, so its text field
            // is cleared rather than left stale.
            String fileName = entryNameMap.get(standardEntry);
            task.set("standardentrytext", fileName);

            // 仅已完成的子任务判断文件是否过期
            String status = task.getString("subtaskstatus");
            // Rows that are not completed keep whatever filetimeout value they already had.
            if (!"C".equals(status)) {
                continue;
            }
            Date expireTime = task.getDate("fileexpiretime");
            // A file counts as expired once now is at or past the expiry, so an expiry of 10:00
            // with now at 10:00 sets true; a null expiry never counts as expired.
            if (expireTime != null && !now.before(expireTime)) {
                task.set("filetimeout", true);
            } else {
                task.set("filetimeout", false);
            }
        }
        // The set calls above mark the model as changed; resetting here keeps these computed
        // display values from being treated as user edits.
        model.setDataChanged(false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        IDataModel model = this.getModel();
        if ("bar_totaldown".equals(itemkey)) {// 整理包下载

            Object exportId = model.getDataEntity().getPkValue();
            // Passing null instead of a set of entry keys asks for the whole package, while
            // entryDownload passes only the chosen rows.
            ExportTaskDownTask.createAndDispatchTask(exportId.toString(), null, this, getView());

        } else if ("bar_download".equals(itemkey)) {// 单个下载

            this.entryDownload(model);

        } else if ("bar_retry".equals(itemkey)) {// 重新生成
            this.entryRetryTask(model);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only callbacks tagged taskcloseback are handled; any other closed callback just goes
        // through the superclass.
        if ("taskcloseback".equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            this.taskcloseback(returnData);
        }
    }

    /**
     * Starts the browser download once the background download task reports it has ended with its
     * data; an unfinished task, a stopped or failed one (no data) or a blank task info does nothing.
     */
    private void taskcloseback(Object returnData) {
        // The map is expected to hold a JSON TaskInfo under taskinfo, whose own data is JSON
        // carrying downUrl; a map without that key is ignored.
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (result.containsKey("taskinfo")) {
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
                    String data = taskInfo.getData();
                    Map downData = SerializationUtils.fromJsonString(data, Map.class);
                    String downUrl = (String) downData.get("downUrl");
                    this.getView().download(downUrl);
                }
            }
        }
    }

    /**
     * 子任务，重新生成
     *
     * @param model
     */
    private void entryRetryTask(IDataModel model) {
        DynamicObject exportTask = model.getDataEntity();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The selected values are positions in taskentry and are used directly to index the
        // collection below.
        int[] rowIndexs = proxy.getEntryState("taskentry").getSelectedRows();
        if (rowIndexs.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("至少选中一行执行。", "ExportTaskEditPlugin_4", "fi-fea-formplugin") /*至少选中一行执行。*/);
        }
        DynamicObjectCollection taskEntry = model.getEntryEntity("taskentry");
        // Every selected row is checked before anything is published, so a single waiting or
        // running row (status A or B) rejects the whole batch and no message is sent.
        for (int index : rowIndexs) {
            DynamicObject task = taskEntry.get(index);
            String status = task.getString("subtaskstatus");
            if ("A".equals(status)
                    || "B".equals(status)) {
                throw new KDBizException(ResManager.loadKDString("等待和执行中的任务不能重新开始。", "ExportTaskEditPlugin_3", "fi-fea-formplugin",
                        index + 1) /*等待和执行中的任务不能重新开始。*/);
            }
        }
        // 重新生成导出文件
        Long planId = exportTask.getLong("exportplan_id");
        DynamicObject exportPlan = BusinessDataServiceHelper.loadSingle(planId, "fea_plan");
        DynamicObject group = BusinessDataServiceHelper.loadSingle(exportPlan.get("group_id"), "fea_standard");
        // Fields shared by all rows are filled once; the loop below only swaps subTask, so
        // successive messages differ only by sub-task key.
        Map<String, Object> publishBody = new HashMap<>(16);
        publishBody.put("exportId", exportTask.getPkValue());
        publishBody.put("planId", planId);
        publishBody.put("periodType", exportTask.getLong("periodtype_id"));
        publishBody.put("bookType", exportTask.getLong("book_id"));
        publishBody.put("encoding", group.getString("xmlencoding"));
        // fileType carries the name FileTypeEnum returns for the group's filetype code, not the
        // raw code.
        publishBody.put("fileType", FileTypeEnum.getName(group.getString("filetype")));
        publishBody.put("beginPeriod", exportTask.getLong("beginperiod_id"));
        publishBody.put("endPeriod", exportTask.getLong("endperiod_id"));
        // Publishes to the fi.fea.task_queue; the publisher is closed after the loop.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("fi", "fi.fea.task_queue");
        // Because close sits in finally, the publisher is released even if a publish throws
        // partway, though messages already sent for earlier rows stay sent.
        try {
            for (int index : rowIndexs) {
                DynamicObject task = taskEntry.get(index);
                publishBody.put("subTask", task.getPkValue());
                publishBody.put("retry", true);
                publisher.publish(publishBody);
            }
        } finally {
            publisher.close();
        }
    }

    /**
     * 子任务下载
     *
     * @param model 模型
     */
    private void entryDownload(IDataModel model) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // 选中行下载
        int[] rowIndexs = proxy.getEntryState("taskentry").getSelectedRows();
        if (rowIndexs.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("至少选中一行下载。", "ExportTaskEditPlugin_0", "fi-fea-formplugin") /*至少选中一行下载。*/);
        }
        DynamicObjectCollection taskEntry = model.getEntryEntity("taskentry");
        Date now = KDDateUtils.now();
        // Using a set means a row key can appear only once in the request.
        Set<Object> entryIdSet = new HashSet<>(rowIndexs.length);
        for (int index : rowIndexs) {
            DynamicObject entry = taskEntry.get(index);
            Object entryPk = entry.getPkValue();
            String status = entry.getString("subtaskstatus");
            // Validation stops at the first bad row, so nothing is dispatched unless every
            // selected row is completed and unexpired.
            if (!"C".equals(status)) {
                throw new KDBizException(ResManager.loadKDString("未完成的任务不能选择下载。", "ExportTaskEditPlugin_2", "fi-fea-formplugin",
                        index + 1) /*未完成的任务不能选择下载。*/);
            }
            Date expireTime = entry.getDate("fileexpiretime");
            // The expiry rule from beforeBindData is checked again against the current time
            // instead of the filetimeout flag, so a file that expired while the form was open is
            // still rejected; e.g. index 0 is reported as row 1.
            if (expireTime != null && !now.before(expireTime)) {
                throw new KDBizException(ResManager.loadKDString("第%s行任务文件已过期，请重新导出。", "ExportTaskEditPlugin_1", "fi-fea-formplugin",
                        index + 1) /*第%s行任务文件已过期，请重新导出。*/);
            }
            entryIdSet.add(entryPk);
        }
        // The form's own key plus the chosen sub-task keys limits the download to those rows.
        ExportTaskDownTask.createAndDispatchTask(this.getModel().getDataEntity().getPkValue(), entryIdSet, this, getView());
    }
}
