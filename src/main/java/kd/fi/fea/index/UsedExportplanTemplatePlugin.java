/*
 * Shows the most-used export plans of the organization chosen on the parent home form. After data
 * binding, the embedded list is restricted to at most four enabled plans visible to that
 * organization, ranked by their number of export log records. The list shows four rows per page,
 * and it is forced empty when no organization is set. A hyperlink opens the selected plan in a new
 * tab, and refresh opens the full plan list with status C. Export opens a modal export form for
 * the selected plan. Delete asks for confirmation and then runs the delete operation in
 * confirmCallBack, refreshing the list on success.
 */
package kd.fi.fea.index;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fea.export.ExportPlanPlugin;

public class UsedExportplanTemplatePlugin extends AbstractFormPlugin {
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList control = getControl(BILLLISTAP);
        control.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                // The organization is read at click time, so it follows the home form's current
                // choice.
                long orgId = getOrgId();

                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("fea_plan");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setUseOrgId(orgId);
                // The organization is passed both as the use organization and as the custom
                // parameter "useorgId".
                parameter.getCustomParams().put("useorgId", String.valueOf(orgId));
                // The first selected row's primary key decides which plan is opened.
                Object planId = ((BillList)getControl(BILLLISTAP)).getSelectedRows().get(0).getPrimaryKeyValue();
                parameter.setPkId(planId);
                getView().showForm(parameter);
            }
        });
        Button refresh = getControl("bar_refresh");
        refresh.addClickListener(new ClickListener (){
            @Override
            public void click(EventObject evt) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("fea_plan");
                // The full list carries the status filter and the organization as the custom
                // parameter "org".
                parameter.getListFilterParameter().setFilter(new QFilter("status", "=", "C"));
                parameter.getCustomParams().put("org", String.valueOf(getOrgId()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
            }
        });

        Button export = getControl("bar_export");
        export.addClickListener(new ClickListener (){
            @Override
            public void click(EventObject evt) {
                // Without a selected row, a tip is shown and no form opens.
                if (!isRowSelected()) {
                    return;
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("fea_exportplan");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The caller marker under ExportPlanPlugin.FROMVIEW, the organization and the
                // selected plan id are all passed as custom parameters.
                parameter.setCustomParam(ExportPlanPlugin.FROMVIEW, ExportPlanPlugin.USEDEXPORTPLANTEMPLATEVIEW);
                parameter.setCustomParam("org", Long.toString(getOrgId()));
                parameter.setCustomParam("plan", ((BillList)getControl(BILLLISTAP)).getSelectedRows().get(0).getPrimaryKeyValue());
                getView().showForm(parameter);
            }
        });

        Button delete = getControl("bar_delete");
        delete.addClickListener(new ClickListener (){
            @Override
            public void click(EventObject evt) {
                if (isRowSelected()) {
                    // Nothing is deleted here; the work happens in confirmCallBack under the id
                    // delete_confirm.
                    showConfirmTemp();
                }
            }
        });
    }

    /**
     * Counts export log records per plan across the whole log, inner-joins them with the enabled
     * plans visible to the organization, sorts by count descending and keeps the first four ids.
     * For example, P1 with 7 logs, P2 with 3 and P3 with none give [P1, P2], because P3 drops out
     * of the inner join. The result is empty when no visible plan has logs.
     */
    private List<Long> getIds() {
        List<Long> ids = new ArrayList<>(0);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        try (DataSet exportlogDataSet = QueryServiceHelper.queryDataSet("UsedExportplanIndex", "fea_exportlog", "plan", null, null);
             DataSet planDataSet = QueryServiceHelper.queryDataSet("UsedExportplanIndex", "fea_plan", "id",
                new QFilter[] {enableQFilter,
                        BaseDataServiceHelper.getBaseDataFilter("fea_plan",getOrgId())}, null)) {
            // The group count column is named "count" so that the join and the sort can refer to
            // it.
            DataSet exportlogGBDataSet = exportlogDataSet.groupBy(new String[] {"plan"}).count("count").finish();
            // The join keeps id from the plan side and plan and count from the log side, then
            // orders the result by count.
            DataSet dataSet = planDataSet.copy().join(exportlogGBDataSet, JoinType.INNER)
                    .on("id", "plan")
                    .select(new String[] {"id"}, new String[] {"plan", "count"}).finish()
                    .orderBy(new String[] {"count desc"});
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
                // The loop stops at four, matching the page size set in afterBindData.
                if (ids.size() == 4){
                    break;
                }
            }
        }
        return ids;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billListAp = this.getView().getControl(BILLLISTAP);
        billListAp.getFilterParameter().getQFilters();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        long orgId = getOrgId();
        List<Long> ids = null;
        if (orgId == 0) {
            ((BillList)this.getView().getControl(BILLLISTAP)).setFilter(QFilter.of("1 != 1"));
            getView().updateView(BILLLISTAP);
            return;
        } else {
            ids = getIds();
        }

        // When no plan has logs, no id filter is set and the list shows whatever its own settings
        // allow.
        if (null != ids && ids.size() > 0) {
            ((BillList)this.getView().getControl(BILLLISTAP)).setFilter(new QFilter("id", "in", ids));
        }

        ((BillList)this.getView().getControl(BILLLISTAP)).setPageRows(4);
        getView().updateView(BILLLISTAP);
    }

    /**
     * Returns 0 when there is no parent view or its orgid field is empty; otherwise returns the
     * selected organization's id.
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

    private boolean isRowSelected() {
        // Shows a tip and returns false when nothing is selected in the list.
        if (((BillList) getControl(BILLLISTAP)).getSelectedRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行。", "UsedExportplanTemplatePlugin_1", "fi-fea-formplugin"));
            return false;
        }
        return true;
    }

    private void showConfirmTemp(){
        this.getView().showConfirm(ResManager.loadKDString("确定需要执行删除操作吗？", "UsedExportplanTemplatePlugin_0", "fi-fea-formplugin",
                        new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                new ConfirmCallBackListener("delete_confirm", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "delete_confirm":
                // Only a Yes result proceeds; any other answer leaves the list untouched.
                if (!"Yes".equals(e.getResultValue())) {
                    break;
                }
                OperateOption operate = OperateOption.create();
                // The current organization id is passed to the operation as the string option
                // variable createOrg.
                operate.setVariableValue("createOrg", getOrgId() + "");

                // Only the first selected row is deleted, even when several rows are selected.
                OperationResult executeOperate = OperationServiceHelper.executeOperate("delete",
                        "fea_plan",
                        new Object[]{((BillList)this.getView().getControl(BILLLISTAP))
                                .getSelectedRows().get(0).getPrimaryKeyValue()},
                        operate);
                if (!executeOperate.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfo = executeOperate.getAllErrorOrValidateInfo();
                    // All error and validation messages are joined with ";", so messages "a" and
                    // "b" become "a;b". When that gives nothing, the operation's general message
                    // is shown instead.
                    String errMsg = allErrorOrValidateInfo.stream().map(v -> v.getMessage())
                            .collect(Collectors.joining(";"));
                    if (StringUtils.isEmpty(errMsg)) {
                        errMsg = executeOperate.getMessage();
                    }
                    this.getView().showErrMessage("", errMsg);
                } else {
                    // On success the list is refreshed so the deleted plan disappears.
                    getView().updateView(BILLLISTAP);
                }
                break;
            default :
                break;
        }
    }
}
