// Stand-in of the platform (see README): a bill with extra values, such as ConvertSource after a conversion.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, Object convertSource) {
        this.dataEntity = dataEntity;
        values.put("ConvertSource", convertSource);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String name) {
        return values.containsKey(name) ? values.get(name) : dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
