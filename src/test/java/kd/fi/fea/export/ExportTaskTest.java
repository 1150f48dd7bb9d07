/*
 * Exercises the export task bill and list: sub-task rows, full, selected and retried downloads,
 * the background download job's progress and task-card clicks, and refusals of bad selections.
 * Most tests first create a finished task with the private export helper, which drives the
 * export-plan form until it offers one download and then reads the task id from its page cache.
 * Download buttons only queue a job and open the sch_taskprogress form; files appear in downloads
 * only after Host.runJobs. zip lists the entry names of a downloaded archive, and refused and
 * listRefused assert that a refusal throws and queues no job.
 */
package kd.fi.fea.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.bos.schedule.executor.Job;
import kd.fi.fea.World;

class ExportTaskTest extends World {

    @Test
    void taskFormShowsRowsDownloadsAndRetries() throws Exception {
        // Loading the bill fills the display columns standardentrytext and filetimeout without
        // marking the model changed.
        FormView view = Host.open(Host.bill("fea_export_task", export()), null);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("taskentry");
        assertEquals("balance", rows.get(0).getString("standardentrytext"));
        assertEquals("voucher", rows.get(1).getString("standardentrytext"));
        assertFalse(rows.get(0).getBoolean("filetimeout"));
        assertFalse(view.getModel().isDataChanged());
        // A full download opens the progress form and yields nothing until the job runs; the zip
        // then holds both sub-task files.
        Host.clickItem(view, "toolbarap", "bar_totaldown");
        assertEquals("sch_taskprogress", last(view.shownForms).getFormId());
        assertTrue(view.downloads.isEmpty());
        Host.runJobs();
        assertEquals(2, zip(view.downloads.get(0)).size());
        // Only row 1 is selected, so the archive holds just the voucher file.
        Host.selectEntryRows(view, "taskentry", 1);
        Host.clickItem(view, "advcontoolbarap", "bar_download");
        Host.runJobs();
        assertEquals(1, zip(view.downloads.get(1)).size());
        assertTrue(zip(view.downloads.get(1)).get(0).endsWith("voucher.xml"));
        DynamicObject task = DataStore.load("fea_export_task", view.getModel().getDataEntity().getPkValue());
        // The second row's file is cleared in the store; retry must fill it again, which is
        // checked by reloading the row.
        task.getDynamicObjectCollection("taskentry").get(1).set("file", null);
        DataStore.save(task);
        Host.clickItem(view, "advcontoolbarap", "bar_retry");
        assertNotNull(entry(task.getPkValue(), 1).getString("file"));
    }

    @Test
    void listDownloadsOneCompletedTask() throws Exception {
        Long pk = export();
        FormView list = Host.open(Host.list("fea_export_task"), null);
        // One completed task is selected in the list; the list's download button takes the same
        // job path as the bill.
        Host.selectRows(list, null, pk);
        Host.clickItem(list, "toolbarap", "btn_download");
        assertEquals("sch_taskprogress", last(list.shownForms).getFormId());
        Host.runJobs();
        assertEquals(2, zip(list.downloads.get(0)).size());
    }

    @Test
    void downloadJobReportsProgressLogsAndAnswersClicks() {
        FormView view = Host.open(Host.bill("fea_export_task", export(north, south)), null);
        FormView main = Host.open(Host.list("fea_export_task"), null);
        int logs = DataStore.find("fea_exportlog", null).size();
        Host.clickItem(view, "toolbarap", "bar_totaldown");
        // The job is sent to the background, so clicking its task card while it runs reopens the
        // progress form on the bill view with close callback taskcloseback and sends a form action
        // to the list page.
        Job job = Host.pendingJobs().get(0);
        job.background();
        int shown = view.shownForms.size();
        assertFalse(Host.clickTask(job, main).isClearTask());
        assertEquals(shown + 1, view.shownForms.size());
        FormShowParameter p = last(view.shownForms);
        assertEquals("sch_taskprogress", p.getFormId());
        assertEquals("taskcloseback", p.getCloseCallBack().getActionId());
        assertTrue(main.clientCalls.contains("sendFormAction:fea_export_task"));
        // A second click while the job is still running opens no further form.
        Host.clickTask(job, main);
        assertEquals(shown + 1, view.shownForms.size());
        Host.runJobs();
        assertEquals(100, job.getTaskInfo().getProgress());
        assertEquals(1, view.downloads.size());
        List<DynamicObject> saved = DataStore.find("fea_exportlog", null);
        // Only log rows added after the count taken earlier are checked, and they must cover both
        // orgs of the task.
        assertEquals(new HashSet<>(Arrays.asList(north, south)), saved.subList(logs, saved.size()).stream()
                .map(o -> o.getLong("org_id")).collect(Collectors.toSet()));
        // Once the job has finished, a click clears the task and only notifies.
        assertTrue(Host.clickTask(job, main).isClearTask());
        assertTrue(last(main.notifications).contains("任务已经结束"));
        assertEquals(shown + 1, view.shownForms.size());

        Host.clickItem(view, "toolbarap", "bar_totaldown");
        job = Host.pendingJobs().get(0);
        job.background();
        // With the launching bill closed, a click notifies instead of opening a form. shown + 2
        // counts only the progress form from the second bar_totaldown.
        view.close();
        Host.clickTask(job, main);
        assertTrue(last(main.notifications).contains("启动任务的页面已经关闭"));
        assertEquals(shown + 2, view.shownForms.size());
    }

