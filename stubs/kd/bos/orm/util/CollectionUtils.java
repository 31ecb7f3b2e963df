// Stand-in for the ERP platform host: collection tests.
package kd.bos.orm.util;

import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
