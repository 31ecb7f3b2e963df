// Stand-in for the ERP platform host: its database, one in-memory store of entities typed by schema.json and filled from basedata.json.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final JSONObject SCHEMA = read("schema.json");
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long nextId = 1;

    static {
        JSONObject baseData = read("basedata.json");
        for (String entity : baseData.keySet()) {
            for (Object row : baseData.getJSONArray(entity)) {
                JSONObject raw = (JSONObject) row;
                DynamicObject record = new DynamicObject(entity);
                for (String field : raw.keySet()) {
                    if (raw.get(field) instanceof JSONArray) {
                        DynamicObjectCollection entries = record.getDynamicObjectCollection(field);
                        raw.getJSONArray(field).forEach(entry -> ((JSONObject) entry).forEach(entries.addNew()::set));
                    } else {
                        record.set(field, raw.get(field));
                    }
                }
                table(entity).put(raw.getLong("id"), record);
                nextId = Math.max(nextId, raw.getLong("id") + 1);
            }
        }
    }

    private static JSONObject read(String resource) {
        try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream(resource)) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    public static String type(String entity, String field) {
        JSONObject fields = SCHEMA.getJSONObject(entity);
        if (fields == null) {
            throw new IllegalArgumentException("entity not in schema.json: " + entity);
        }
        return "id".equals(field) ? "long" : fields.getString(field);
    }

    private static Map<Long, DynamicObject> table(String entity) {
        type(entity, "id");
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized long genId() {
        return nextId++;
    }

    /** Stores a copy of the record and its entries, giving each new one an id; references are kept by id. */
    public static synchronized void save(DynamicObject record) {
        if (record.getPkValue() == null || "0".equals(record.getPkValue().toString())) {
            record.set("id", genId());
        }
        table(record.getEntityName()).put(record.getLong("id"), store(record));
    }

    private static DynamicObject store(DynamicObject record) {
        DynamicObject stored = new DynamicObject(record.getEntityName());
        for (Map.Entry<String, Object> value : record.values().entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = new DynamicObjectCollection(((DynamicObjectCollection) v).getEntityName());
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    if (entry.getPkValue() == null) {
                        entry.set("id", genId());
                    }
                    entries.add(store(entry));
                }
                v = entries;
            }
            stored.values().put(value.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return stored;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = query(entity, filters);
        for (DynamicObject record : found) {
            table(entity).remove(record.getLong("id"));
        }
        return found.size();
    }

    /** The store as it is now, for a transaction to put back. */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Long, DynamicObject>>) snapshot);
    }

    /** The names of the entity's fields, its entry fields only when withEntry is set. */
    public static List<String> fields(String entity, boolean withEntry) {
        List<String> names = new ArrayList<>();
        for (String name : SCHEMA.getJSONObject(entity).keySet()) {
            if (withEntry || !type(entity, name).startsWith("entry:")) {
                names.add(name);
            }
        }
        return names;
    }

    /** Copies of the records that meet every filter, their references loaded. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject record = copy(stored);
            boolean meets = true;
            for (int i = 0; filters != null && i < filters.length && meets; i++) {
                meets = filters[i] == null || filters[i].test(record);
            }
            if (meets) {
                found.add(record);
            }
        }
        return found;
    }

    private static DynamicObject copy(DynamicObject stored) {
        String entity = stored.getEntityName();
        DynamicObject record = new DynamicObject(entity);
        for (Map.Entry<String, Object> value : stored.values().entrySet()) {
            String type = type(entity, value.getKey());
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = new DynamicObjectCollection(((DynamicObjectCollection) v).getEntityName());
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    entries.add(copy(entry));
                }
                v = entries;
            } else if (type != null && type.startsWith("ref:") && v != null && !(v instanceof DynamicObject)) {
                DynamicObject target = table(type.substring(4)).get(Long.valueOf(v.toString()));
                v = target == null ? null : copy(target);
            }
            record.values().put(value.getKey(), v);
        }
        return record;
    }
}
