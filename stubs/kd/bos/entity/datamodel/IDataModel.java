// Stand-in for the ERP platform host: a form's data, named field values in memory.
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class IDataModel {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object getValue(String field) {
        return values.get(field);
    }

    public void setValue(String field, Object value) {
        values.put(field, value);
    }
}
