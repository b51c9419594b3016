package com.ellatix.team.twa;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main activity: hosts the Capacitor bridge and handles notification and share intents.
 */
public class MainActivity extends BridgeActivity {
    static final ExecutorService copies = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because BridgeActivity builds the
        // bridge there with the plugins registered so far.
        registerPlugin(DorsanPlugin.class);
        super.onCreate(savedInstanceState);
        // Ensure notification channels exist; handle the launch intent (notification or share)
        NotificationService.channels(this);
        // Passes live = false: on a cold start a share reloads the page instead of notifying a
        // running one.
        handle(getIntent(), false);

        // Keep the webview's renderer at important priority, also when the app is not visible.
        if (bridge != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bridge.getWebView().setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // Android back button: ask the web app (window.dmGoBack) to close the open
        // chat / leave the current section first. When the page has no hook ("none"),
        // go back in the WebView history if possible; otherwise the app is sent to
        // the background instead of exiting.
        getOnBackPressedDispatcher().addCallback(this,
            new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() {
                    if (bridge == null) {
                        moveTaskToBack(true);
                        return;
                    }
                    WebView wv = bridge.getWebView();
                    wv.evaluateJavascript(
                        "(function(){try{return window.dmGoBack?String(window.dmGoBack()):'none'}catch(e){return 'none'}})()",
                        v -> {
                            // The callback receives the JSON-encoded result, such as "\"true\"",
                            // so contains() is used instead of equals(); null counts as not
                            // consumed.
                            boolean consumed = v != null && v.contains("true");
                            if (consumed) return; // the web app closed something, stay here
                            // This is true only when the page returned 'none' (no dmGoBack, or it
                            // threw). Any other value, such as "false", backgrounds the task
                            // without using WebView history.
                            boolean noHook = v != null && v.contains("none");
                            if (noHook && wv.canGoBack()) wv.goBack();
                            else moveTaskToBack(true);
                        });
                }
            });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent, true);
    }

    // The app is in front: the JS handles notifications itself (native silenced)
    @Override public void onResume()  { super.onResume(); NotificationService.appVisible = true; }
    /**
     * Cleared before super.onPause so native notifications resume as soon as the page stops being
     * visible.
     */
    @Override public void onPause()   { NotificationService.appVisible = false; super.onPause(); }

    /**
     * Upon receiving an intent, it determines whether it's a call/DM (DM channel),
     * which opens the chat, or a sharing operation (ACTION_SEND), whose content is
     * handed to the web app.
     */
    private void handle(Intent intent, boolean live) {
        if (intent == null) return;
        String channelId = intent.getStringExtra(NotificationService.EXTRA_CHANNEL);
        // A notification extra takes precedence: the share handling below is skipped for such
        // intents.
        if (channelId != null) {                                  // Notification / call → open DM
            // User engaged intentionally: stop the call ring
            startService(new Intent(this, NotificationService.class).setAction("stopRing"));
            String origin = getSharedPreferences("dorsan", MODE_PRIVATE)
                .getString("origin", "https://office.example");
            if (bridge != null) bridge.getWebView().loadUrl(origin + "/?chat=" + Uri.encode(channelId));
            return;
        }
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject is prepended only when it isn't already part of the text. A subject without
        // text is dropped.
        if (subject != null && text != null && !text.contains(subject)) text = subject + "\n" + text;
        // Overwritten on every share, even with null, so an earlier shared text never carries
        // over.
        DorsanPlugin.sharedText = text;

        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        } else {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        }
        // Files are copied off the UI thread, one share after another, before the page is loaded
        // or notified on the UI thread, so the lists are filled when JS reads them.
        copies.execute(() -> {
            for (Uri uri : uris) copyShared(uri);          // buffer in the app cache
            runOnUiThread(() -> {
                if (bridge == null) return;
                String origin = getSharedPreferences("dorsan", MODE_PRIVATE)
                    .getString("origin", "https://office.example");
                // With live = true the activity was already running (onNewIntent, SINGLE_TOP),
                // so the plugin announces the share without a page reload.
                if (live) {
                    PluginHandle h = bridge.getPlugin("Dorsan");
                    if (h != null && h.getInstance() instanceof DorsanPlugin)
                        ((DorsanPlugin) h.getInstance()).announceShare();
                } else {
                    bridge.getWebView().loadUrl(origin + "/?share=1");
                }
            });
        });
    }

    /** Copy a shared file into the app cache and store it (name + type) for JS */
    private void copyShared(Uri uri) {
        String name = "file";
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                // A missing or null display name leaves the fallback "file".
                if (idx >= 0 && c.getString(idx) != null) name = c.getString(idx);
            }
        } catch (Exception ignored) {}
        String mime = getContentResolver().getType(uri);
        File dir = new File(getCacheDir(), "shared");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The nanoTime prefix keeps two files with the same name apart. Slashes are replaced so
        // the name cannot reach outside the "shared" directory.
        File out = new File(dir, System.nanoTime() + "-" + name.replaceAll("[\\\\/]", "_"));
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(out)) {
            if (in == null) return;
            byte[] buf = new byte[65536]; int r;
            while ((r = in.read(buf)) > 0) fos.write(buf, 0, r);
            // Lists are appended only after a complete copy, in the same order, so index i matches
            // across files, names and types.
            DorsanPlugin.sharedFiles.add(out);
            DorsanPlugin.sharedNames.add(name);
            DorsanPlugin.sharedTypes.add(mime != null ? mime : "application/octet-stream");
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            out.delete();
        }
    }
}
