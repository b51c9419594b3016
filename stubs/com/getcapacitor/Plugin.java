/* Stand-in for Capacitor's Plugin base class. */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Bridge bridge;
    String pluginId;

    public Context getContext() { return bridge.getActivity(); }

    /** Called once the bridge has loaded the start page. */
    public void load() {}

    /** Raises an event of this plugin for the page. */
    protected void notifyListeners(String eventName, JSObject data) {
        // Sent whether or not the page added a listener, unlike Capacitor, which sends only to
        // registered listeners.
        bridge.toPage(new JSObject().put("pluginId", pluginId).put("eventName", eventName).put("data", data));
    }
}
