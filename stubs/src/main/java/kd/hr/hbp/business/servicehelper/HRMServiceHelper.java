// Stand-in for the HR base platform's micro-service call: finds an application's service class by app and service name and calls the method.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.Method;

public class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    /** Service "IXxxService" of application "app" is the class kd.hr.app.mservice.XxxServiceImpl. */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        String name = serviceName.startsWith("I") ? serviceName.substring(1) : serviceName;
        try {
            Class<?> type = Class.forName("kd.hr." + appId + ".mservice." + name + "Impl");
            Object service = type.getDeclaredConstructor().newInstance();
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in " + serviceName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + appId + "/" + serviceName + " cannot be called", e);
        }
    }
}
