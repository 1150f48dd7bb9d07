// Stands in for the host platform: org permissions and data rules that the host grants to users.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static final Map<Long, List<Long>> GRANTS = new HashMap<>();
    private static final Map<String, QFilter> RULES = new HashMap<>();

    /** Host side: the orgs the user may use; null grants all orgs. */
    public static void grantOrgs(long userId, Long... orgIds) {
        GRANTS.put(userId, orgIds == null ? null : new ArrayList<>(Arrays.asList(orgIds)));
    }

    /** Host side: the user's data rule on an entity, or null for none. */
    public static void setDataRule(long userId, String entity, QFilter rule) {
        RULES.put(userId + "/" + entity, rule);
    }

    public static QFilter getDataPermission(long userId, String entity) {
        return RULES.get(userId + "/" + entity);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appNumber, String entityId,
            String permItemId, boolean includeSub) {
        // orgViewType and includeSub are ignored; the platform resolves orgs by view type and
        // subordinates.
        return getAllPermOrgs(userId, appNumber, entityId, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityId, String permItemId) {
        if (!GRANTS.containsKey(userId)) {
            return new HasPermOrgResult(new ArrayList<>(), false);
        }
        List<Long> orgs = GRANTS.get(userId);
        if (orgs != null) {
            return new HasPermOrgResult(new ArrayList<>(orgs), false);
        }
        List<Long> all = new ArrayList<>();
        DataStore.find("bos_org", null).forEach(o -> all.add((Long) o.getPkValue()));
        return new HasPermOrgResult(all, true);
    }

    public static void clear() {
        GRANTS.clear();
        RULES.clear();
    }
}
