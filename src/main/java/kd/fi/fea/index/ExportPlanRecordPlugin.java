/*
 * Shows the export log records of the organization chosen on the parent home form. The
 * organization is read from the parent view's orgid field through getOrgId. When the form is
 * created, the embedded list is filtered to that organization and sorted newest first. The refresh
 * button opens the full fea_exportlog list in a new main tab and passes the organization id as the
 * custom parameter "org".
 */
package kd.fi.fea.index;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ExportPlanRecordPlugin extends AbstractFormPlugin {
    private static final String BAR_REFRESH = "bar_refresh";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button control = getControl(BAR_REFRESH);
        // Each click reads the organization from the parent view again, so a change made on the
        // home form is picked up without reopening this form.
        control.addClickListener(new ClickListener (){
            @Override
            public void click(EventObject evt) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("fea_exportlog");
                parameter.getCustomParams().put("org", String.valueOf(getOrgId()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        long orgId = getOrgId();
        BillList billListAp = this.getView().getControl("billlistap");
        FilterParameter filterParameter = billListAp.getFilterParameter();
        // When no organization can be read, orgId is 0 and the list is filtered on org = 0.
        filterParameter.setFilter(new QFilter("org", "=", orgId));
        filterParameter.setOrderBy("datetime desc");

        Map<String, Object> config = new HashMap<>();
        config.put("cstyles", "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9");
        // The style metadata is applied to the list control after its filter and order are set.
        this.getView().updateControlMetadata("billlistap", config);
    }

    /**
     * Returns 0 when the form has no parent view or the parent's orgid field is empty; otherwise
     * returns the id of the base data object held there.
     */
    private long getOrgId() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return 0L;
        }
        DynamicObject res = (DynamicObject) parentView.getModel().getValue(FeaHomePlugin.ORGID);
        if (res == null) {
            return 0L;
        }
        return res.getLong("id");
    }

    
}
