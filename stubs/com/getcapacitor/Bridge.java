/*
 * Stand-in for Capacitor's Bridge: owns the WebView, loads the start page named by server.url in
 * assets/capacitor.config.json, and carries the page's calls to the plugins. The page calls
 * androidBridge.postMessage('{"callbackId","pluginId","methodName","options"}'); answers and
 * plugin events come back as window.Capacitor.fromNative(<json>) through evaluateJavascript.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> c : classes) {
            PluginHandle h = new PluginHandle(this, c);
            plugins.put(h.getId(), h);
        }
        try (InputStream in = activity.getAssets().open("capacitor.config.json")) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            webView.loadUrl(config.getJSONObject("server").getString("url"));
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.config.json: " + e, e);
        }
        for (PluginHandle h : plugins.values()) h.getInstance().load();
    }

    Activity getActivity() { return activity; }

    public WebView getWebView() { return webView; }

    public PluginHandle getPlugin(String name) { return plugins.get(name); }

    /** Called by the page, off the main thread in a real WebView. */
    @JavascriptInterface
    public void postMessage(String message) {
        // Runs each plugin method on the UI thread, whereas Capacitor's Bridge runs plugin methods
        // on its own plugin thread.
        activity.runOnUiThread(() -> {
            JSONObject m;
            try { m = new JSONObject(message); } catch (Exception e) { return; }
            PluginCall call = new PluginCall(this, m.optString("pluginId"), m.optString("callbackId"),
                m.optString("methodName"), m.optJSONObject("options"));
            PluginHandle h = plugins.get(call.pluginId);
            if (h == null) call.reject("plugin not found: " + call.pluginId);
            else h.invoke(call);
        });
    }

    void toPage(JSObject message) {
        activity.runOnUiThread(() ->
            webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null));
    }
}
