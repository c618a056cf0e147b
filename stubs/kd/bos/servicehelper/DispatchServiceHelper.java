// Stand-in of the platform (see README): calls a public method of a service that the metadata or Platform.addService names.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import standin.Platform;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        Object service = Platform.service(cloudId + "." + appId + "." + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("unknown service " + cloudId + "." + appId + "." + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                try {
                    return method.invoke(service, paras);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
        throw new IllegalArgumentException("unknown method " + serviceName + "." + methodName);
    }
}
