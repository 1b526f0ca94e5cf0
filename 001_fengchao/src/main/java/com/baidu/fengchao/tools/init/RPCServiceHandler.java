/*
 * Builds a static registry of RPC services from a Spring context. init reads a properties resource
 * for documentation settings, collects the beans annotated with RPCService, and registers each
 * bean under a service name and each annotated method under "service.method". The two lookup
 * methods then return the bean and the reflective Method to invoke on it. The maps are static and
 * shared, so lookups return null until init has registered the entries.
 */
package com.baidu.fengchao.tools.init;

import com.baidu.fengchao.sun.base.BaseRequestOptions;
import com.baidu.fengchao.sun.base.BaseRequestUser;
import com.baidu.fengchao.tools.annotation.RPCMethod;
import com.baidu.fengchao.tools.annotation.RPCService;
import com.baidu.fengchao.tools.api.error.InvalidMethodSignatureException;
import com.baidu.fengchao.tools.conf.DocType;
import com.baidu.fengchao.tools.doc.DocUtils;
import com.baidu.fengchao.tools.util.PropertiesUtils;
import com.baidu.fengchao.tools.util.RPCUtils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * Service handler<br>
 */
public class RPCServiceHandler {

    private RPCServiceHandler() {
    }

    /**
     * Keys are "serviceName.methodName"; a later registration with the same key replaces the
     * earlier Method.
     */
    private static final Map<String, Method> fullPath2Method = new ConcurrentHashMap<String, Method>();

    private static final Map<String, Object> serviceName2Instance = new ConcurrentHashMap<String, Object>();
    
    private static final String PROP = "drapimount_doc";

    private static boolean needDoc = false;

    private static DocType docType = DocType.XML;

    private static String docPath = null;

    public static Method getRPCMethod(String methodName) {
        // Null or empty names return null without touching the map, because ConcurrentHashMap
        // rejects null keys.
        if (!StringUtils.isEmpty(methodName)) {
            return fullPath2Method.get(methodName);
        }
        return null;
    }

    public static Object getRPCServiceInstance(String serviceName) {
        if (!StringUtils.isEmpty(serviceName)) {
            return serviceName2Instance.get(serviceName);
        }
        return null;
    }

    private static void registerRPCClass(Class<?> instanceType, Object instance) throws Exception {
        // The class must carry RPCService or this line throws; a blank serviceName falls back to
        // the simple class name.
        String serviceName = instanceType.getAnnotation(RPCService.class).serviceName();
        if (serviceName == null || serviceName.trim().equals("")) {
            serviceName = instanceType.getSimpleName();
        }
        serviceName2Instance.put(serviceName, instance);
        // getMethods covers public methods only, inherited ones included.
        Method[] ms = instanceType.getMethods();
        for (Method m : ms) {
            RPCMethod rpcMethod = m.getAnnotation(RPCMethod.class);
            if (rpcMethod != null) {
                Class<?>[] paramTypes = m.getParameterTypes();
                boolean valid = true;
                // The signature must have exactly three parameters, the first assignable to
                // BaseRequestUser and the third to BaseRequestOptions, while the middle one is
                // unrestricted; a two-parameter method throws and stops registration of the
                // remaining methods.
                if (paramTypes != null && paramTypes.length == 3) {
                    if (!BaseRequestUser.class.isAssignableFrom(paramTypes[0])
                            || !BaseRequestOptions.class.isAssignableFrom(paramTypes[2])) {
                        valid = false;
                    }
                } else {
                    valid = false;
                }
                if (!valid) {
                    throw new InvalidMethodSignatureException("Invalid Method:" + m);
                }
                String methodName = rpcMethod.methodName();
                if (methodName == null || methodName.trim().equals("")) {
                    methodName = m.getName();
                }
                // For example, service "Account" with method "query" is stored as "Account.query".
                String fullPath = serviceName + "." + methodName;
                fullPath2Method.put(fullPath, m);
            }
        }
    }

    public static void init(ApplicationContext applicationContext) {
        try {
            Properties properties = PropertiesUtils.read(PROP);
            needDoc = BooleanUtils.toBoolean(properties.getProperty("needDoc"));
            // A missing docType property makes toUpperCase throw, and an unknown name makes
            // valueOf throw; both end in the catch below.
            DocType configuredType = Enum.valueOf(DocType.class, properties.getProperty("docType").toUpperCase());
            if (configuredType != null) {
                docType = configuredType;
            }
            docPath = properties.getProperty("docPath");
            Map<String, Object> instanceMap = applicationContext.getBeansWithAnnotation(RPCService.class);
            if (instanceMap != null && instanceMap.size() > 0) {
                Collection<Object> instances = instanceMap.values();
                for (Object instance : instances) {
                    Class<?> targetClass = RPCUtils.getTargetClass(instance);
                    registerRPCClass(targetClass, instance);
                }
                // Documentation is produced only after every bean has registered, and only when at
                // least one bean was found.
                if (needDoc) {
                    DocUtils.makeDoc(instanceMap, docType, docPath);
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad method signature or bad configuration, ends the JVM
            // with status 1.
            e.printStackTrace();
            System.exit(1);
        }

    }

}
