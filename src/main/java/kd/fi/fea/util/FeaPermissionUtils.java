package kd.fi.fea.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fea.enums.PermissonType;

/**
 * Org permissions of the current user on fea forms.
 */
public class FeaPermissionUtils {

    /** Combo items (org name, org id) of the enabled orgs the user may view on the form. */
    public static List<ComboItem> getAllEnablePermissionOrgsCombos(String formId) {
        List<ComboItem> items = new ArrayList<>();
        List<Long> orgIds = getPermOrgIds(formId, PermissonType.VIEW);
        if (orgIds.isEmpty()) {
            return items;
        }
        // Permitted but disabled orgs are dropped. The items follow the query's order, not the
        // permission order.
        QFilter filter = new QFilter("id", "in", orgIds).and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id, name", filter.toArray());
        for (DynamicObject org : orgs) {
            // The value is the org id as a decimal string, which FeaUtil.getDefaultOrgId compares
            // with the login org.
            items.add(new ComboItem(new LocaleString(org.getString("name")), String.valueOf(org.getLong("id"))));
        }
        return items;
    }

    /** The ids of the orgs the current user holds permType for on the form, in the permission service's order. */
    public static List<Long> getPermOrgIds(String formId, PermissonType permType) {
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "10", "fea", formId,
                permType.getPermId(), true);
        // A null result or null list becomes an empty list, so callers only test isEmpty.
        // Otherwise the service's own list is returned.
        List<Long> orgIds = permOrgs == null ? null : permOrgs.getHasPermOrgs();
        return orgIds == null ? new ArrayList<>() : orgIds;
    }
}
