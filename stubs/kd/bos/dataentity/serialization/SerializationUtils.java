// Stand-in for the ERP platform host: object to JSON text; a record as its fields (entries as lists, references as ids).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SerializationUtils {
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object instanceof DynamicObject ? fields((DynamicObject) object) : object);
    }

    private static Map<String, Object> fields(DynamicObject record) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : record.values().entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> entries = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    entries.add(fields(entry));
                }
                v = entries;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            fields.put(value.getKey(), v);
        }
        return fields;
    }
}
