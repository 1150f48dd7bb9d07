/*
 * Extends a list page so its rows can be narrowed by a serialized filter passed in the page's
 * custom parameters, and sorts them newest first by datetime. When the filter panel is set up, any
 * organization column is limited to organizations the user may use. Its default comes from the
 * "org" parameter, an org condition in the "filter" parameter, or a fallback chosen from the
 * options. The page cache links the two filter events: both record the chosen org under "org", and
 * once a search names an org.id value, the isClickOrg flag keeps later setups from resetting the
 * default.
 */
package kd.fi.fea.record;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.fea.util.FeaPermissionUtils;
import kd.fi.fea.util.FeaUtil;

public class FeaRecordFilterList extends AbstractListPlugin {
    /**
     * Page cache key set to "yes" after a search picks an org, so the default org is applied only
     * before the user's first choice.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";

    /**
     * Adds the caller's filter before setting the sort, so both apply to the same query and the
     * newest records come first.
     */
    public void setFilter(SetFilterEvent e) {
        appendFilter(e);
        e.setOrderBy("datetime desc");
    }

    /**
     * 拼接过滤条件，若appendedFilter参数存在，以此过滤条件过滤数据
     */
    protected void appendFilter(SetFilterEvent e) {
        // A missing or blank appendedFilter parameter adds no condition, leaving the event's
        // filter list as it was.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("appendedFilter") != null) {
            String filterStr = (String)customParams.get("appendedFilter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                e.getQFilters().add(filter);
            }
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        Object sFilter = paramMap.get("filter");
        QFilter filters = null;
        QFilter[] filterArray = null;
        if (sFilter != null) {

            // recombine splits the deserialized filter into separate conditions so the org
            // condition can be picked out below.
            filters = QFilter.fromSerializedString(sFilter + "");
            filterArray = filters.recombine();
        }
        for (FilterColumn listFilter : listFilterColumns) {

            // Each common filter column is cast to CommonFilterColumn to read its field and set
            // its options.
            CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
            // 获取过滤字段的字段名
            String field = commFilter.getFieldName();
            // Matches the organization column whether it filters by name, number or id.
            if ("org.name".equals(field) || "org.number".equals(field) || "org.id".equals(field)) {

                String defaultOrgid = "";
                String orgFilterObjId =  (String)paramMap.get("org");
                // 设置有权限的组织下拉内容
                String billFormID =((FilterContainer)args.getFilterContainerInitEvent().getSource()).getBillFormId();
                // Options come from the organizations enabled and permitted for the bill form that
                // owns the filter container.
                List<ComboItem> comboItems = FeaPermissionUtils.getAllEnablePermissionOrgsCombos(billFormID);
                commFilter.setComboItems(comboItems);

                // 设置过滤要着默认要显示的字段内容
                if (null != comboItems && comboItems.size() > 0) {
                    //如果传参以传参为准
                    if (orgFilterObjId != null) {
                        defaultOrgid = orgFilterObjId;
                    //没有传参取默认组织
                    } else {
                        defaultOrgid = FeaUtil.getDefaultOrgId(comboItems);
                    }

                    // Recorded on every setup that has options, before the isClickOrg check
                    // decides whether the default is applied.
                    getPageCache().put("org",defaultOrgid);
                    //组织的默认值只能设置一次
                    if(StringUtils.isEmpty(getPageCache().get(IS_CLICK_ORG))){
                        commFilter.setDefaultValue(defaultOrgid);
                        if(sFilter != null){
                            // Joins the values of every recombined condition on property org (any
                            // case) into one string. One condition with org = 100 gives "100".
                            // With no such condition the result is empty, and it still replaces
                            // the default set just above.
                            String transOrg= Stream.of(filterArray).filter((v)-> v.getProperty().equalsIgnoreCase("org")).
                                    map(v->v.getValue()).map(Object::toString).reduce("",String::concat);
                            commFilter.setDefaultValue(transOrg);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // Filter values arrive grouped by kind under the keys customfilter, schemefilter and
        // fastfilter.
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();

        //普通过滤条件的值
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");

        if (customlist != null) {
            if (customlist.size() != 0) {
                Map<String, List<Object>> customFilter;
                List<Object> listFieldName;
                List<Object> listValue;
                // Each custom filter entry holds parallel FieldName and Value lists, so the value
                // at index j belongs to the field at index j.
                for (int i = 0; i < customlist.size(); i++) {
                    customFilter = customlist.get(i);
                    listValue = customFilter.get("Value");

                    listFieldName = customFilter.get("FieldName");//FieldName key值

                    String key = "";
                    for (int j = 0; j < listFieldName.size(); j++) {
                        if (listFieldName.get(j).equals("org.id")) {
                            key = (String)listValue.get(j);
                            // Stores the searched org and sets isClickOrg, so the next
                            // filterContainerInit keeps the user's choice instead of resetting the
                            // default.
                            getPageCache().put("org",key);
                            getPageCache().put(IS_CLICK_ORG,"yes");
                        }
                    }
                }
            } else {
                return;
            }

        } else if (schemelist != null) {
            // Scheme and fast filter values are only checked for emptiness; the method changes no
            // state for them.
            if (schemelist.size() == 0) {
                return;
            }

        } else {
            if (fastlist != null) {
                if (fastlist.size() == 0) {
                    return;
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
    }

}
