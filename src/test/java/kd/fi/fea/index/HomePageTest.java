/*
 * Tests the finance export home page: its org selector and the cards that open under it. card
 * opens fea_home once and reuses it as the parent of every card. A test that opens home itself and
 * changes its org first, as usedCard does, makes the cards it opens afterwards follow that org.
 * log and plan insert export logs and plans straight into the store, and rows reads the primary
 * keys shown in a card's billlistap.
 */
package kd.fi.fea.index;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fea.World;

class HomePageTest extends World {
    private FormView home;

    private FormView card(String formId) {
        home = home != null ? home : Host.open(Host.form("fea_home"), null);
        return Host.open(Host.form(formId), home);
    }

    /**
     * time is epoch milliseconds, so small distinct values are enough to give the logs a known
     * date order.
     */
    private static Long log(Long org, Long p, long time) {
        return Host.put("fea_exportlog", "org", org, "plan", p, "datetime", new Date(time));
    }

    /**
     * Stores an enabled-or-not plan with status C under org and adds logs export logs for it,
     * timed 0 to logs-1. logs is what the used-plans card ranks by.
     */
    private static Long plan(String no, Long std, Long org, String enable, int logs) {
        Long p = Host.put("fea_plan", "number", no, "group", std, "enable", enable, "status", "C", "createorg", org);
        for (int i = 0; i < logs; i++) {
            log(org, p, i);
        }
        return p;
    }

    private static List<Object> pks(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(toList());
    }

    private static List<Object> rows(FormView v) {
        return pks(((BillList) v.getControl("billlistap")).getRows());
    }

    @Test
    void homeOrg() {
        Host.put("bos_org", "number", "O03", "name", "East", "enable", "1");
        home = Host.open(Host.form("fea_home"), null);
        assertEquals(north, home.getModel().getDataEntity().getLong("orgid"));
        // East exists but is not offered; the org F7 lists only north and south.
        assertEquals(asList(north, south), Host.openF7(home, "orgid"));
        home.clientCalls.clear();
        Host.setValue(home, "orgid", south);
        // Changing the org makes exactly one client call, gridcontainerap.trigger.
        assertEquals(asList("gridcontainerap.trigger"), home.clientCalls);
        // Clearing the org is undone: south stays selected and no second client call is made.
        Host.setValue(home, "orgid", null);
        assertEquals(south, home.getModel().getDataEntity().getLong("orgid"));
        assertEquals(1, home.clientCalls.size());
    }

    @Test
    void logCard() {
        Long a = log(north, plan, 1000);
        log(south, plan, 3000);
        Long c = log(north, plan, 2000);
        FormView card = card("fea_exportplanrecord");
        // Only north's logs are shown, newest first: c (2000) before a (1000); south's log at 3000
        // is left out.
        assertEquals(asList(c, a), rows(card));
        Host.click(card, "bar_refresh");
        // Refresh opens the log list with the home org passed as a string custom param.
        assertEquals("" + north, card.child("fea_exportlog").getFormShowParameter().getCustomParam("org"));
    }

