/*
 * Builds the download for an export task. The taskentry rows whose sub-task is finished ("C") and
 * that have a stored file are zipped in memory, with one folder per org name. The zip bytes go to
 * the temp file cache, which returns the URL. saveDownloadLog records a download as one
 * fea_exportlog row per org, all saved in a single call to the save operation.
 */
package kd.fi.fea.opservice.export.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fea.enums.standard.FileTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Packages the files of finished export sub-tasks into one zip for download.
 */
public class TaskFileUtil {

    /**
     * Delegates with the task's taskentry collection.
     */
    public static String handleExportTaskDownloadFile(String exportId, DynamicObject exportTask,
            IntConsumer progress, BooleanSupplier stop) {
        return handleExportTaskDownloadFile(exportId, exportTask.getDynamicObjectCollection("taskentry"), progress, stop);
    }

    /**
     * Zips the files of the completed rows, a folder per org and each file named by its zipname, and
     * returns the zip's download URL. Stop is asked before each file; progress gets the percent done.
     * Both may be null.
     */
    public static String handleExportTaskDownloadFile(String exportId, DynamicObjectCollection taskEntries,
            IntConsumer progress, BooleanSupplier stop) {
        // Percentages are computed over these filtered rows, so skipped rows don't hold progress
        // below 100. With no rows the loop never runs, progress is never called and an empty zip
        // is still saved.
        List<DynamicObject> rows = taskEntries.stream()
                .filter(r -> "C".equals(r.getString("subtaskstatus")) && StringUtils.isNotEmpty(r.getString("file")))
                .collect(Collectors.toList());
        // Nothing reaches the temp cache until every file has been written. A stop or an IO
        // failure throws before saveAsUrl, so the cache is left unchanged.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < rows.size(); i++) {
                // Asked before each file, so files already written stay in the buffer but are
                // discarded by the throw.
                if (stop != null && stop.getAsBoolean()) {
                    throw new KDBizException(ResManager.loadKDString("下载已停止。", "TaskFileUtil_0", "fi-fea-formplugin"));
                }
                DynamicObject row = rows.get(i);
                String file = row.getString("file");
                // Example: org North, zipname "bal" and file "/t/a.xml" give "North/bal.xml". The
                // stored path must contain a dot. Two rows with the same org name and zipname give
                // a duplicate entry name, and ZipOutputStream rejects it with a ZipException.
                zip.putNextEntry(new ZipEntry(row.getString("org.name") + "/" + row.getString("zipname")
                        + file.substring(file.lastIndexOf('.'))));
                zip.write(FileService.download(file));
                zip.closeEntry();
                if (progress != null) {
                    // Integer percent: two rows report 50 then 100, and three rows report 33, 66,
                    // 100. The last file always reports 100.
                    progress.accept((i + 1) * 100 / rows.size());
                }
            }
        } catch (IOException e) {
            // Only the message is kept.
            throw new KDBizException(e.getMessage());
        }
        return TempFileCache.saveAsUrl(exportId + ".zip", bytes.toByteArray());
    }

    /** One fea_exportlog row per org: the current user, now, the plan and its standard's file type name. */
    public static void saveDownloadLog(Set<Long> orgIds, long planId) {
        // group.filetype is the code stored on the plan's standard. getName turns it into "xml" or
        // "csv", or null for an unknown code.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "fea_plan");
        String fileType = FileTypeEnum.getName(plan.getString("group.filetype"));
        List<DynamicObject> logs = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fea_exportlog");
            log.set("user", RequestContext.get().getCurrUserId());
            log.set("datetime", KDDateUtils.now());
            log.set("filetype", fileType);
            log.set("org", orgId);
            log.set("plan", planId);
            logs.add(log);
        }
        // An empty org set still reaches the save operation, with an empty array.
        OperationServiceHelper.executeOperate("save", "fea_exportlog", logs.toArray(new DynamicObject[0]),
                OperateOption.create());
    }
}
