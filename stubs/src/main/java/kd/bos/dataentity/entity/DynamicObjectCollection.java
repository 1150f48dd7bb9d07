// Stands in for the host platform: the live rows of an entry or multi-select field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;
    private transient DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    DynamicObjectCollection copy(DynamicObject newParent) {
        DynamicObjectCollection c = new DynamicObjectCollection(itemType, newParent);
        forEach(row -> c.add(row.copy()));
        return c;
    }

    void changeType(DynamicObjectType newItemType) {
        itemType = newItemType;
        forEach(row -> row.changeType(newItemType));
    }
}
