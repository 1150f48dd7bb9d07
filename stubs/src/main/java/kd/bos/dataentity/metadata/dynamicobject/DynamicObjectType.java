// Stands in for the host platform: the runtime type of a data entity or entry row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {
    protected String name;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(FieldProp prop) {
        properties.put(prop.getName(), prop);
    }

    protected void copyPropertiesFrom(DynamicObjectType other) {
        for (Map.Entry<String, IDataEntityProperty> e : other.properties.entrySet()) {
            properties.put(e.getKey(), ((FieldProp) e.getValue()).copy());
        }
    }

    public DynamicObjectType copy() {
        DynamicObjectType t = new DynamicObjectType(name);
        t.copyPropertiesFrom(this);
        return t;
    }
}
