// Stand-in for the ERP platform host: saves records to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {
    /** Saves each record, giving a new one its id. */
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            DataStore.save(record);
        }
        return records;
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }
}
