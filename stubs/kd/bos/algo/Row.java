// Stand-in of the platform (see README): one row of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Long getLong(String name) {
        return get(name) == null ? null : values.getLong(name);
    }

    public String getString(String name) {
        return values.getString(name);
    }
}
