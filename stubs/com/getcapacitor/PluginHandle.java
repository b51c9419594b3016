/* Stand-in for Capacitor's PluginHandle: one plugin instance and its @PluginMethod methods. */
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginHandle {
    private final String id;
    private final Plugin instance;

    PluginHandle(Bridge bridge, Class<? extends Plugin> type) {
        id = type.getAnnotation(CapacitorPlugin.class).name();
        try {
            instance = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + id, e);
        }
        instance.bridge = bridge;
        instance.pluginId = id;
    }

    String getId() { return id; }

    public Plugin getInstance() { return instance; }

    void invoke(PluginCall call) {
        Method m;
        try {
            m = instance.getClass().getMethod(call.methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            m = null;
        }
        if (m == null || !m.isAnnotationPresent(PluginMethod.class)) {
            call.reject("method not found: " + id + "." + call.methodName);
            return;
        }
        try {
            m.invoke(instance, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }
}