    @Test
    void taskFormRefusesBadRows() {
        Long pk = export();
        DynamicObject task = DataStore.load("fea_export_task", pk);
        // Row 0 is set back to waiting (A), and row 1's expiry is set one second in the past.
        task.getDynamicObjectCollection("taskentry").get(0).set("subtaskstatus", "A");
        task.getDynamicObjectCollection("taskentry").get(1).set("fileexpiretime", new Date(System.currentTimeMillis() - 1000));
        DataStore.save(task);
        FormView view = Host.open(Host.bill("fea_export_task", pk), null);
        // filetimeout is worked out from the expiry on load, again without marking the model
        // changed.
        assertTrue(view.getModel().getEntryEntity("taskentry").get(1).getBoolean("filetimeout"));
        assertFalse(view.getModel().isDataChanged());
        // With nothing selected both buttons are refused. Row 0 is refused because it is
        // unfinished and still waiting. Row 1 is refused as expired, with rows counted from 1 in
        // the message. Selecting both still refuses retry because of row 0.
        refused(view, "bar_download", "至少选中一行下载");
        refused(view, "bar_retry", "至少选中一行执行");
        Host.selectEntryRows(view, "taskentry", 0);
        refused(view, "bar_download", "未完成的任务不能选择下载");
        refused(view, "bar_retry", "等待和执行中的任务不能重新开始");
        Host.selectEntryRows(view, "taskentry", 1);
        refused(view, "bar_download", "第2行任务文件已过期");
        Host.selectEntryRows(view, "taskentry", 1, 0);
        refused(view, "bar_retry", "等待和执行中的任务不能重新开始");
        assertTrue(entry(pk, 1).getDate("fileexpiretime").before(new Date()));
        assertTrue(view.downloads.isEmpty());
    }

    @Test
    void listRefusesAnythingButOneCompletedTask() {
        Long done = export();
        Long other = export();
        FormView list = Host.open(Host.list("fea_export_task"), null);
        listRefused(list, "选中一行进行下载");
        // The list needs exactly one selected row: none and two are refused with the same message,
        // status B is refused as not completed, and a deleted task is refused as missing.
        listRefused(list, "选中一行进行下载", done, other);
        DynamicObject task = DataStore.load("fea_export_task", other);
        task.set("taskstatus", "B");
        DataStore.save(task);
        listRefused(list, "已完成的任务才能下载导出文件", other);
        DataStore.delete("fea_export_task", other);
        listRefused(list, "导出任务不存在或已被删除", other);
    }

    @Test
    void stopDuringPackagingEndsWithoutDownload() {
        FormView view = Host.open(Host.bill("fea_export_task", export()), null);
        int logs = DataStore.find("fea_exportlog", null).size();
        Host.clickItem(view, "toolbarap", "bar_totaldown");
        Job job = Host.pendingJobs().get(0);
        // Stop is requested before the job runs, so it ends STOPPED with no new export logs and no
        // download; the list download behaves the same.
        job.requestStop();
        Host.runJobs();
        assertEquals("STOPPED", job.getTaskInfo().getStatus());
        assertEquals(logs, DataStore.find("fea_exportlog", null).size());
        assertTrue(view.downloads.isEmpty(), view.downloads.toString());
        FormView list = Host.open(Host.list("fea_export_task"), null);
        Host.selectRows(list, null, view.getModel().getDataEntity().getPkValue());
        Host.clickItem(list, "toolbarap", "btn_download");
        Host.pendingJobs().get(0).requestStop();
        Host.runJobs();
        assertTrue(list.downloads.isEmpty());
    }

    private Long export(Long... orgs) {
        FormView plan = Host.open(Host.form("fea_exportplan"), null);
        // With no orgs given, the form keeps its default org.
        if (orgs.length > 0) {
            Host.setValue(plan, "org", orgs);
        }
        Host.operate(plan, "export");
        // Ticks at most ten times until a download appears, then requires exactly one.
        for (int i = 0; i < 10 && plan.downloads.isEmpty(); i++) {
            Host.tick(plan, "progressbarap");
        }
        assertEquals(1, plan.downloads.size());
        // The form keeps the new task's id in its page cache under exportId, as a string.
        return Long.valueOf(plan.getPageCache().get("exportId"));
    }

    private static void refused(FormView view, String item, String message) {
        KDBizException e = assertThrows(KDBizException.class, () -> Host.clickItem(view, "advcontoolbarap", item));
        assertTrue(e.getMessage().contains(message), e.getMessage());
        assertTrue(Host.pendingJobs().isEmpty());
    }

    private static void listRefused(FormView list, String message, Object... pks) {
        Host.selectRows(list, null, pks);
        KDBizException e = assertThrows(KDBizException.class, () -> Host.clickItem(list, "toolbarap", "btn_download"));
        assertTrue(e.getMessage().contains(message), e.getMessage());
        assertTrue(Host.pendingJobs().isEmpty());
    }

    private static DynamicObject entry(Object pk, int row) {
        // Reads from the store, not the open view, so changes saved by buttons are seen.
        return DataStore.load("fea_export_task", pk).getDynamicObjectCollection("taskentry").get(row);
    }

    private static List<String> zip(String url) throws Exception {
        // Turns the file: URL from downloads into a File and lists entry names in archive order;
        // try-with-resources closes the zip.
        try (ZipFile z = new ZipFile(new File(new URI(url)))) {
            return z.stream().map(ZipEntry::getName).collect(Collectors.toList());
        }
    }
}
