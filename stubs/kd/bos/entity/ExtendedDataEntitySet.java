// Stand-in of the platform (see README): the bills of a conversion, by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        entities.computeIfAbsent(entityKey, key -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    /** Puts these bills in place of the set's bills of that type. */
    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        entities.remove(type.getName());
        for (DynamicObject dataEntity : dataEntities) {
            add(type.getName(), new ExtendedDataEntity(dataEntity, null));
        }
    }
}
