/*
 * Tests the fea utility classes against the shared World data. Each test starts from World's
 * snapshot, logged in at North with North and South granted. accSysUtil adds orgs whose books
 * differ in the business-unit flag and the enable flag, then checks the org filters, the data-rule
 * lookup, the default-org choice and the book info. taskFileUtil checks zip names, contents,
 * progress and stopping. The last two tests check file type codes and the common assist lookup.
 */
package kd.fi.fea;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fea.accsys.AccSysUtil;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.enums.PermissonType;
import kd.fi.fea.enums.standard.FileTypeEnum;
import kd.fi.fea.model.DSField;
import kd.fi.fea.opservice.export.task.TaskFileUtil;
import kd.fi.fea.util.AcctTableComAssistUtil;

class OwnClassesTest extends World {
    /**
     * Creates an enabled org. With a non-null enable it also adds a B01 book whose isbizunit is
     * true only for "1" and whose enable flag is the given value; with a null enable the org has
     * no book at all.
     */
    private static Long org(String name, String isbiz, String enable) {
        Long o = Host.put("bos_org", "number", name, "name", name, "enable", "1");
        if (enable != null) {
            Host.put("gl_accountbook", "org", o, "bookstype", id("bd_accountbookstype", "B01"), "isbizunit",
                    "1".equals(isbiz), "enable", enable);
        }
        return o;
    }

    @Test
    void accSysUtil() {
        // East has an enabled book that is not a business unit.
        Long east = org("East", "0", "1");
        // West is a business unit, but its book is disabled.
        Long west = org("West", "1", "0");
        Long bare = org("Bare", null, null);
        // The asserted results list orgs in this grant order, with West and East placed among the
        // fixture's orgs.
        PermissionServiceHelper.grantOrgs(user, south, west, north, east);
        // Business units only: East drops out for its flag and West for its disabled book, leaving
        // South and North.
        assertEquals(asList(south, north), AccSysUtil.getAcctOrgPkList("fea_exportplan", false, PermissonType.VIEW));
        // Including non-business units adds East, but West still fails the enable filter.
        assertEquals(asList(south, north, east),
                AccSysUtil.getAcctOrgPkList("fea_exportplan", true, PermissonType.VIEW));

        // No data rule on book types yet, so the method returns null, meaning no restriction.
        assertNull(AccSysUtil.getBookTypeDataPermission(asList(north)));
        Long b2 = Host.put("bd_accountbookstype", "number", "B02", "name", "Second");
        PermissionServiceHelper.setDataRule(user, "bd_accountbookstype", new QFilter("number", "=", "B02"));
        // The rule "number = B02" lets only the new book type through.
        assertEquals(asList(b2), AccSysUtil.getBookTypeDataPermission(asList(north)));

        // The login org North is in the list and has a book, so it wins even though it is not
        // listed first.
        assertEquals(north, AccSysUtil.getDefaultAcctOrg(asList(west, south, north)));
        // North is absent, Bare has no book and West's book is disabled, so the first qualifying
        // org, South, is returned.
        assertEquals(south, AccSysUtil.getDefaultAcctOrg(asList(bare, west, south)));
        RequestContext.login(user, bare);
        // Bare is the login org but has no book, so the first qualifying org in list order is
        // returned.
        assertEquals(south, AccSysUtil.getDefaultAcctOrg(asList(west, bare, south, north)));
        assertNull(AccSysUtil.getDefaultAcctOrg(asList(west, bare)));

        // West's disabled book is excluded, leaving the North and South books. World gave every
        // book account table T1.
        List<AccountBookInfo> books = AccSysUtil.getBookFromAccSys(asList(north, south, west),
                id("bd_accountbookstype", "B01"));
        assertEquals(2, books.size());
        for (AccountBookInfo b : books) {
            assertEquals(id("bd_accounttable", "T1"), b.getAccountTableId());
            assertEquals(id("bd_periodtype", "M"), b.getPeriodTypeId());
            assertEquals(id("bd_period", "202601"), b.getStartPeriodId());
            assertEquals(id("bd_period", "202602"), b.getCurPeriodId());
        }
        // No book has type B02.
        assertTrue(AccSysUtil.getBookFromAccSys(asList(north, south), b2).isEmpty());
    }

    @Test
    void taskFileUtil() throws Exception {
        FileService.upload("/t/a.xml", "A".getBytes());
        FileService.upload("/t/b.xml", "B".getBytes());
        DynamicObject task = DataStore.load("fea_export_task", Host.put("fea_export_task", "number", "X", "taskentry",
                new Object[][] { { "org", north, "subtaskstatus", "C", "zipname", "bal", "file", "/t/a.xml" },
                        { "org", south, "subtaskstatus", "C", "zipname", "bal", "file", "/t/b.xml" },
                        { "org", north, "subtaskstatus", "B", "zipname", "no", "file", "/t/a.xml" } }));
        List<Integer> progress = new ArrayList<>();
        // The third row has status "B", so only two files are zipped.
        String url = TaskFileUtil.handleExportTaskDownloadFile("e1", task, progress::add, () -> false);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        Map<String, String> zip = new TreeMap<>();
        try (ZipFile z = new ZipFile(new File(new URI(url)))) {
            for (ZipEntry e : Collections.list(z.entries())) {
                zip.put(e.getName(), new Scanner(z.getInputStream(e)).next());
            }
        }
        assertEquals("{North/bal.xml=A, South/bal.xml=B}", zip.toString());

        // The temp cache directory, two levels above the zip. Its entry count is used to show that
        // a stopped export saves nothing.
        File temp = new File(new URI(url)).getParentFile().getParentFile();
        int dirs = temp.list().length;
        // The stop supplier returns false on its first call and true on its second, so one file is
        // written, progress reaches 50, and the second file is never started.
        int[] asked = { 0 };
        progress.clear();
        assertThrows(KDBizException.class,
                () -> TaskFileUtil.handleExportTaskDownloadFile("e2", task, progress::add, () -> asked[0]++ > 0));
        assertEquals(asList(50), progress);
        assertEquals(dirs, temp.list().length);
        assertTrue(new File(new URI(TaskFileUtil.handleExportTaskDownloadFile("e3", task, null, null))).isFile());
    }

    @Test
    void fileTypeEnum() {
        assertEquals("xml", FileTypeEnum.getName("0"));
        assertEquals(FileTypeEnum.csv, FileTypeEnum.fromValue("1"));
        assertNull(FileTypeEnum.fromValue("2"));
        assertNull(FileTypeEnum.getName(null));
    }

    @Test
    void acctTableComAssistUtil() {
        DSField f = AcctTableComAssistUtil.queryAcctTableComAssist(id("bd_accounttable", "T1"));
        // T1's assist type has value type "2", so the entity is the assistant-data entity rather
        // than the type's value source, and the group is 7.
        assertEquals("bos_assistantdata_detail", f.getEntityId());
        assertEquals("2", f.getDataType());
        assertEquals(7L, (long) f.getGroupId());
        assertEquals("Project", f.getFieldName().getLocaleValue());
        // T2 has no common-assist rows.
        assertNull(AcctTableComAssistUtil.queryAcctTableComAssist(Host.put("bd_accounttable", "number", "T2")));
    }
}
