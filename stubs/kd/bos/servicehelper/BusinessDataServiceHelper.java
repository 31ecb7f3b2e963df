// Stand-in for the ERP platform host: loads entity records from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The first record that meets the filters, or null; every field is loaded, whatever the selection. */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The record with the id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, null, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /** Every record that meets the filters; null filters load all. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return DataStore.query(entity, filters).toArray(new DynamicObject[0]);
    }

    /** Every record that meets the filters, ordered as "field asc|desc, ..." asks. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        java.util.List<DynamicObject> found = DataStore.query(entity, filters);
        String[] orders = orderBy.split(",");
        for (int i = orders.length - 1; i >= 0; i--) {
            String[] order = orders[i].trim().split("\\s+");
            java.util.Comparator<DynamicObject> comparator = java.util.Comparator.comparing(o -> String.valueOf(o.get(order[0])));
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** One page (pageIndex from 0) of the records that meet the filters, ordered as asked (null: as stored). */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        DynamicObject[] found = orderBy == null ? load(entity, selectProperties, filters) : load(entity, selectProperties, filters, orderBy);
        int from = Math.min(found.length, pageIndex * pageSize);
        return java.util.Arrays.copyOfRange(found, from, Math.min(found.length, from + pageSize));
    }

    /** The records with the ids, in the order of the ids. */
    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        java.util.List<DynamicObject> found = new java.util.ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = loadSingle(id, type.getName());
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        DataStore.type(entity, "id");
        return new DynamicObject(entity);
    }
}
