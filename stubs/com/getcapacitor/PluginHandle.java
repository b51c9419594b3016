/* Stand-in for Capacitor's PluginHandle: one plugin instance and its @PluginMethod methods. */
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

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

    /**
     * An unknown or unannotated method rejects the call here, unlike Capacitor, whose invoke
     * throws InvalidPluginMethodException to the caller.
     */
    void invoke(PluginCall call) {
        try {
            Method m = instance.getClass().getMethod(call.methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            m.invoke(instance, call);
        } catch (NoSuchMethodException e) {
            call.reject("method not found: " + id + "." + call.methodName);
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }
}
