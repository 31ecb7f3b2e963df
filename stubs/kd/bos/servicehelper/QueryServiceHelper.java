// Stand-in for the ERP platform host: queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** The records that meet the filters (every field, whatever the selection). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection found = new DynamicObjectCollection(entity);
        found.addAll(DataStore.query(entity, filters));
        return found;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.query(entity, filters).isEmpty();
    }
}
