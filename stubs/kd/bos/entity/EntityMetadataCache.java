// Stand-in of the platform (see README): entity types and main tables by entity name.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }

    public static TableDefine loadMainTableDefine(String entityName) {
        return new TableDefine((long) entityName.hashCode());
    }
}
