/*
 * Summarizes the enabled export plans of the organization chosen on the parent home form. On
 * creation it loads every plan that passes the organization's base-data filter and has both the
 * plan and its group enabled. It writes the total to a label, then groups the same query by group
 * to fill one card row per group with that group's count. Clicking a card row opens the plan list
 * narrowed to that row's group. Clicking the total panel or either label opens the list under the
 * same conditions as the total. The organization comes from the parent view through getOrgId, and
 * 0 means nothing is loaded.
 */
package kd.fi.fea.index;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ExportplanTotalTemplatePlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";
    private static final String LABELAPTOTAL = "labelaptotal";

    private static final String STANDARD = "standard";
    private static final String EVERYTOTAL = "everytotal";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry control = getControl(ENTRYENTITY);
        control.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("fea_plan");
                List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
                qFilters.add(BaseDataServiceHelper.getBaseDataFilter("fea_plan",getOrgId()));
                // evt.getRow() indexes the entry collection directly; standard_id is the id in the
                // STANDARD field, which fetchData filled from the plan's group.
                long standardId = getModel().getDataEntity(true)
                        .getDynamicObjectCollection(ENTRYENTITY).get(evt.getRow())
                        .getLong("standard_id");
                qFilters.add(new QFilter("group", "=", standardId));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
            }

            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                // A double click gives exactly the same result as a single click.
                entryRowClick(evt);
            }
        });

        // The panel and both labels get separate instances of the same listener, so any of them
        // opens the same list.
        Container totalPanel = getControl("flexpanelap1");
        totalPanel.addClickListener(new TotalClickListener());
        Label totalLabel = getControl(LABELAPTOTAL);
        totalLabel.addClickListener(new TotalClickListener());
        Label label = getControl("labelap");
        label.addClickListener(new TotalClickListener());
    }

    /**
     * Its filters repeat those in fetchData, so the list it opens matches the number shown in the
     * total label.
     */
    class TotalClickListener implements ClickListener{
        @Override
        public void click(EventObject evt) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fea_plan");
            List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
            qFilters.add(BaseDataServiceHelper.getBaseDataFilter("fea_plan",getOrgId()));
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("group.enable", "=", "1"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long orgId = getOrgId();
        // Without an organization nothing is queried, and the total label and card entry keep
        // their designed contents.
        if (orgId == 0) {
            return;
        }
        fetchData(orgId);
    }

    private void fetchData(long orgId) {
        IDataModel model = getModel();
        List<QFilter> qfilters = new ArrayList<>(2);
        qfilters.add(BaseDataServiceHelper.getBaseDataFilter("fea_plan",orgId));
        qfilters.add(new QFilter("enable", "=", "1"));
        qfilters.add(new QFilter("group.enable", "=", "1"));

        // Only the id is loaded, since the array length alone gives the total.
        DynamicObject[] plans = BusinessDataServiceHelper.load("fea_plan", "id",
                qfilters.toArray(new QFilter[0]));
        Label control = getControl(LABELAPTOTAL);
        control.setText(plans.length + "");
        // The same filters are queried again as a data set of id and group for grouping, and
        // try-with-resources closes it afterwards.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("xiulu", "fea_plan", "id, group",
                qfilters.toArray(new QFilter[0]), null)) {
            // With no matching plans no card rows are created, but the label already shows 0.
            if (!dataSet.hasNext()) {
                return;
            }
            // Grouping yields one row per group with a "count" column. For example, 5 plans in
            // group A and 2 in group B give two card rows showing 5 and 2, while the total label
            // shows 7.
            DataSet groupDataSet = dataSet.groupBy(new String[] {"group"}).count().finish();
            for (Row row : groupDataSet) {
                int index = model.createNewEntryRow(ENTRYENTITY);
                // The count is written as a string into EVERYTOTAL.
                model.setValue(EVERYTOTAL, row.getInteger("count") + "", index);
                model.setValue(STANDARD, row.getLong("group"), index);
            }
        }

    }

    /**
     * Returns 0 when there is no parent view or its orgid field is empty; otherwise returns the id
     * of the selected organization.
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
