// Stand-in for the ERP platform host: loads entity records from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The first record that meets the filters, or null; every field is loaded, whatever the selection. */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
