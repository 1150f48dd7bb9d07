/*
 * Drives the export plan form from start to finish, playing the host's part. buildWorld stores a
 * user, two enabled orgs with one account book each, monthly periods, a standard with two
 * sub-templates and a plan, then logs in and grants both orgs. main opens the form, prints the
 * defaults it filled in, runs the export, ticks the progress bar until a download appears and
 * lists the zip's entries. The test fixture World calls buildWorld to build its own data.
 */
package example;

import java.io.File;
import java.net.URI;
import java.util.zip.ZipFile;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Plays the host's part: puts a small world into the store, logs a user in, opens the export plan
 * form, exports and prints the download.
 */
public class ExportExample {

    /** Two orgs with a book each, a standard with two sub-templates and a plan; gives {user, org1, org2, plan}. */
    public static Long[] buildWorld() {
        Long user = Host.put("bos_user", "number", "u01", "name", "Ann");
        Long org1 = Host.put("bos_org", "number", "O01", "name", "North", "enable", "1");
        Long org2 = Host.put("bos_org", "number", "O02", "name", "South", "enable", "1");
        Long bookType = Host.put("bd_accountbookstype", "number", "B01", "name", "Main", "accounttype", "1");
        Long periodType = Host.put("bd_periodtype", "number", "M", "name", "Monthly");
        // This period comes before the books' start period, so the period type also has a period
        // outside the books' range.
        Host.put("bd_period", "number", "202512", "name", "2025-12", "periodtype", periodType);
        Long jan = Host.put("bd_period", "number", "202601", "name", "2026-01", "periodtype", periodType);
        Long feb = Host.put("bd_period", "number", "202602", "name", "2026-02", "periodtype", periodType);
        for (Long org : new Long[] { org1, org2 }) {
            // Each org gets an enabled business-unit book that starts in 2026-01 and is currently
            // in 2026-02, so both orgs pass the account-book filters in AccSysUtil.
            Host.put("gl_accountbook", "org", org, "bookstype", bookType, "periodtype", periodType, "startperiod", jan,
                    "curperiod", feb, "isbizunit", true, "enable", "1");
        }
        // File type "0" maps to xml through FileTypeEnum.fromValue.
        Long standard = Host.put("fea_standard", "number", "S01", "name", "Audit", "filetype", "0", "xmlencoding", "1",
                "enable", "1", "standardentry", new Object[][] { { "filename", "balance" }, { "filename", "voucher" } });
        // Host.put returns only the pk, so the standard is loaded back to read the pk of its first
        // sub-template entry ("balance"), which the plan entry refers to.
        DynamicObject std = DataStore.load("fea_standard", standard);
        Long struct = Host.put("fea_datastructure", "number", "D01", "name", "Balance", "entity", "gl_balance");
        Long plan = Host.put("fea_plan", "number", "P01", "name", "Yearly audit", "group", standard, "enable", "1",
                "status", "C", "createorg", org1, "entryentity", new Object[][] {
                    { "structureid", struct, "standardentryid", std.getDynamicObjectCollection("standardentry").get(0).getPkValue() } });
        // North becomes the login org, which the default-org lookups prefer. Both orgs are granted
        // so they come back from FeaPermissionUtils.getPermOrgIds.
        RequestContext.login(user, org1);
        PermissionServiceHelper.grantOrgs(user, org1, org2);
        return new Long[] { user, org1, org2, plan };
    }

    public static void main(String[] args) throws Exception {
        buildWorld();
        FormView view = Host.open(Host.form("fea_exportplan"), null);
        DynamicObject data = view.getModel().getDataEntity();
        System.out.println("org: " + data.getDynamicObjectCollection("org").get(0).getString("fbasedataid.name"));
        System.out.println("book: " + data.getString("book.name") + ", plan: " + data.getString("plan.name")
                + ", filetype: " + data.getString("filetype"));
        System.out.println("periods: " + data.getString("beginperiod.name") + " - " + data.getString("endperiod.name"));
        Host.operate(view, "export");
        // Each tick drives the form's progress bar control. The loop ends once a download URL is
        // listed, or after at most ten ticks.
        for (int i = 0; i < 10 && view.downloads.isEmpty(); i++) {
            Host.tick(view, "progressbarap");
        }
        System.out.println(view.notifications);
        String url = view.downloads.get(0);
        System.out.println("download: " + url);
        // new File(URI) accepts only an absolute file URI, so the download URL must be a local
        // file path.
        try (ZipFile zip = new ZipFile(new File(new URI(url)))) {
            zip.stream().forEach(e -> System.out.println("  " + e.getName()));
        }
    }
}
