package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The materials (bdm_material) a push refers to, loaded once for the request's thread.
 */
public class MaterialInfoUtil {

    private static final ThreadLocal<Map<String, DynamicObject>> MATERIALS = ThreadLocal.withInitial(HashMap::new);

    /** The loaded materials by number and by name. */
    public static Map<String, DynamicObject> get() {
        return MATERIALS.get();
    }

    public static void clear() {
        MATERIALS.remove();
    }
}
