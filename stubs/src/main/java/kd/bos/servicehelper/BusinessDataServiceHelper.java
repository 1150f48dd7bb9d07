// Stands in for the host platform: loading and creating business objects from the store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.find(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        DataStore.find(entity, filters).forEach(o -> result.put(o.getPkValue(), o));
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = DataStore.load(entity, pk);
            if (o != null) {
                result.put(o.getPkValue(), o);
            }
        }
        return result;
    }

    /**
     * Here and in the cache loaders above, selectFields is ignored, so each object carries every
     * property. The platform loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return DataStore.newObject(entity);
    }
}
