/*
 * Maps command names to public instance methods of handler objects and dispatches ServiceRequests
 * to them by reflection. registerHandlerClass accepts an instance or a Class; a Class is
 * instantiated with injected Config, Graph, Log and Osm2poService. It then scans the declared
 * methods returning ServiceResponse and reads an optional HandlerMethod annotation for command
 * name, HTTP method, heavy flag and URL mappings. invokeHandler looks up the request's cmd, checks
 * the HTTP method, runs service.checkResources for heavy handlers and calls the method with
 * arguments chosen by parameter type. Both maps are plain HashMaps with no synchronization in this
 * class.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.HttpExchange;

import de.cm.osm2po.Config;
import de.cm.osm2po.annotations.HandlerMethod;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServiceHandlerProxy {

    private final Osm2poService service;
    private final Config config;
    private final Graph graph;
    private final Log log;

    /**
     * Keyed by command name; registering the same command again replaces the earlier entry.
     */
    private Map<String, HandlerMethodProxy> handlerMethodMap;
    /**
     * URL path, always with a leading "/", mapped to a command name.
     */
    private Map<String, String> cmdMappingMap;

    public ServiceHandlerProxy(Osm2poService service, Config config, Graph graph) {
        this.service = service;
        this.config = config;
        this.graph = graph;
        this.log = config.getLog();
        this.handlerMethodMap = new HashMap<>();
        this.cmdMappingMap = new HashMap<>();
    }

    /**
     * Cached dispatch data for one handler method. perfectMatch marks a single ServiceRequest
     * parameter, so the request can be passed directly without building an argument array.
     */
    private static class HandlerMethodProxy {

        private final Object instance;
        private final Method method;
        private final String httpMethod;
        private final boolean heavy;
        private final boolean perfectMatch;

        private HandlerMethodProxy(Object instance, Method method, String httpMethod, boolean heavy, boolean perfectMatch) {
            this.instance = instance;
            this.method = method;
            this.httpMethod = httpMethod;
            this.heavy = heavy;
            this.perfectMatch = perfectMatch;
        }

    }

    /**
     * Only empties the maps; handlers can be registered again afterwards.
     */
    public final void shutDown() {
        cmdMappingMap.clear();
        handlerMethodMap.clear();
    }

    /**
     * Returns the internal map itself, so changes made by callers affect this proxy.
     */
    public final Map<String, String> getCmdMapping() {
        return cmdMappingMap;
    }

    public final boolean registerHandlerClass(Object instanceOrClass) throws Exception {
        boolean registered = false;
        boolean isClassArg = instanceOrClass instanceof Class;
        Class<?> clazz = isClassArg ? (Class<?>) instanceOrClass : instanceOrClass.getClass();
        Object instance = isClassArg ? null : instanceOrClass;

        if (isClassArg) {
            Constructor<?> constructor = null;
            Object[] constructorParams = null;
            // Starting at -1 means the first public constructor is always taken, even one with no
            // injectable parameters.
            int nMaxAssignableParams = -1;
            for (Constructor<?> ctor : clazz.getConstructors()) {
                Class<?>[] clazzes = ctor.getParameterTypes();
                Object[] params = new Object[clazzes.length];
                int nAssignableParams = 0;
                // Scores each constructor by how many parameters can be injected, e.g. (Config,
                // String) scores 1 and (Config, Graph) scores 2 and wins. On a tie the constructor
                // seen first is kept, in getConstructors order.
                for (int i = 0; i < clazzes.length; i++) {
                    nAssignableParams++;
                    if (Config.class.isAssignableFrom(clazzes[i])) {
                        params[i] = this.config;
                    } else if (Graph.class.isAssignableFrom(clazzes[i])) {
                        params[i] = this.graph;
                    } else if (Log.class.isAssignableFrom(clazzes[i])) {
                        params[i] = this.log;
                    } else if (Osm2poService.class.isAssignableFrom(clazzes[i])) {
                        params[i] = this.service;
                    } else {
                        params[i] = null;
                        nAssignableParams--;
                    }
                }
                if (nAssignableParams > nMaxAssignableParams) {
                    nMaxAssignableParams = nAssignableParams;
                    constructor = ctor;
                    constructorParams = params;
                }
            }
            // Reached only when the class has no public constructor.
            if (null == constructor) {
                log.error("No public constructor found in " + clazz.getName());
                return false;
            }
            // Parameters that match no known type get null; an exception thrown by the constructor
            // propagates out of this method.
            instance = constructor.newInstance(constructorParams);
        }

        // getDeclaredMethods leaves inherited methods out, so handlers in superclasses are not
        // registered.
        for (Method method : clazz.getDeclaredMethods()) {
            if (ServiceResponse.class.isAssignableFrom(method.getReturnType())) {
                int modifiers = method.getModifiers();
                // Static and non-public methods are skipped even when they return ServiceResponse.
                if (0 != (Modifier.STATIC & modifiers)) continue;
                if (0 == (Modifier.PUBLIC & modifiers)) continue;

                String cmd = method.getName();
                String httpMethod = "GET";
                boolean heavy = false;
                boolean perfectMatch = false;

                Class<?>[] paramTypes = method.getParameterTypes();
                if (paramTypes.length == 1 && ServiceRequest.class.isAssignableFrom(paramTypes[0])) {
                    perfectMatch = true;
                }

                HandlerMethod handlerMethod = method.getAnnotation(HandlerMethod.class);

                if (handlerMethod != null) {
                    if (handlerMethod.ignore()) continue;
                    // An empty cmd in the annotation keeps the Java method name as the command.
                    if (!"".equals(handlerMethod.cmd())) {
                        cmd = handlerMethod.cmd();
                    }
                    heavy = handlerMethod.heavy();
                    httpMethod = handlerMethod.method();
                    for (String mapping : handlerMethod.mapping()) {
                        // Normalises mappings, e.g. "route" is stored as "/route".
                        if (!mapping.startsWith("/")) {
                            mapping = "/" + mapping;
                        }
                        cmdMappingMap.put(mapping, cmd);
                    }
                }

                // On a duplicate command the last registered method wins and a warning is logged.
                if (handlerMethodMap.containsKey(cmd)) {
                    log.warn("Overwriting Handler for '" + cmd + "' with " + clazz.getSimpleName() + "." + method.getName() + "()");
                }
                HandlerMethodProxy proxy = new HandlerMethodProxy(instance, method, httpMethod, heavy, perfectMatch);
                handlerMethodMap.put(cmd, proxy);
                registered = true;
            }
        }

        // False when no method in the class qualified.
        return registered;
    }

    public final ServiceResponse invokeHandler(ServiceRequest serviceRequest) throws Exception {
        try {
            HandlerMethodProxy proxy = handlerMethodMap.get(serviceRequest.cmd);
            // Null means an unknown command, which is distinct from any result a handler returns.
            if (proxy == null) return null;
            String requestMethod = serviceRequest.htx.getRequestMethod();
            // Compared ignoring case, e.g. "post" matches "POST"; a mismatch is reported as a
            // ServiceException.
            if (!requestMethod.equalsIgnoreCase(proxy.httpMethod)) {
                throw new ServiceException(ErrorEnum.ERR_HTTP_METHOD_NOT_ALLLOWED, requestMethod);
            }
            if (proxy.heavy) {
                service.checkResources();
            }
            if (proxy.perfectMatch) {
                return (ServiceResponse) proxy.method.invoke(proxy.instance, serviceRequest);
            }
            // Fills each parameter by type, e.g. (String, Properties, HttpExchange) receives (cmd,
            // params, htx); any other type gets null.
            Class<?>[] clazzes = proxy.method.getParameterTypes();
            Object[] params = new Object[clazzes.length];
            for (int i = 0; i < clazzes.length; i++) {
                if (String.class.isAssignableFrom(clazzes[i])) {
                    params[i] = serviceRequest.cmd;
                } else if (Properties.class.isAssignableFrom(clazzes[i])) {
                    params[i] = serviceRequest.params;
                } else if (HttpExchange.class.isAssignableFrom(clazzes[i])) {
                    params[i] = serviceRequest.htx;
                } else {
                    params[i] = null;
                }
            }
            return (ServiceResponse) proxy.method.invoke(proxy.instance, params);
        } catch (InvocationTargetException itx) {
            if (itx.getCause() instanceof Exception) {
                throw (Exception) itx.getCause();
            } else {
                log.fatal(itx);
                throw itx;
            }
        }
    }

    @Override
    public String toString() {
        // Builds one "cmd : class.method()" line per handler, followed by a "Mappings:" section
        // when URL mappings exist.
        String s = null;
        for (Map.Entry<String, HandlerMethodProxy> entry : handlerMethodMap.entrySet()) {
            if (null == s) {
                s = "";
            } else {
                s += '\n';
            }
            String className = entry.getValue().instance.getClass().getName();
            String methodName = entry.getValue().method.getName();
            s += entry.getKey() + " : " + className + "." + methodName + "()";
        }
        if (!cmdMappingMap.isEmpty()) {
            s += "\nMappings:";
            for (Map.Entry<String, String> entry : cmdMappingMap.entrySet()) {
                s += '\n' + entry.getKey() + " : " + entry.getValue();
            }
        }
        return s;
    }
}
