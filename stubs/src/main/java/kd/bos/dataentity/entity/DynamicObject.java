// Stands in for the host platform: a data entity: values by key, references read through the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p == null) {
            if (values.containsKey(key)) {
                return values.get(key);
            }
            if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
                Object id = values.get(key);
                return id == null ? Long.valueOf(0L) : id;
            }
            int dot = key.indexOf('.');
            if (dot > 0) {
                Object ref = get(key.substring(0, dot));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
            }
            return null;
        }
        FieldProp prop = (FieldProp) p;
        if (prop.getItemType() != null) {
            return values.computeIfAbsent(key, k -> new DynamicObjectCollection(prop.getItemType()));
        }
        if (prop instanceof BasedataProp) {
            Object id = values.get(((BasedataProp) prop).getRefIdPropName());
            return isEmptyPk(id) ? null : DataStore.load(prop.getBaseEntityId(), id);
        }
        Object v = values.get(key);
        return v == null ? prop.defaultValue() : v;
    }

    public void set(String key, Object value) {
        IDataEntityProperty p = type.getProperty(key);
        if (p instanceof BasedataProp) {
            values.put(((BasedataProp) p).getRefIdPropName(), toPk(value));
        } else if (p instanceof MulBasedataProp) {
            List<Object> ids = new ArrayList<>();
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> ids.add(row.get("fbasedataid_id")));
            } else if (value instanceof Object[]) {
                for (Object o : (Object[]) value) {
                    ids.add(o);
                }
            } else if (value instanceof Collection) {
                ids.addAll((Collection<?>) value);
            } else if (value != null) {
                ids.add(value);
            }
            DynamicObjectCollection rows = getDynamicObjectCollection(key);
            rows.clear();
            for (Object id : ids) {
                rows.addNew().set("fbasedataid_id", toPk(id));
            }
        } else if (p == null && key.endsWith("_id")
                && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            values.put(key, toPk(value));
        } else {
            values.put(key, value);
        }
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        IDataEntityProperty p = type.getProperty(key);
        Object v = p instanceof BasedataProp ? values.get(((BasedataProp) p).getRefIdPropName()) : get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        values.forEach((k, v) -> c.values.put(k,
                v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).copy() : v));
        return c;
    }

    /** Gives this object (and its rows) another type, as when a plugin replaces the page's entity type. */
    public void changeType(DynamicObjectType newType) {
        type = newType;
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).changeType(((FieldProp) newType.getProperty(k)).getItemType());
            }
        });
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty();
    }

    /** A pk as the store keeps it: objects give their pk, numbers and numeric text become Long. */
    public static Object toPk(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            return Long.valueOf((String) value);
        }
        return value;
    }
}
