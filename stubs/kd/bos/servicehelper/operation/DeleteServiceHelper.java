// Stand-in for the ERP platform host: deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}
