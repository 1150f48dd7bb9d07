/*
 * Tests the export log list's filtering and the editing and saving of standard S01. list opens
 * fea_exportlog with one custom param, and orgColumn finds the org.id column among the list's
 * common filters. For the standard, the tests edit standardentry rows and their standardsubentry
 * property rows through the xmlstatement field and the fea_xmlstatement child form. They also
 * check the xmlencoding choices and the cases where save is refused.
 */
package kd.fi.fea.record;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fea.World;

class RecordAndStandardTest extends World {

    private static FormView list(String key, Object value) {
        ListShowParameter p = Host.list("fea_exportlog");
        p.getCustomParams().put(key, value);
        return Host.open(p, null);
    }

    private static CommonFilterColumn orgColumn(FormView list) {
        // get() throws when no org.id column exists, which fails the test.
        return (CommonFilterColumn) Host.initFilter(list).stream().filter(c -> "org.id".equals(c.getFieldName()))
                .findFirst().get();
    }

    private static List<String> values(List<ComboItem> items) {
        return items.stream().map(ComboItem::getValue).collect(toList());
    }

    @Test
    void recordList() {
        Long a = Host.put("fea_exportlog", "org", north, "plan", plan, "datetime", new Date(1000));
        Host.put("fea_exportlog", "org", north, "plan", id("fea_plan", "P02"), "datetime", new Date(3000));
        Long c = Host.put("fea_exportlog", "org", south, "plan", plan, "datetime", new Date(2000));
        // The base64 QFilter passed as appendedFilter keeps only plan's logs, newest first: c
        // (2000) before a (1000).
        FormView view = list("appendedFilter", SerializationUtils.serializeToBase64(new QFilter("plan", "=", plan)));
        assertEquals(asList(c, a), view.getListRows().stream().map(DynamicObject::getPkValue).collect(toList()));
        Host.put("bos_org", "number", "O04", "name", "East", "enable", "1");
        // O03 is granted but disabled and O04 is not granted, so the combo lists only north and
        // south; the default is the login org south unless an org param names another.
        PermissionServiceHelper.grantOrgs(user, north, south, Host.put("bos_org", "number", "O03", "enable", "0"));
        RequestContext.login(user, south);
        CommonFilterColumn col = orgColumn(view);
        assertEquals(asList("" + north, "" + south), values(col.getComboItems()));
        assertEquals("" + south, col.getDefaultValue());
        assertEquals("" + north, orgColumn(list("org", "" + north)).getDefaultValue());
    }

    @Test
    void recordOrgRules() {
        // An org condition in the filter param becomes the column's default.
        FormView view = list("filter", SerializationUtils.serializeToBase64(new QFilter("org", "=", south)));
        assertEquals("" + south, orgColumn(view).getDefaultValue());
        Map<String, List<Object>> f = new HashMap<>();
        f.put("FieldName", asList("org.id"));
        f.put("Value", asList("" + north));
        // Searching with org.id set to north stores north in the page cache under org and clears
        // the column default.
        Host.search(view, Collections.singletonMap("customfilter", Collections.singletonList(f)));
        assertEquals("" + north, view.getPageCache().get("org"));
        assertNull(orgColumn(view).getDefaultValue());
    }

    private static FormView standard() {
        return Host.open(Host.bill("fea_standard", id("fea_standard", "S01")), null);
    }

    private static DynamicObject row(FormView v, int i) {
        return v.getModel().getEntryEntity("standardentry").get(i);
    }

    @Test
    void standardEdit() {
        DynamicObject s = DataStore.load("fea_standard", id("fea_standard", "S01"));
        DynamicObject sub = s.getDynamicObjectCollection("standardentry").get(0)
                .getDynamicObjectCollection("standardsubentry").addNew();
        sub.set("prop", "version");
        sub.set("value", "1.0");
        DataStore.save(s);
        FormView view = standard();
        // The statement is built from the sub rows on load as prop="value", without marking the
        // model changed.
        assertEquals("version=\"1.0\"", row(view, 0).getString("xmlstatement"));
        assertFalse(view.getModel().isDataChanged());
        assertEquals(asList("0", "1"), values(((ComboEdit) view.getControl("xmlencoding")).getComboItems()));
        Host.setValue(view, "xmlencoding", "0");
        // Switching filetype to "1" changes the encoding choices to "2" and "1" and replaces the
        // now-missing "0" with "1".
        Host.setValue(view, "filetype", "1");
        assertEquals("1", view.getModel().getValue("xmlencoding"));
        assertEquals(asList("2", "1"), values(((ComboEdit) view.getControl("xmlencoding")).getComboItems()));
        Host.selectEntryRows(view, "standardentry", 1);
        Host.click(view, "xmlstatement");
        FormView child = view.child("fea_xmlstatement");
        assertTrue(child.getFormShowParameter().getCustomParams().containsKey("standardSubEntry"));
        DynamicObjectCollection back = DataStore.newObject("fea_xmlstatement")
                .getDynamicObjectCollection("entryentity");
        for (String[] pv : new String[][] { { "version", "1.0" }, { "encoding", "GBK" } }) {
            back.addNew().set("prop", pv[0]);
            back.get(back.size() - 1).set("value", pv[1]);
        }
        // Closing the child with a row collection rewrites row 1's statement as its pairs joined
        // by a space. Closing with a plain string leaves the statement unchanged.
        Host.close(child, back);
        assertEquals("version=\"1.0\" encoding=\"GBK\"", row(view, 1).getString("xmlstatement"));
        Host.click(view, "xmlstatement");
        Host.close(view.child("fea_xmlstatement"), "wrong");
        assertEquals("version=\"1.0\" encoding=\"GBK\"", row(view, 1).getString("xmlstatement"));
        Host.selectEntryRows(view, "standardentry", 0);
        // Clearing row 0's statement empties its sub rows, and save then stores row 1's pairs.
        view.getModel().setValue("xmlstatement", "", 0);
        assertEquals(0, row(view, 0).getDynamicObjectCollection("standardsubentry").size());
        assertTrue(Host.operate(view, "save").isSuccess());
        assertEquals("GBK", row(standard(), 1).getDynamicObjectCollection("standardsubentry").get(1)
                .getString("value"));
    }

    @Test
    void saveRefusals() {
        FormView empty = Host.open(Host.form("fea_standard"), null);
        // A refused save returns null: first a form with no rows, then one with an unfilled row,
        // each adding one tip.
        assertNull(Host.operate(empty, "save"));
        Host.setValue(empty, "filetype", "0");
        empty.getModel().createNewEntryRow("standardentry");
        assertNull(Host.operate(empty, "save"));
        FormView view = standard();
        // Disabling both rows refuses save with a single tip on that view.
        view.getModel().setValue("disable", true, 0);
        view.getModel().setValue("disable", true, 1);
        assertNull(Host.operate(view, "save"));
        assertEquals(asList("tip:详细信息不能为空。", "tip:详细信息有内容未按要求填写。"), empty.notifications);
        assertEquals(asList("tip:所有行都禁用，将无法导出文件。"), view.notifications);
    }
}
