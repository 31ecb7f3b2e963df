// Stand-in for the ERP platform host: one record of an entity, its fields as the schema file names them.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.DataStore;

public class DynamicObject extends DataEntityBase {
    private final String entity;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    public String getEntityName() {
        return entity;
    }

    public Map<String, Object> values() {
        return values;
    }

    /** The field's value; "ref_id" is the id of the reference ref, as in the host. */
    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        return values.get(name);
    }

    /** Sets a field of the schema, the value turned into the field's type. */
    public void set(String name, Object value) {
        String type = DataStore.type(entity, name);
        if (type == null) {
            throw new IllegalArgumentException("field not in schema.json: " + entity + "." + name);
        }
        if ("".equals(value) && !"text".equals(type)) {
            value = null;
        }
        if (value != null && !(value instanceof DynamicObject) && !"".equals(value)) {
            switch (type) {
                case "decimal": value = value instanceof BigDecimal ? value : new BigDecimal(value.toString()); break;
                case "long": value = value instanceof Long ? value : Long.valueOf(value.toString()); break;
                case "int": value = value instanceof Integer ? value : Integer.valueOf(value.toString()); break;
                case "date": value = value instanceof Number ? new java.util.Date(((Number) value).longValue()) : value; break;
                case "text": value = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString(); break;
                default: break;
            }
        }
        values.put(name, value);
    }

    public kd.bos.entity.MainEntityType getDataEntityType() {
        return new kd.bos.entity.MainEntityType(entity);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The field's text; a text field without a value gives empty text, as in the host. */
    public String getString(String name) {
        Object value = get(name);
        return value == null ? ("text".equals(DataStore.type(entity, name)) ? "" : null) : value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime()).toString() : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? 0 : Integer.parseInt(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The entries of an entry field, an empty collection kept on the record when there are none yet. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                k -> new DynamicObjectCollection(DataStore.type(entity, name).substring("entry:".length())));
    }
}
