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
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final JSONObject SCHEMA = read("schema.json");
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    static {
        JSONObject baseData = read("basedata.json");
        for (String entity : baseData.keySet()) {
            for (Object row : baseData.getJSONArray(entity)) {
                JSONObject raw = (JSONObject) row;
                DynamicObject record = new DynamicObject(entity);
                for (String field : raw.keySet()) {
                    record.set(field, "decimal".equals(type(entity, field)) ? raw.getBigDecimal(field) : raw.get(field));
                }
                record.set("id", raw.getLong("id"));
                table(entity).put(raw.getLong("id"), record);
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

    static String type(String entity, String field) {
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

    /** Copies of the records that meet every filter, their references loaded. */
    public static List<DynamicObject> query(String entity, QFilter[] filters) {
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
            if (type != null && type.startsWith("ref:") && v != null && !(v instanceof DynamicObject)) {
                DynamicObject target = table(type.substring(4)).get(Long.valueOf(v.toString()));
                v = target == null ? null : copy(target);
            }
            record.set(value.getKey(), v);
        }
        return record;
    }
}
