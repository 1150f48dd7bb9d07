/*
 * Drives the export-plan form and checks its defaults, F7 lists, how its fields affect each other,
 * and the export operation. Each test uses the shared records inherited from World (north, south,
 * plan, user). Before opening the form, a test changes stored data with change, book, csv or
 * Host.put. Export tests run the operation, tick the progress bar until the task stops reporting,
 * then take the newest stored task as the one just created. Results are read from the form's data
 * entity, its notifications and downloads, the stored fea_export_task rows, export logs and app
 * logs.
 */
package kd.fi.fea.export;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.host.Host;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.fea.World;

class ExportPlanPluginTest extends World {

    private static FormView open() {
        return Host.open(Host.form("fea_exportplan"), null);
    }

    private static DynamicObject data(FormView v) {
        return v.getModel().getDataEntity();
    }

    /**
     * Reads one field from every row of an entry or multi-base-data collection, in row order, so
     * that ordered lists can be compared directly.
     */
    private static List<Object> ids(DynamicObject d, String key, String field) {
        return d.getDynamicObjectCollection(key).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Loads, edits and saves one stored record without going through a form, so the next open,
     * value change or export sees the new value.
     */
    private static void change(String entity, Object pk, String key, Object value) {
        DynamicObject o = DataStore.load(entity, pk);
        o.set(key, value);
        DataStore.save(o);
    }

    /**
     * Stores an account book for org with the given book type, fixed monthly periods (start
     * 202601, current 202602) and table T1; bizUnit sets isbizunit, which decides in
     * severalOrgsTakeBizUnitBookTypesNarrowedByDataRule whether the type is offered.
     */
    private static Long book(Long org, Long type, boolean bizUnit) {
        return Host.put("gl_accountbook", "org", org, "bookstype", type, "periodtype", id("bd_periodtype", "M"),
                "startperiod", id("bd_period", "202601"), "curperiod", id("bd_period", "202602"), "isbizunit",
                bizUnit, "enable", "1", "accounttable", id("bd_accounttable", "T1"));
    }

    /**
     * Stores standard S02 with filetype 1 and one sub-template; a plan grouped under it turns the
     * form's filetype to "1", as planChangeSetsFileType shows.
     */
    private static Long csv() {
        return Host.put("fea_standard", "number", "S02", "filetype", "1", "standardentry",
                new Object[][] { { "filename", "c" } });
    }

    /**
     * Starts the export, waits on the progress bar, and returns the newest stored task, or null
     * when none exists.
     */
    private static DynamicObject export(FormView v) {
        Host.operate(v, "export");
        ticks(v);
        return last();
    }

    private static void ticks(FormView v) {
        // The loop is capped at nine ticks and stops as soon as Host.tick returns false, so a task
        // that never finishes cannot hang the test.
        for (int i = 0; i < 9 && Host.tick(v, "progressbarap"); i++) {
        }
    }

    /**
     * Treats the last row DataStore.find returns as the newest task; exportRefusals relies on the
     * null result to prove that a refused export stored nothing.
     */
    private static DynamicObject last() {
        List<DynamicObject> t = DataStore.find("fea_export_task", null);
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    @Test
    void opensWithLoginOrgDefaultsAndF7Filters() {
        // East is granted to the user, but the org F7 still offers only north and south, and the
        // default org stays north.
        Long east = Host.put("bos_org", "number", "O03", "name", "East", "enable", "1");
        PermissionServiceHelper.grantOrgs(user, north, south, east);
        // P03 is created by south, so the plan F7 leaves it out while north is the selected org.
        Host.put("fea_plan", "number", "P03", "group", id("fea_standard", "S01"), "createorg", south);
        FormView v = open();
        DynamicObject d = data(v);
        Long feb = id("bd_period", "202602");
        assertEquals(asList(north), ids(d, "org", "fbasedataid_id"));
        assertEquals(id("bd_accountbookstype", "B01"), d.getLong("book_id"));
        assertEquals(plan, d.getLong("plan_id"));
        assertEquals("0", d.getString("filetype"));
        assertEquals(id("bd_periodtype", "M"), d.getLong("periodtype_id"));
        assertEquals(feb, d.getLong("beginperiod_id"));
        assertEquals(feb, d.getLong("endperiod_id"));
        // The org list is compared as a set because its order is not under test here.
        assertEquals(new HashSet<>(asList(north, south)), new HashSet<>(Host.openF7(v, "org")));
        assertEquals(asList(plan, id("fea_plan", "P02")), Host.openF7(v, "plan"));
        assertEquals(asList(id("bd_period", "202601"), feb), Host.openF7(v, "beginperiod"));
    }

    @Test
    void opensFromUsedPlansCard() {
        Long p02 = id("fea_plan", "P02");
        // P02 is moved to the CSV standard first, so the expected filetype "1" can only come from
        // the plan passed in.
        change("fea_plan", p02, "group", csv());
        FormShowParameter p = Host.form("fea_exportplan");
        p.setCustomParam("fromview", "usedexportplantemplate");
        // org is passed as a string and plan as a Long; both replace the login-org defaults when
        // fromview names the used-plans card.
        p.setCustomParam("org", String.valueOf(south));
        p.setCustomParam("plan", p02);
        DynamicObject d = data(Host.open(p, null));
        assertEquals(asList(south), ids(d, "org", "fbasedataid_id"));
        assertEquals(p02, d.getLong("plan_id"));
        assertEquals("1", d.getString("filetype"));
    }

    @Test
    void severalOrgsTakeBizUnitBookTypesNarrowedByDataRule() {
        Long b1 = id("bd_accountbookstype", "B01");
        // B01 becomes accounttype "2" and B02 and B03 are type "1". With two orgs, B02 is offered
        // because its book under south is a biz unit, and B03 is dropped because its only book,
        // under north, is not a biz unit.
        change("bd_accountbookstype", b1, "accounttype", "2");
        Long b2 = Host.put("bd_accountbookstype", "number", "B02", "name", "Aux", "accounttype", "1");
        book(south, b2, true);
        book(north, Host.put("bd_accountbookstype", "number", "B03", "accounttype", "1"), false);
        FormView v = open();
        Host.setValue(v, "org", new Long[] { north, south });
        assertEquals(asList(b1, b2), Host.openF7(v, "book"));
        assertEquals(b2, data(v).getLong("book_id"));
        assertEquals(plan, data(v).getLong("plan_id"));
        // The data rule takes effect only after org changes again, so org is set to north alone
        // and back to both; the book list then holds only B01, and the default moves to it.
        PermissionServiceHelper.setDataRule(user, "bd_accountbookstype", new QFilter("number", "=", "B01"));
        Host.setValue(v, "org", new Long[] { north });
        Host.setValue(v, "org", new Long[] { north, south });
        assertEquals(asList(b1), Host.openF7(v, "book"));
        assertEquals(b1, data(v).getLong("book_id"));
    }

    @Test
    void beginAndEndStayOrdered() {
        FormView v = open();
        Long jan = id("bd_period", "202601");
        Long feb = id("bd_period", "202602");
        // Moving the end before the begin pulls the begin down to January; moving the begin past
        // the end then pushes the end up to February, so begin never follows end.
        Host.setValue(v, "endperiod", jan);
        assertEquals(jan, data(v).getLong("beginperiod_id"));
        Host.setValue(v, "beginperiod", feb);
        assertEquals(feb, data(v).getLong("endperiod_id"));
    }

    @Test
    void planChangeSetsFileType() {
        FormView v = open();
        Host.setValue(v, "plan", Host.put("fea_plan", "number", "P09", "group", csv(), "createorg", north));
        assertEquals("1", data(v).getString("filetype"));
        Host.setValue(v, "plan", plan);
        assertEquals("0", data(v).getString("filetype"));
    }

    @Test
    void exportsEveryOrgTimesEnabledSubTemplate() {
        DynamicObject std = DataStore.load("fea_standard", id("fea_standard", "S01"));
        std.getDynamicObjectCollection("standardentry").addNew().set("filename", "off");
        // Index 2 is the row just added after S01's two rows (balance, voucher); it is disabled,
        // so it must yield no task entries.
        std.getDynamicObjectCollection("standardentry").get(2).set("disable", true);
        DataStore.save(std);
        FormView v = open();
        Host.setValue(v, "org", new Long[] { north, south });
        DynamicObject task = export(v);
        // One entry per org per enabled sub-template, org by org: 2 orgs times 2 sub-templates
        // gives 4 entries. There is one export log and one app log per org, and a single zip
        // download.
        assertEquals(asList("balance", "voucher", "balance", "voucher"), ids(task, "taskentry", "zipname"));
        assertEquals(asList(north, north, south, south), ids(task, "taskentry", "org_id"));
        assertEquals(2, DataStore.find("fea_exportlog", null).size());
        assertEquals(new HashSet<>(asList(north, south)),
                LogServiceHelper.getLogs().stream().map(AppLogInfo::getOrgID).collect(Collectors.toSet()));
        assertEquals(2, LogServiceHelper.getLogs().size());
        assertTrue(last(v.notifications).startsWith("success:"));
        assertEquals(1, v.downloads.size());
        assertTrue(v.downloads.get(0).matches("file:.*\\.zip"));
    }

    @Test
    void exportRefusals() {
        Long b2 = Host.put("bd_accountbookstype", "number", "B02", "name", "Aux", "accounttype", "1");
        book(south, b2, true);
        FormView v = open();
        Host.setValue(v, "org", new Long[] { north, south });
        // B02 has a book only under south, so exporting with north also selected is refused with a
        // message naming North, and no task is stored.
        Host.setValue(v, "book", b2);
        KDBizException e = assertThrows(KDBizException.class, () -> Host.operate(v, "export"));
        assertTrue(e.getMessage().contains("North"));
        assertNull(last());
        Long b1 = id("bd_accountbookstype", "B01");
        // A waiting task (status A) for the same plan, book, period type and org south blocks a
        // new one. last() stays that task and the form reports an error naming South; after it is
        // set to C, the next export stores a new task that succeeds.
        Long waiting = Host.put("fea_export_task", "taskstatus", "A", "exportplan", plan, "book", b1, "periodtype",
                id("bd_periodtype", "M"), "taskentry", new Object[][] { { "org", south } });
        Host.setValue(v, "book", b1);
        assertEquals(waiting, export(v).getPkValue());
        assertTrue(last(v.notifications).matches("error:.*South.*"));
        change("fea_export_task", waiting, "taskstatus", "C");
        assertNotEquals(waiting, export(v).getPkValue());
        assertTrue(last(v.notifications).startsWith("success:"));
        assertEquals(1, v.downloads.size());
    }

    @Test
    void singleFileEntriesKeepRootForXmlOnly() {
        // An enabled single-file page config for gl_balance with filetype "2" adds a
        // balance_Balance entry ahead of the balance entry.
        Host.put("fea_exportpageconfig", "bizobj", Host.put("bos_entityobject", "number", "gl_balance"), "singlefile",
                true, "filetype", "2", "enable", "1");
        FormView v = open();
        assertEquals(asList("balance_Balance", "balance", "voucher"), ids(export(v), "taskentry", "zipname"));
        // With S01's filetype set to "1", the plain balance entry is dropped and only
        // balance_Balance and voucher remain.
        change("fea_standard", id("fea_standard", "S01"), "filetype", "1");
        assertEquals(asList("balance_Balance", "voucher"), ids(export(v), "taskentry", "zipname"));
    }

    @Test
    void failedTaskShowsError() {
        FormView v = open();
        Host.operate(v, "export");
        Host.tick(v, "progressbarap");
        // Status D is set after one tick, so the remaining ticks read a failed task: an error, no
        // download and no app log.
        change("fea_export_task", last().getPkValue(), "taskstatus", "D");
        ticks(v);
        assertTrue(last(v.notifications).startsWith("error:"));
        assertTrue(v.downloads.isEmpty());
        assertTrue(LogServiceHelper.getLogs().isEmpty());
        Host.operate(v, "export");
        Host.tick(v, "progressbarap");
        DynamicObject task = last();
        // Second run: the first entry points at a file name that does not exist. This also ends in
        // an error, with no download, and leaves v.loading null.
        task.getDynamicObjectCollection("taskentry").get(0).set("file", "missing.xml");
        DataStore.save(task);
        ticks(v);
        assertTrue(last(v.notifications).startsWith("error:"));
        assertNull(v.loading);
        assertTrue(v.downloads.isEmpty());
    }

    @Test
    void commonAssistFilter() {
        FormView v = open();
        // comassist is hidden for plan and shown for P02 with the caption Project, and its F7
        // offers A1 and A2.
        assertFalse(v.visible.get("comassist"));
        Long p02 = id("fea_plan", "P02");
        Host.setValue(v, "plan", p02);
        assertTrue(v.visible.get("comassist"));
        assertEquals("Project", v.controlMetadata.get("comassist").get("caption"));
        Long a1 = id("bos_assistantdata_detail", "A1");
        Long a2 = id("bos_assistantdata_detail", "A2");
        assertEquals(asList(a1, a2), Host.openF7(v, "comassist"));
        Host.setValue(v, "comassist", new Long[] { a1, a2 });
        assertEquals(asList("Bridge", "Tunnel"), ids(data(v), "comassist", "fbasedataid.name"));
        // With plan selected and comassist still filled, export is refused.
        Host.setValue(v, "plan", plan);
        assertThrows(KDBizException.class, () -> Host.operate(v, "export"));
        Host.setValue(v, "plan", p02);
        DynamicObject task = export(v);
        // The filter text is the caption, a colon, then the names joined by ";"
        // (Project:Bridge;Tunnel); the tag field holds the ids joined by ",".
        assertEquals("Project:Bridge;Tunnel", task.getString("comassistfilter"));
        assertEquals(a1 + "," + a2, task.getString("comassistfilter_tag"));
    }

    @Test
    void commonAssistHiddenForMixedTablesOrCsv() {
        DynamicObject book = DataStore.find("gl_accountbook", new QFilter("org", "=", south).toArray()).get(0);
        // South's book moves to a new table T2. Selecting north together with south then hides
        // comassist, while north alone with P02 shows it.
        book.set("accounttable", Host.put("bd_accounttable", "number", "T2"));
        DataStore.save(book);
        FormView v = open();
        Host.setValue(v, "plan", id("fea_plan", "P02"));
        assertTrue(v.visible.get("comassist"));
        Host.setValue(v, "org", new Long[] { north, south });
        assertFalse(v.visible.get("comassist"));
        Host.setValue(v, "org", new Long[] { north });
        // A CSV plan hides comassist even for a single org.
        Host.setValue(v, "plan", Host.put("fea_plan", "number", "P09", "group", csv(), "createorg", north));
        assertFalse(v.visible.get("comassist"));
    }

    @Test
    void commonAssistFilterCutAt80() {
        // new char[90] is all '\0', so replace yields 90 'x'.
        String name = new String(new char[90]).replace('\0', 'x');
        Long a = Host.put("bos_assistantdata_detail", "number", "A9", "name", name, "group", 7L);
        FormView v = open();
        Host.setValue(v, "plan", id("fea_plan", "P02"));
        Host.setValue(v, "comassist", new Long[] { a });
        DynamicObject task = export(v);
        // "Project:" (8) plus 90 characters is 98, and the stored filter keeps the first 80; the
        // tag still holds the full id.
        assertEquals(("Project:" + name).substring(0, 80), task.getString("comassistfilter"));
        assertEquals(String.valueOf(a), task.getString("comassistfilter_tag"));
    }
}
