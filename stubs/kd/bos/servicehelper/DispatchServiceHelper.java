// Stand-in for the ERP platform host: calls another app's service from a registry of in-process services.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.imc.invsm.EasCallBackConfigInitService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("imc/invsm/EasCallBackConfigInitService", new EasCallBackConfigInitService());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        // Methods are matched by name and argument count only, not by argument types, and the call
        // runs in-process through reflection.
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + serviceName);
    }
}
