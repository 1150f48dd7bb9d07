// Stands in for the host platform: an embedded list of an entity's rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final FilterParameter filterParameter = new FilterParameter();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int pageRows;

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilter(QFilter filter) {
        filterParameter.setFilter(filter);
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The rows the list shows: its entity filtered, ordered and cut to one page. */
    public List<DynamicObject> getRows() {
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        if (filterParameter.getFilter() != null) {
            filters.add(filterParameter.getFilter());
        }
        return DataStore.list(arg, filters, filterParameter.getOrderBy(), pageRows);
    }
}
