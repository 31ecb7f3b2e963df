package kd.imc.bdm.common.util;

import kd.bos.entity.EntityMetadataCache;

/**
 * The fields of an entity, as a selection list.
 */
public class PropertieUtil {

    /** The entity's field names joined by commas, its entry fields too when withEntry is set. */
    public static String getAllPropertiesSplitByComma(String entity, boolean withEntry) {
        return String.join(",", EntityMetadataCache.getFieldNames(entity, withEntry));
    }

    /** The entity's field names, without its entry fields, joined by commas. */
    public static String getAllPropertiesSplitByComma(String entity) {
        return getAllPropertiesSplitByComma(entity, false);
    }
}
