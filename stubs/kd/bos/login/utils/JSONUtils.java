// Stand-in for the ERP platform host: JSON text of an object.
package kd.bos.login.utils;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object object) {
        return JSON.toJSONString(object);
    }
}
