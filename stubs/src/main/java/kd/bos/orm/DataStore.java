// Stands in for the host platform: the database, one in-memory table per entity, with query evaluation.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(100000);

    private DataStore() {
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static long newId() {
        return SEQ.incrementAndGet();
    }

    public static DynamicObject load(String entity, Object pk) {
        DynamicObject o = table(entity).get(DynamicObject.toPk(pk));
        return o == null ? null : o.copy();
    }

    /** Gives pks to the object and its rows, a createtime where the entity has one, and stores a copy. */
    public static void save(DynamicObject obj) {
        assignIds(obj);
        DynamicObjectType type = obj.getDataEntityType();
        if (type.getProperty("createtime") != null && obj.get("createtime") == null) {
            obj.set("createtime", new Date());
        }
        table(type.getName()).put(obj.getPkValue(), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.isEmptyPk(obj.getPkValue())) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties().values()) {
            if (p instanceof EntryProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(DataStore::assignIds);
            }
        }
    }

    public static boolean delete(String entity, Object pk) {
        return table(entity).remove(DynamicObject.toPk(pk)) != null;
    }

    public static void clear() {
        tables = new HashMap<>();
    }

    public static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = new HashMap<>();
        snapshot.forEach((k, v) -> tables.put(k, new LinkedHashMap<>(v)));
    }

    /** The objects that have a row context (an entry row, when the paths name an entry) meeting all filters. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        matches(entity, filters, null).forEach((o, readers) -> result.add(o.copy()));
        return result;
    }

    /** One flat row per matching object or entry row; "path alias" names a column, a reference gives its pk. */
    public static List<Map<String, Object>> select(String entity, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] fields = selectFields.split(",");
        matches(entity, filters, fields).forEach((o, readers) -> readers.forEach(reader -> {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String f : fields) {
                String[] w = f.trim().split("\\s+");
                Object v = reader.apply(w[0]);
                row.put(w[w.length - 1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(row);
        }));
        return rows;
    }

    /** Each object with its row contexts that meet all filters (objects without one are left out). */
    private static Map<DynamicObject, List<Function<String, Object>>> matches(String entity, QFilter[] filters,
            String[] fields) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.addAll(Arrays.asList(f.recombine()));
                }
            }
        }
        List<String> paths = new ArrayList<>();
        all.forEach(f -> paths.add(f.getProperty()));
        if (fields != null) {
            for (String f : fields) {
                paths.add(f.trim().split("\\s+")[0]);
            }
        }
        String entry = null;
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (EntityMetadataCache.getDataEntityType(entity).getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        String prefix = entry + ".";
        Map<DynamicObject, List<Function<String, Object>>> result = new LinkedHashMap<>();
        for (DynamicObject o : table(entity).values()) {
            List<Function<String, Object>> readers = new ArrayList<>();
            if (entry == null) {
                readers.add(o::get);
            } else {
                for (DynamicObject row : o.getDynamicObjectCollection(entry)) {
                    readers.add(p -> p.startsWith(prefix) ? row.get(p.substring(prefix.length())) : o.get(p));
                }
            }
            readers.removeIf(reader -> !all.stream().allMatch(f -> f.test(reader)));
            if (!readers.isEmpty()) {
                result.put(o, readers);
            }
        }
        return result;
    }

    /** Sorts by "field [asc|desc], ...". */
    public static <T> List<T> order(List<T> rows, String orderBy, Function<T, Function<String, Object>> reader) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<T> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                Comparator<T> c = (a, b) -> QFilter.compare(reader.apply(a).apply(w[0]), reader.apply(b).apply(w[0]));
                c = w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            rows.sort(cmp);
        }
        return rows;
    }

    /** The entity's rows meeting the filters, ordered, at most limit of them (0: all). */
    public static List<DynamicObject> list(String entity, List<QFilter> filters, String orderBy, int limit) {
        List<DynamicObject> rows = order(find(entity, filters.toArray(new QFilter[0])), orderBy, o -> o::get);
        return limit > 0 && rows.size() > limit ? new ArrayList<>(rows.subList(0, limit)) : rows;
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObjectCollection toCollection(List<Map<String, Object>> rows) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject(new DynamicObjectType("row"));
            row.forEach(o::set);
            result.add(o);
        }
        return result;
    }
}
