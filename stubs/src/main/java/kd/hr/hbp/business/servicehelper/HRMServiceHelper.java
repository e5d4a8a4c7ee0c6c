/*
 * Stand-in for the host platform class kd.hr.hbp.business.servicehelper.HRMServiceHelper: a call into
 * another app's service. Where this project holds a public static method of that name and arity,
 * named for the app's service in the app's service settings file (hrmpservice.properties on the class
 * path: app.service = class name), it is called; otherwise that app is not here and the answer is null.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

import kd.bos.orm.MemoryStore;

public class HRMServiceHelper {

    private static final Properties SERVICES = MemoryStore.load("hrmpservice.properties");

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        String className = SERVICES.getProperty(appId + "." + serviceName);
        if (className == null) {
            return null;
        }
        int arity = args == null ? 0 : args.length;
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == arity) {
                    return method.invoke(null, args);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
        return null;
    }
}
