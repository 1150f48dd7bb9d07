// Stands in for the host platform: a page built from form metadata, with its plugins, and a record of what it was asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Host;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Unlike the platform, which passes messages, confirm boxes, downloads and control calls on to the
 * browser page, this stub only records them in its public fields for the calling code to read. A
 * shown form whose metadata is registered is opened here at once as a child view, with its
 * plugins' opening events run.
 */
public class FormView implements IListView, IClientViewProxy {
    private static int pageSeq;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final MainEntityType meta;
    private final boolean list;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<IFormPlugin>> listeners = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private DataModel model;
    private SetFilterEvent listFilter;
    private boolean closed;
    public final List<FormView> children = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> downloads = new ArrayList<>();
    public final List<String> notifications = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    public final List<String> clientCalls = new ArrayList<>();
    public final Map<String, EntryState> entryStates = new HashMap<>();
    public ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    public ConfirmCallBackListener confirm;
    public String loading;

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.list = parameter instanceof ListShowParameter;
        this.meta = EntityMetadataCache.getDataEntityType(formIdOf(parameter));
        parameter.setPageId("page" + (++pageSeq));
        for (String cls : list ? meta.getListPlugins() : meta.getPlugins()) {
            IFormPlugin plugin = Host.newInstance(cls);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    static String formIdOf(FormShowParameter p) {
        return p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
    }

    /** Runs the opening events: initialize, registerListener, then new data or the loaded bill, and binding. */
    public FormView open() {
        EventObject e = new EventObject(this);
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? new DynamicObject(meta) : DataStore.load(meta.getName(), pk);
        model = new DataModel(data, this::each);
        each(IFormPlugin::initialize);
        each(p -> p.registerListener(e));
        request();
        if (list) {
            listFilter = new SetFilterEvent(this, new ArrayList<>());
            eachList(p -> p.setFilter(listFilter));
            return this;
        }
        if (pk == null) {
            each(p -> p.afterCreateNewData(e));
        }
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
        return this;
    }

    /** Before each user action: the plugins may replace the page's entity type, and the data takes it. */
    public void request() {
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(meta);
        each(p -> p.getEntityType(args));
        model.getDataEntity().changeType(args.getNewEntityType());
    }

    public void each(Consumer<IFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public void eachList(Consumer<AbstractListPlugin> event) {
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    public void listen(String event, IFormPlugin plugin) {
        listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(plugin);
    }

    public List<IFormPlugin> listeners(String event) {
        return listeners.getOrDefault(event, new ArrayList<>());
    }

    public FieldProp getProperty(String key) {
        return (FieldProp) model.getDataEntity().getDataEntityType().getProperty(key);
    }

    /** The rows a list page shows. */
    public List<DynamicObject> getListRows() {
        List<QFilter> filters = new ArrayList<>(listFilter.getQFilters());
        filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        QFilter filter = ((ListShowParameter) parameter).getListFilterParameter().getFilter();
        if (filter != null) {
            filters.add(filter);
        }
        return DataStore.list(meta.getName(), filters, listFilter.getOrderBy(), 0);
    }

    public FormView child(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (formId.equals(formIdOf(children.get(i).parameter))) {
                return children.get(i);
            }
        }
        return null;
    }

    public void close() {
        // Only sets a flag, after which getParentView of any child view returns null; the platform
        // also closes the page in the client.
        closed = true;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String[] declared = meta.getControls().get(key);
        FieldProp prop = getProperty(key);
        Control c = declared != null ? (Control) Host.newInstance(declared[0])
                : prop instanceof MulBasedataProp ? new MulBasedataEdit()
                : prop instanceof BasedataProp ? new BasedataEdit()
                : prop instanceof EntryProp ? new EntryGrid()
                : prop != null && "combo".equals(prop.getType()) ? new ComboEdit() : new Control();
        c.init(key, this, declared != null ? declared[1] : null);
        return c;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        return (T) this;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent == null || parent.closed ? null : parent;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String getEntityId() {
        return meta.getName();
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        if (EntityMetadataCache.getDataEntityType(formIdOf(p)) == null) {
            p.setPageId("page" + (++pageSeq));
            return;
        }
        FormView child = new FormView(p, this);
        children.add(child);
        child.open();
    }

    @Override
    public void showLoading(LocaleString text) {
        loading = text.getLocaleValue();
    }

    @Override
    public void hideLoading() {
        loading = null;
    }

    @Override
    public void showErrorNotification(String text) {
        notifications.add("error:" + text);
    }

    @Override
    public void showSuccessNotification(String text, int millis) {
        // The duration is ignored here, while the platform keeps the notification on screen for
        // that long.
        notifications.add("success:" + text);
    }

    @Override
    public void showTipNotification(String text) {
        notifications.add("tip:" + text);
    }

    @Override
    public void showMessage(String text) {
        notifications.add("message:" + text);
    }

    @Override
    public void showErrMessage(String detail, String text) {
        notifications.add("error:" + text);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        notifications.add("confirm:" + text);
        confirm = listener;
    }

    @Override
    public void download(String url) {
        // Only records the address, while the platform makes the browser fetch it.
        downloads.add(url);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlMetadata.put(key, config);
    }

    @Override
    public void updateView(String key) {
        clientCalls.add("updateView:" + key);
    }

    @Override
    public void sendFormAction(IFormView other) {
        clientCalls.add("sendFormAction:" + other.getEntityId());
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public EntryState getEntryState(String entryKey) {
        return entryStates.getOrDefault(entryKey, new EntryState(new int[0]));
    }

    @Override
    public void invokeControlMethod(String controlKey, String methodName, Object... args) {
        clientCalls.add(controlKey + "." + methodName);
    }
}
