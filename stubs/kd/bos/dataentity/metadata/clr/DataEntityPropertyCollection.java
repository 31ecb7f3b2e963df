// Stand-in for the ERP platform host: the fields of an entity by name, typed from schema.json.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.servicehelper.DataStore;

public class DataEntityPropertyCollection {
    private final String entity;

    public DataEntityPropertyCollection(String entity) {
        this.entity = entity;
    }

    public IDataEntityProperty get(String name) {
        String type = DataStore.type(entity, name);
        if ("decimal".equals(type)) {
            return new DecimalProp(name);
        }
        if ("date".equals(type)) {
            return new DateTimeProp(name);
        }
        return () -> name;
    }
}
