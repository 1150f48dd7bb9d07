// Stands in for the host platform: an entity's or form's runtime metadata (fields, plugins, controls).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType implements Cloneable {
    private List<String> plugins = new ArrayList<>();
    private List<String> listPlugins = new ArrayList<>();
    private Map<String, String[]> controls = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Non-field controls: key to {control class, argument}. */
    public Map<String, String[]> getControls() {
        return controls;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType t = (MainEntityType) super.clone();
        t.properties = new kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyCollection();
        t.copyPropertiesFrom(this);
        return t;
    }
}
