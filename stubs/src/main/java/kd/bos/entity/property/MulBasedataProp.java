// Stands in for the host platform: a multi-select reference property; rows hold fbasedataid(_id).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata");
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new FieldProp("id", "long"));
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        itemType.addProperty(new FieldProp("fbasedataid_id", "long"));
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
