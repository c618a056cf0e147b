// Stand-in of the platform (see README): a property, by name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }
}
