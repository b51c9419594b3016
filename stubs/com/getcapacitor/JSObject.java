/* Stand-in for Capacitor's JSObject: a JSONObject whose put chains and doesn't throw. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Throws here, while Capacitor's JSObject ignores the JSONException.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
