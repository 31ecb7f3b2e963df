package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Copies between beans and records, field by field as the beans' DynamicField annotations name them.
 */
public class DynamicObjectUtil {

    /** Copies each given value of the bean onto the record, and gives it back; a list becomes entries of the entry field. */
    public static DynamicObject bean2DynamicObject(Object bean, DynamicObject target) {
        for (Field field : fields(bean.getClass())) {
            Object value = read(field, bean);
            if (value instanceof List) {
                DynamicObjectCollection entries = target.getDynamicObjectCollection(field.getAnnotation(DynamicField.class).value());
                for (Object item : (List<?>) value) {
                    bean2DynamicObject(item, entries.addNew());
                }
            } else if (value != null) {
                target.set(field.getAnnotation(DynamicField.class).value(), value);
            }
        }
        return target;
    }

    /** Copies the fields the target's entity has too, entries of a same-named entry field included; ids stay the target's. */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        copyDynamicObject(source, target, false, true, true);
    }

    /** As above, the id copied too when copyId, entries only when copyEntries, and empty values left out when skipNull. */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyId, boolean copyEntries, boolean skipNull) {
        List<String> targetFields = EntityMetadataCache.getFieldNames(target.getEntityName(), true);
        for (String name : EntityMetadataCache.getFieldNames(source.getEntityName(), true)) {
            Object value = source.get(name);
            if (!targetFields.contains(name) || "id".equals(name) && !copyId) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                if (!copyEntries) {
                    continue;
                }
                DynamicObjectCollection entries = target.getDynamicObjectCollection(name);
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    copyDynamicObject(entry, entries.addNew());
                }
            } else if (value != null || !skipNull) {
                target.set(name, value);
            }
        }
    }

    /** Copies the record's fields into the bean, each entry of an entry field becoming a bean of the list. */
    public static <T> T dynamicObject2Bean(DynamicObject source, T bean) {
        try {
            for (Field field : fields(bean.getClass())) {
                Object value = source.get(field.getAnnotation(DynamicField.class).value());
                if (value instanceof DynamicObjectCollection) {
                    Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    List<Object> items = new ArrayList<>();
                    for (DynamicObject entry : (DynamicObjectCollection) value) {
                        items.add(dynamicObject2Bean(entry, itemType.getDeclaredConstructor().newInstance()));
                    }
                    value = items;
                } else if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                if (value != null && !"".equals(value)) {
                    field.set(bean, field.getType().isInstance(value) ? value : ConvertUtils.convert(value, field.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(DynamicField.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object read(Field field, Object bean) {
        try {
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The id of a reference, whether it is loaded as a record or kept as its id. */
    public static long getDynamicObjectLongValue(Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return id == null ? 0L : Long.parseLong(id.toString());
    }

    /** Whether the record's entity has the field. */
    public static boolean checkDynamicObjectHasField(DynamicObject record, String field) {
        return EntityMetadataCache.getFieldNames(record.getEntityName(), true).contains(field);
    }

    /** A new bean of the type with the record's fields copied in. */
    public static <T> T dynamicObject2Bean(Class<T> type, DynamicObject source) {
        try {
            return dynamicObject2Bean(source, type.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
