package kd.fi.fea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.host.Host;

class SmokeTest extends World {
    @Test
    void opens() {
        FormView view = Host.open(Host.form("fea_exportplan"), null);
        assertEquals(north, view.getModel().getDataEntity().getDynamicObjectCollection("org").get(0).getLong("fbasedataid_id"));
        assertEquals(false, view.visible.get("comassist"));
        Host.setValue(view, "plan", id("fea_plan", "P02"));
        assertEquals(true, view.visible.get("comassist"));
    }
}
