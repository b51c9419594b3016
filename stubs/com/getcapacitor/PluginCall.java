/* Stand-in for Capacitor's PluginCall: one call of the page, answered once. */
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    final String pluginId;
    final String callbackId;
    final String methodName;
    private final JSONObject options;

    PluginCall(Bridge bridge, String pluginId, String callbackId, String methodName, JSONObject options) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.options = options != null ? options : new JSONObject();
    }

    /** The option's string, or null when it is missing or null. */
    public String getString(String name) {
        // A number or boolean option comes back as its text here, while Capacitor's getString
        // gives null for any non-string value.
        return options.isNull(name) ? null : options.optString(name);
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject data) { answer(true, "data", data); }

    public void reject(String message) { answer(false, "error", new JSObject().put("message", message)); }

    private void answer(boolean success, String key, JSObject value) {
        bridge.toPage(new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("success", Boolean.valueOf(success)).put(key, value));
    }
}
