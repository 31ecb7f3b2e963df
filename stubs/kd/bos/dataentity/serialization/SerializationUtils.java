// Stand-in for the ERP platform host: object to JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
