// Stand-in of the platform (see README): new records, and copies of the stored records that pass the filters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    /**
     * This stub ignores selectProperties and copies every field of each matching record, whereas
     * the platform loads only the named properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.records(entityName)) {
            if (QueryServiceHelper.matches(record, filters)) {
                loaded.add(record.copy());
            }
        }
        return loaded.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] loaded = load(entityName, selectProperties, filters);
        return loaded.length == 0 ? null : loaded[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(entityName, null, new QFilter("id", "=", pk).toArray());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (DynamicObject record : load(entityName, selectProperties, filters)) {
            loaded.put(record.getPkValue(), record);
        }
        return loaded;
    }

    public static DynamicObject[] loadRefence(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter("id", "in", pks).toArray());
    }
}
