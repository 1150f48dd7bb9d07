// Stands in for the host platform: the live rows of an entry or multi-select field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection c = new DynamicObjectCollection(itemType);
        forEach(row -> c.add(row.copy()));
        return c;
    }

    void changeType(DynamicObjectType newItemType) {
        itemType = newItemType;
        forEach(row -> row.changeType(newItemType));
    }
}
