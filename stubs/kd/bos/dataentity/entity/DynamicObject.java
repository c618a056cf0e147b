// Stand-in of the platform (see README): a record or entry row, values by name; references hold a record or its id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Platform;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** Values kept under their names as given, dotted names included (query rows). */
    public DynamicObject(DynamicObjectType type, Map<String, Object> values) {
        this(type);
        this.values.putAll(values);
        type.getProperties().addAll(values.keySet());
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * Always the value under "id" in this stub; the platform's DynamicObject reads whichever
     * property its type marks as the primary key.
     */
    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperties().contains(name);
    }

    /** "a.b" walks references, "x_id" is the id of reference x. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return name.endsWith("_id") ? Platform.idOf(get(name.substring(0, name.length() - 3))) : null;
        }
        Object ref = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if ("id".equals(rest)) {
            return Platform.idOf(ref);
        }
        DynamicObject target = ref instanceof DynamicObject ? (DynamicObject) ref : Platform.find(ref);
        return target == null ? null : target.get(rest);
    }

    /**
     * Any name is accepted and added to the type in this stub, whereas the platform's
     * DynamicObject only sets properties its entity metadata defines and throws for other names.
     */
    public void set(String name, Object value) {
        if (name.endsWith("_id") || name.endsWith(".id")) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
        type.getProperties().add(name);
    }

    public void set(DynamicProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = Platform.idOf(get(name));
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && Boolean.parseBoolean(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : Platform.find(v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(name));
            set(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** A deep copy whose references are ids. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(new DynamicObjectType(type.getName()));
        copy.type.getProperties().addAll(type.getProperties());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = copy.getDynamicObjectCollection(entry.getKey());
                copyRows.getDynamicObjectType().getProperties().addAll(rows.getDynamicObjectType().getProperties());
                for (DynamicObject row : rows) {
                    copyRows.add(row.copyInto(new DynamicObject(copyRows.getDynamicObjectType())));
                }
            } else {
                copy.values.put(entry.getKey(), Platform.idOf(v));
            }
        }
        return copy;
    }

    private DynamicObject copyInto(DynamicObject row) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            row.values.put(entry.getKey(), Platform.idOf(entry.getValue()));
        }
        return row;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
