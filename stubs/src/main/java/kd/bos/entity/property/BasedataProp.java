// Stands in for the host platform: a reference (basedata) property holding the referenced pk.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends FieldProp {
    private DynamicObjectType complexType;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
        this.refIdPropName = name + "_id";
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }
}
