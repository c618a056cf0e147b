// Stand-in of the platform (see README): the type of a record or entry row, a name and the property names it has been given.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashSet;
import java.util.Set;

public class DynamicObjectType {

    private final String name;
    private final Set<String> properties = new LinkedHashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.contains(name) ? new DynamicProperty(name) : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
