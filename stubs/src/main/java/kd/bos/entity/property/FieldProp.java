// Stands in for the host platform: a field property (text, int, long, decimal, bool, date, combo).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldProp implements IDataEntityProperty, Cloneable {
    protected String name;
    protected String type;
    protected String baseEntityId;
    protected boolean dbIgnore;
    protected DynamicObjectType itemType;

    public FieldProp(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public Object defaultValue() {
        switch (type) {
        case "int":
            return 0;
        case "long":
            return 0L;
        case "bool":
            return Boolean.FALSE;
        default:
            return null;
        }
    }

    public FieldProp copy() {
        try {
            FieldProp p = (FieldProp) super.clone();
            p.itemType = itemType == null ? null : itemType.copy();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
