// Stands in for the host platform: the properties of a type, by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends LinkedHashMap<String, IDataEntityProperty> {
}
