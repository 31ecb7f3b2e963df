// Stand-in for the ERP platform host: the entries of a record's entry field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entity;

    public DynamicObjectCollection(String entity) {
        this.entity = entity;
    }

    public String getEntityName() {
        return entity;
    }

    public DynamicObject addNew() {
        DynamicObject entry = new DynamicObject(entity);
        add(entry);
        return entry;
    }
}
