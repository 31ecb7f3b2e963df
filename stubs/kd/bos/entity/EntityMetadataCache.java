// Stand-in for the ERP platform host: the metadata of an entity, from schema.json.
package kd.bos.entity;

import java.util.List;

import kd.bos.servicehelper.DataStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        DataStore.type(entity, "id");
        return new MainEntityType(entity);
    }

    /** The names of the entity's fields, its entry fields only when withEntry is set. */
    public static List<String> getFieldNames(String entity, boolean withEntry) {
        return DataStore.fields(entity, withEntry);
    }
}
