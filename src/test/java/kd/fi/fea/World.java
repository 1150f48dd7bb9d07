package kd.fi.fea;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The shared fixture: the example's world (user Ann; orgs North and South, each with a "Main" book on
 * account table T1; periods 2025-12..2026-02, books starting 2026-01 and current 2026-02; standard S01 with sub-templates balance and voucher; plan P01
 * with a gl_balance structure), plus plan P02 with the three ledger structures and the assist type
 * "Project" (assistant data in group 7) on T1. Each test starts from it, logged in at North.
 */
public abstract class World {
    protected static Long user;
    protected static Long north;
    protected static Long south;
    protected static Long plan;
    private static Map<String, Map<Object, DynamicObject>> snapshot;

    @BeforeAll
    static void build() {
        // A second build would insert rows with the same numbers again, and id() would no longer
        // find a single row.
        if (snapshot != null) {
            return;
        }
        Long[] ids = example.ExportExample.buildWorld();
        user = ids[0];
        north = ids[1];
        south = ids[2];
        plan = ids[3];
        Long group = Host.put("bos_entityobject", "number", "bos_assistantdata_detail", "name", "Assistant data");
        Long type = Host.put("bd_asstacttype", "number", "AT1", "name", "Project", "valuetype", "2", "valuesource", group,
                "group", 7L);
        Long table = Host.put("bd_accounttable", "number", "T1", "name", "Chart", "comassistentry",
                new Object[][] { { "asstacttype", type } });
        // A3 lies in group 8, apart from the Project type's group 7.
        Host.put("bos_assistantdata_detail", "number", "A1", "name", "Bridge", "group", 7L);
        Host.put("bos_assistantdata_detail", "number", "A2", "name", "Tunnel", "group", 7L);
        Host.put("bos_assistantdata_detail", "number", "A3", "name", "Other", "group", 8L);
        // buildWorld gives books no account table, so T1 is set on them here.
        for (DynamicObject book : DataStore.find("gl_accountbook", null)) {
            book.set("accounttable", table);
            DataStore.save(book);
        }
        Object[][] structs = new Object[3][];
        String[] entities = { "bd_accountview", "gl_balance", "gl_voucher" };
        // All three structures point at the first sub-template ("balance").
        Object entry = DataStore.load("fea_standard", id("fea_standard", "S01"))
                .getDynamicObjectCollection("standardentry").get(0).getPkValue();
        for (int i = 0; i < 3; i++) {
            structs[i] = new Object[] { "structureid", Host.put("fea_datastructure", "number", "L" + i, "name",
                    entities[i], "entity", entities[i]), "standardentryid", entry };
        }
        Host.put("fea_plan", "number", "P02", "name", "Ledger", "group", id("fea_standard", "S01"), "enable", "1",
                "status", "C", "createorg", north, "entryentity", structs);
        // The snapshot is taken after every put, and each test restores it.
        snapshot = DataStore.snapshot();
    }

    @BeforeEach
    void reset() {
        // Jobs left by the last test run before the restore, so what they write is discarded.
        Host.runJobs();
        DataStore.restore(snapshot);
        LogServiceHelper.clear();
        // This drops grants and data rules from earlier tests, such as the B02 rule in accSysUtil.
        PermissionServiceHelper.clear();
        PermissionServiceHelper.grantOrgs(user, north, south);
        RequestContext.login(user, north);
    }

    protected static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** The pk of the row of that entity with that number. */
    protected static Long id(String entity, String number) {
        // This expects exactly one row with that number.
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }
}