    @Test
    void totalCard() {
        Long s02 = Host.put("fea_standard", "number", "S02", "enable", "1");
        Long p3 = plan("P03", s02, north, "1", 0);
        plan("P04", s02, north, "0", 0);
        plan("P05", Host.put("fea_standard", "number", "S03", "enable", "0"), north, "1", 0);
        plan("P06", s02, south, "1", 0);
        FormView card = card("fea_exportplantotaltemplate");
        // Enabled plans of enabled standards under north are counted: plan and P02 under S01, and
        // P03 under S02. P04 is disabled, P05's standard S03 is disabled, and P06 belongs to
        // south.
        assertEquals("3", ((Label) card.getControl("labelaptotal")).getText());
        assertEquals(asList("S01:2", "S02:1"), card.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("standard.number") + ":" + r.getString("everytotal")).collect(toList()));
        // Clicking the S02 row lists plans filtered to that standard and north; clicking the total
        // label lists all three counted plans.
        Host.clickRow(card, "entryentity", 1);
        List<DynamicObject> list = card.child("fea_plan").getListRows();
        assertTrue(pks(list).contains(p3));
        list.forEach(r -> assertEquals(s02 + "/" + north, r.getLong("group") + "/" + r.getLong("createorg")));
        Host.click(card, "labelaptotal");
        assertEquals(asList(plan, id("fea_plan", "P02"), p3), pks(card.child("fea_plan").getListRows()));
    }

    @Test
    void usedCard() {
        Long p02 = id("fea_plan", "P02");
        log(north, p02, 0);
        home = Host.open(Host.form("fea_home"), null);
        Host.setValue(home, "orgid", south);
        Long sp = plan("P09", id("fea_standard", "S01"), south, "1", 2);
        plan("P10", id("fea_standard", "S01"), south, "1", 0);
        FormView card = card("fea_usedexportplantemplate");
        // Home is on south, so P09 with two logs is the only row: P10 has no logs, and the log of
        // P02 is under north.
        assertEquals(asList(sp), rows(card));
        Host.selectRows(card, "billlistap", sp);
        Host.clickHyperLink(card, "billlistap");
        assertEquals(sp, card.child("fea_plan").getModel().getDataEntity().getPkValue());
        Host.click(card, "bar_export");
        DynamicObject export = card.child("fea_exportplan").getModel().getDataEntity();
        assertEquals(south, export.getDynamicObjectCollection("org").get(0).getLong("fbasedataid_id"));
        assertEquals(sp, export.getLong("plan"));
        Host.click(card, "bar_refresh");
        assertEquals(asList(plan, p02, sp, id("fea_plan", "P10")), pks(card.child("fea_plan").getListRows()));
        // The first delete is declined and keeps the plan; the second deletes it. A third delete
        // with the row still selected reports an error naming the id at index 3, after three
        // confirms.
        Host.click(card, "bar_delete");
        assertTrue(card.notifications.get(0).startsWith("confirm:"));
        Host.confirm(card, false);
        assertNotNull(DataStore.load("fea_plan", sp));
        Host.click(card, "bar_delete");
        Host.confirm(card, true);
        assertNull(DataStore.load("fea_plan", sp));
        Host.click(card, "bar_delete");
        Host.confirm(card, true);
        assertTrue(card.notifications.get(3).startsWith("error:") && card.notifications.get(3).contains("" + sp));
        // With no row selected, export and delete each give one tip and open no form.
        Host.selectRows(card, "billlistap");
        int shown = card.shownForms.size();
        Host.click(card, "bar_export");
        Host.click(card, "bar_delete");
        assertEquals(asList("tip:请选择一行。", "tip:请选择一行。"), card.notifications.subList(4, 6));
        assertEquals(shown, card.shownForms.size());
    }

    @Test
    void ranking() {
        Long s = id("fea_standard", "S01");
        log(north, plan, 0);
        log(north, plan, 0);
        plan("P03", s, north, "1", 5);
        plan("P04", s, north, "0", 9);
        plan("P05", s, south, "1", 9);
        plan("P06", s, north, "1", 4);
        plan("P07", s, north, "1", 3);
        plan("P08", s, north, "1", 1);
        // Only four plans are listed: P04 (disabled) and P05 (south) are left out despite nine
        // logs each, and P08 with one log is cut.
        assertEquals(asList(plan, id("fea_plan", "P03"), id("fea_plan", "P06"), id("fea_plan", "P07")),
                rows(card("fea_usedexportplantemplate")));
    }

    @Test
    void noOrg() {
        log(north, plan, 0);
        // With permissions cleared, home gets no org, and every card is empty: no rows, no total
        // text and no standard rows.
        PermissionServiceHelper.clear();
        FormView used = card("fea_usedexportplantemplate");
        assertNull(home.getModel().getValue("orgid"));
        assertEquals(0, rows(used).size());
        assertEquals(0, rows(card("fea_exportplanrecord")).size());
        FormView total = card("fea_exportplantotaltemplate");
        assertNull(((Label) total.getControl("labelaptotal")).getText());
        assertEquals(0, total.getModel().getEntryEntity("entryentity").size());
    }
}
