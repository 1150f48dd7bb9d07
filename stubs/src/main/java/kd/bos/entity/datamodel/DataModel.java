// Stands in for the host platform: a page's data model; a changed value fires propertyChanged on the page's plugins.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;

public class DataModel implements IDataModel {
    private final Consumer<Consumer<IFormPlugin>> plugins;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;

    public DataModel(DynamicObject data, Consumer<Consumer<IFormPlugin>> plugins) {
        this.data = data;
        this.plugins = plugins;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject target = data;
        IDataEntityProperty prop = data.getDataEntityType().getProperty(key);
        if (rowIndex >= 0) {
            for (IDataEntityProperty p : data.getDataEntityType().getProperties().values()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                    target = getEntryEntity(p.getName()).get(rowIndex);
                    prop = ((EntryProp) p).getItemType().getProperty(key);
                }
            }
        }
        Object oldValue = target.get(key);
        Object oldKey = identity(oldValue);
        target.set(key, value);
        Object newValue = target.get(key);
        if (!String.valueOf(oldKey).equals(String.valueOf(identity(newValue)))) {
            dataChanged = true;
            PropertyChangedArgs args = new PropertyChangedArgs(this, prop,
                    new ChangeData[] { new ChangeData(Math.max(rowIndex, 0), oldValue, newValue) });
            plugins.accept(p -> p.propertyChanged(args));
        }
    }

    private static Object identity(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> ids.add(row.get("fbasedataid_id")));
            return ids;
        }
        return value;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntries is ignored here because this stub keeps entry rows inside the one entity,
     * while the platform uses the flag to have entry rows loaded too.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }
}
