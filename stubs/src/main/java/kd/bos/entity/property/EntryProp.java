// Stands in for the host platform: an entry (or sub-entry) property whose rows have their own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {

    public EntryProp(String name) {
        super(name, "entry");
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new FieldProp("id", "long"));
    }
}
