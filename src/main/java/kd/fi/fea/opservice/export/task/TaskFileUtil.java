package kd.fi.fea.opservice.export.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fea.enums.standard.FileTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Packages the files of finished export sub-tasks into one zip for download.
 */
public class TaskFileUtil {

    private static final String PROJECT = "fi-fea-formplugin";
    private static final String STATUS_COMPLETE = "C";

    /** Packages the files of all finished entries of the export task. */
    public static String handleExportTaskDownloadFile(String exportId, DynamicObject exportTask,
            IntConsumer progress, BooleanSupplier stop) {
        if (exportTask == null) {
            throw new KDBizException(ResManager.loadKDString("导出任务不存在或已被删除。", "TaskFileUtil_1", PROJECT));
        }
        return handleExportTaskDownloadFile(exportId, exportTask.getDynamicObjectCollection("taskentry"), progress, stop);
    }

    /**
     * Packages the files of the finished rows ("C" with a file) into one zip, one folder per org
     * and each file named by its zipname, and returns the zip's download URL. Before each file stop
     * is asked (true aborts); after each file progress gets the percent done. Both may be null.
     */
    public static String handleExportTaskDownloadFile(String exportId, DynamicObjectCollection taskEntries,
            IntConsumer progress, BooleanSupplier stop) {
        List<DynamicObject> entries = new ArrayList<>();
        if (taskEntries != null) {
            for (DynamicObject entry : taskEntries) {
                if (STATUS_COMPLETE.equals(entry.getString("subtaskstatus"))
                        && StringUtils.isNotEmpty(entry.getString("file"))) {
                    entries.add(entry);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Set<String> usedNames = new HashSet<>();
            int total = entries.size();
            int done = 0;
            for (DynamicObject entry : entries) {
                if (stop != null && stop.getAsBoolean()) {
                    throw new KDBizException(ResManager.loadKDString("下载已停止。", "TaskFileUtil_0", PROJECT));
                }
                String path = entry.getString("file");
                byte[] data = FileService.download(path);
                if (data == null) {
                    throw new KDBizException(ResManager.loadKDString("导出文件%s不存在或已过期，请重新导出。", "TaskFileUtil_2",
                            PROJECT, path));
                }
                zip.putNextEntry(new ZipEntry(uniqueName(usedNames, entryName(entry, path))));
                zip.write(data);
                zip.closeEntry();
                done++;
                if (progress != null) {
                    progress.accept(done * 100 / total);
                }
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("打包导出文件失败：%s", "TaskFileUtil_3", PROJECT,
                    e.getMessage()));
        }
        return TempFileCache.saveAsUrl(exportId + ".zip", bytes.toByteArray());
    }

    /** One fea_exportlog row per org for a download of the plan's export, by the current user, now. */
    public static void saveDownloadLog(Set<Long> orgIds, long planId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection plans = QueryServiceHelper.query("fea_plan", "group.filetype filetype",
                new QFilter("id", "=", planId).toArray());
        if (plans.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("导出方案不存在或已被删除。", "TaskFileUtil_4", PROJECT));
        }
        String fileType = FileTypeEnum.getName(plans.get(0).getString("filetype"));
        long userId = RequestContext.get().getCurrUserId();
        Date now = KDDateUtils.now();
        List<DynamicObject> logs = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            if (orgId == null || orgId == 0L) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fea_exportlog");
            log.set("user", userId);
            log.set("datetime", now);
            log.set("filetype", fileType);
            log.set("org", orgId);
            log.set("plan", planId);
            logs.add(log);
        }
        if (logs.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "fea_exportlog",
                logs.toArray(new DynamicObject[0]), OperateOption.create());
        if (result == null || !result.isSuccess()) {
            throw new KDBizException(result == null ? "save fea_exportlog failed" : result.getMessage());
        }
    }

    /** "<org name>/<zipname>.<extension of the stored file>"; no folder when the org is unknown. */
    private static String entryName(DynamicObject entry, String path) {
        String fileName = safeName(entry.getString("zipname"));
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        if (dot > slash && dot < path.length() - 1) {
            fileName = fileName + path.substring(dot);
        }
        DynamicObject org = entry.getDynamicObject("org");
        String orgName = org == null ? null : org.getString("name");
        return StringUtils.isEmpty(orgName) ? fileName : safeName(orgName) + "/" + fileName;
    }

    private static String safeName(String name) {
        return name == null ? "" : name.replace('/', '_').replace('\\', '_');
    }

    /** Zip entries must be unique; a repeated name gets " (n)" before its extension. */
    private static String uniqueName(Set<String> usedNames, String name) {
        String candidate = name;
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        String base = dot > slash ? name.substring(0, dot) : name;
        String ext = dot > slash ? name.substring(dot) : "";
        for (int i = 1; !usedNames.add(candidate); i++) {
            candidate = base + " (" + i + ")" + ext;
        }
        return candidate;
    }
}
