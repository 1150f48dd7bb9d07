// Stands in for the host platform: the user's side of the runtime: open pages, act on them, run jobs.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.EntryState;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.Job;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Host {

    private Host() {
    }

    /** Stores a new object of the entity from key/value pairs; an Object[][] value gives entry rows. */
    public static Long put(String entity, Object... keyValues) {
        DynamicObject o = DataStore.newObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            if (keyValues[i + 1] instanceof Object[][]) {
                for (Object[] row : (Object[][]) keyValues[i + 1]) {
                    DynamicObject r = o.getDynamicObjectCollection(key).addNew();
                    for (int j = 0; j < row.length; j += 2) {
                        r.set((String) row[j], row[j + 1]);
                    }
                }
            } else {
                o.set(key, keyValues[i + 1]);
            }
        }
        DataStore.save(o);
        return (Long) o.getPkValue();
    }

    public static FormShowParameter form(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }

    public static BaseShowParameter bill(String formId, Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return p;
    }

    public static ListShowParameter list(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return p;
    }

    /** Opens a page, as a child of the parent view when one is given. */
    public static FormView open(FormShowParameter p, FormView parent) {
        if (parent == null) {
            return new FormView(p, null).open();
        }
        parent.showForm(p);
        return parent.children.get(parent.children.size() - 1);
    }

    public static void setValue(FormView view, String key, Object value) {
        view.request();
        view.getModel().setValue(key, value);
    }

    public static void click(FormView view, String key) {
        view.request();
        Control control = view.getControl(key);
        EventObject e = new EventObject(control);
        control.getClickListeners().forEach(l -> l.click(e));
        view.listeners("click:" + key).forEach(p -> p.click(e));
    }

    /** A toolbar item click: list plugins always get it, form plugins when they listen to that toolbar. */
    public static void clickItem(FormView view, String toolbarKey, String itemKey) {
        view.request();
        ItemClickEvent e = new ItemClickEvent(view.getControl(toolbarKey), itemKey);
        view.eachList(p -> p.itemClick(e));
        view.listeners("item:" + toolbarKey).forEach(p -> p.itemClick(e));
    }

    /** Runs an operation; null when a plugin cancels it. */
    public static OperationResult operate(FormView view, String opKey) {
        view.request();
        FormOperate operate = "save".equals(opKey) ? new Save(opKey) : new FormOperate(opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        DynamicObject data = view.getModel().getDataEntity();
        OperationResult result;
        if ("save".equals(opKey) || "delete".equals(opKey)) {
            Object item = "save".equals(opKey) ? data : data.getPkValue();
            result = OperationServiceHelper.executeOperate(opKey, view.getEntityId(), new Object[] { item }, null);
        } else {
            result = new OperationResult();
            result.setSuccess(true);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, result);
        view.each(p -> p.afterDoOperation(after));
        return result;
    }

    /** One client poll of a progress bar; false when the bar is not started. */
    public static boolean tick(FormView view, String barKey) {
        ProgressBar bar = view.getControl(barKey);
        if (!bar.isStarted()) {
            return false;
        }
        view.request();
        ProgressEvent e = new ProgressEvent(bar);
        new ArrayList<>(bar.getProgressListeners()).forEach(l -> l.onProgress(e));
        return true;
    }

    /** Opens a reference field's selection list; gives the pks it offers. */
    public static List<Object> openF7(FormView view, String key) {
        view.request();
        BasedataEdit edit = view.getControl(key);
        FieldProp prop = view.getProperty(key);
        ListShowParameter p = list(prop.getBaseEntityId());
        p.getListFilterParameter().getQFilters().addAll(edit.getQFilters());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(e));
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        List<Object> pks = new ArrayList<>();
        DataStore.list(p.getBillFormId(), filters, null, 0).forEach(o -> pks.add(o.getPkValue()));
        return pks;
    }

    /** Selects rows of an embedded list (controlKey) or of the list page itself (controlKey null). */
    public static void selectRows(FormView view, String controlKey, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        if (controlKey == null) {
            view.selectedRows = rows;
        } else {
            ((BillList) view.getControl(controlKey)).setSelectedRows(rows);
        }
    }

    public static void selectEntryRows(FormView view, String entryKey, int... rows) {
        view.entryStates.put(entryKey, new EntryState(rows));
        ((EntryGrid) view.getControl(entryKey)).setSelectRows(rows);
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    public static void clickRow(FormView view, String cardEntryKey, int row) {
        view.request();
        CardEntry entry = view.getControl(cardEntryKey);
        entry.getRowClickListeners().forEach(l -> l.entryRowClick(new RowClickEvent(entry, row)));
    }

    public static void clickHyperLink(FormView view, String billListKey) {
        view.request();
        BillList list = view.getControl(billListKey);
        list.getHyperClickListeners().forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(list)));
    }

    /** Answers the open confirm box. */
    public static void confirm(FormView view, boolean yes) {
        ConfirmCallBackListener listener = view.confirm;
        view.confirm = null;
        view.request();
        listener.getPlugin().confirmCallBack(
                new MessageBoxClosedEvent(view, listener.getCallBackId(), yes ? "Yes" : "Cancel"));
    }

    /** Closes a page; its close callback gets the return data. */
    public static void close(FormView view, Object returnData) {
        view.close();
        if (view.getFormShowParameter().getCloseCallBack() != null) {
            String actionId = view.getFormShowParameter().getCloseCallBack().getActionId();
            view.getFormShowParameter().getCloseCallBack().getPlugin()
                    .closedCallBack(new ClosedCallBackEvent(view, actionId, returnData));
        }
    }

    /** Builds a list's filter panel: one common filter column per field (references by ".id"). */
    public static List<FilterColumn> initFilter(FormView listView) {
        FilterContainer container = new FilterContainer();
        container.init("filtercontainerap", listView, listView.getEntityId());
        List<FilterColumn> columns = new ArrayList<>();
        listView.getModel().getDataEntity().getDataEntityType().getProperties().values().forEach(p -> {
            if (!"id".equals(p.getName()) && !(p instanceof EntryProp)) {
                columns.add(new CommonFilterColumn(p instanceof BasedataProp ? p.getName() + ".id" : p.getName()));
            }
        });
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(container, columns));
        listView.eachList(p -> p.filterContainerInit(args));
        return columns;
    }

    public static void search(FormView listView, Map<String, List<Map<String, List<Object>>>> filterValues) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(
                new SearchClickEvent(listView, filterValues));
        listView.eachList(p -> p.filterContainerSearchClick(args));
    }

    /** Runs the dispatched jobs that have not run yet. */
    public static List<Job> runJobs() {
        List<Job> jobs = JobForm.pending();
        jobs.forEach(Job::run);
        return jobs;
    }

    public static List<Job> pendingJobs() {
        return JobForm.pending();
    }

    /** A click on the job in the background task list. */
    public static ClickEventArgs clickTask(Job job, FormView mainView) {
        AbstractTaskClick click = newInstance(job.getInfo().getClickClassName());
        click.setContext(job, mainView);
        ClickEventArgs args = new ClickEventArgs();
        click.click(args);
        return args;
    }

    /** Creates a class the host loads by name: plugins, controls, task clicks, queue consumers. */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
