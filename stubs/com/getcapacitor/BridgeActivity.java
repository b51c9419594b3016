/*
 * Stand-in for Capacitor's BridgeActivity (Capacitor is not served by Maven Central): an androidx
 * ComponentActivity that builds the Bridge with the plugins registered so far and shows its
 * WebView. Only the members that the app calls.
 */
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ComponentActivity here, while Capacitor's BridgeActivity extends AppCompatActivity.
 */
public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { plugins.add(plugin); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, plugins);
        // Set through the Window: ComponentActivity.setContentView tags the view with androidx
        // ids that aren't linked here.
        getWindow().setContentView(bridge.getWebView());
    }
}
