package kd.fi.fea.accsys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fea.enums.PermissonType;
import kd.fi.fea.util.FeaPermissionUtils;

/**
 * Reads the accounting system: account books (gl_accountbook) of the orgs the user may work on.
 */
public class AccSysUtil {

    private static final String ACCOUNT_BOOK = "gl_accountbook";
    private static final String BOOK_TYPE = "bd_accountbookstype";

    /**
     * The orgs the current user holds permType for on the form that have an enabled account book.
     * Without isSupVir only books of business units count. Keeps the permission service's order.
     */
    public static List<Long> getAcctOrgPkList(String entityId, boolean isSupVir, PermissonType permType) {
        List<Long> permOrgIds = FeaPermissionUtils.getPermOrgIds(entityId, permType);
        // An empty permission list returns at once, so no "in" filter is built on an empty list.
        if (permOrgIds.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("org", "in", permOrgIds).and(enableFilter());
        if (!isSupVir) {
            filter = filter.and(new QFilter("isbizunit", "=", Boolean.TRUE));
        }
        Set<Long> bookOrgs = queryBookOrgs(filter);
        // The LinkedHashSet drops repeated org ids and keeps each id's first position.
        Set<Long> result = new LinkedHashSet<>();
        // The result follows permOrgIds, not the book query. With grants (South, West, North,
        // East), West's book disabled and East not a business unit, the result is (South, North),
        // or (South, North, East) with isSupVir.
        for (Long orgId : permOrgIds) {
            if (orgId != null && bookOrgs.contains(orgId)) {
                result.add(orgId);
            }
        }
        return new ArrayList<>(result);
    }

    /** The distinct book types of the org's enabled account books, in book order. */
    public static List<Long> getAllBookTypeByOrg(Long orgId) {
        if (orgId == null) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("org", "=", orgId).and(enableFilter());
        DynamicObjectCollection books = QueryServiceHelper.query(ACCOUNT_BOOK, "bookstype", filter.toArray());
        Set<Long> bookTypes = new LinkedHashSet<>();
        for (DynamicObject book : books) {
            long bookType = book.getLong("bookstype");
            // A book without a type reads as 0 and is skipped.
            if (bookType != 0L) {
                bookTypes.add(bookType);
            }
        }
        return new ArrayList<>(bookTypes);
    }

    /**
     * The book types the user's data rule on bd_accountbookstype lets through, or null when the
     * user has no such rule (no restriction). The org list is not needed by the rule itself.
     */
    public static List<Long> getBookTypeDataPermission(List<Long> orgIds) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter rule = PermissionServiceHelper.getDataPermission(userId, BOOK_TYPE);
        // Null means no rule. A rule that matches no book type gives an empty list, so callers
        // must tell null from empty.
        if (rule == null) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(BOOK_TYPE, "id", rule.toArray());
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return new ArrayList<>(ids);
    }

    /** One entry per enabled account book of those orgs that has the given book type. */
    public static List<AccountBookInfo> getBookFromAccSys(Collection<Long> orgIds, Long bookTypeId) {
        List<AccountBookInfo> books = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty() || bookTypeId == null) {
            return books;
        }
        QFilter filter = new QFilter("org", "in", new ArrayList<>(orgIds))
                .and(new QFilter("bookstype", "=", bookTypeId)).and(enableFilter());
        DynamicObjectCollection rows = QueryServiceHelper.query(ACCOUNT_BOOK,
                "accounttable, periodtype, startperiod, curperiod", filter.toArray());
        for (DynamicObject row : rows) {
            // A missing current period reads as 0 and is turned into null. The other ids stay 0
            // when unset.
            long curPeriod = row.getLong("curperiod");
            books.add(new AccountBookInfo(row.getLong("accounttable"), row.getLong("periodtype"),
                    row.getLong("startperiod"), curPeriod == 0L ? null : curPeriod));
        }
        return books;
    }

    /**
     * The login org when it is among the given orgs and has an enabled account book, else the
     * first of them that has one, else null.
     */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        // Only orgs from orgIds can be in bookOrgs, so the login org wins only when it is listed.
        Set<Long> bookOrgs = queryBookOrgs(new QFilter("org", "in", orgIds).and(enableFilter()));
        Long loginOrg = RequestContext.get().getOrgId();
        if (bookOrgs.contains(loginOrg)) {
            return loginOrg;
        }
        // For example, with login at Bare (no book) and orgs (West, Bare, South, North), the
        // result is South.
        for (Long orgId : orgIds) {
            if (orgId != null && bookOrgs.contains(orgId)) {
                return orgId;
            }
        }
        return null;
    }

    private static QFilter enableFilter() {
        return new QFilter("enable", "=", "1");
    }

    private static Set<Long> queryBookOrgs(QFilter filter) {
        DynamicObjectCollection books = QueryServiceHelper.query(ACCOUNT_BOOK, "org", filter.toArray());
        // The set keeps no order, and callers only test membership.
        Set<Long> orgs = new HashSet<>(books.size());
        for (DynamicObject book : books) {
            orgs.add(book.getLong("org"));
        }
        return orgs;
    }
}
