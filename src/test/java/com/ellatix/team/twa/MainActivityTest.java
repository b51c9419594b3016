/*
 * Robolectric tests of MainActivity and DorsanPlugin, driven as the page would drive them.
 * Messages are posted to the bridge's "androidBridge" interface, and the tests check loaded URLs,
 * started services, channels and the JSON the plugin answers. Shares come from a local content
 * provider and registered input streams. copied() then synchronizes with MainActivity's copy
 * executor before any check. The static share buffer outlives each activity, so it is cleared
 * after every test.
 */
package com.ellatix.team.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal server.url in the app's capacitor.config.json, because the bridge loads that URL
     * and the tests compare against it.
     */
    static final String START = "https://office.example";

    static WebView webView(Activity a) {
        // The bridge sets its WebView directly as the window's content view, so the WebView is the
        // first child of android.R.id.content.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the page does: calls a method of the "Dorsan" plugin; returns the script that answered. */
    static String page(Activity a, String method, String options) {
        ShadowWebView wv = shadowOf(webView(a));
        ((Bridge) wv.getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"Dorsan\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The test thread is the UI thread, so runOnUiThread in the bridge runs at once and the
        // plugin's answer is already the last evaluated script; an answer posted later from
        // another thread would not appear here.
        return wv.getLastEvaluatedJavascript();
    }

    static void pairIn(String deviceId, String origin) {
        // A null deviceId given to putString removes the key, which is how tests start unpaired;
        // commit writes synchronously before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("dorsan", Context.MODE_PRIVATE).edit()
            .putString("deviceId", deviceId).putString("origin", origin).commit();
    }

    /** Serves a shared file's display name (the last path segment) and type. */
    public static class SharedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {uri.getLastPathSegment()});
            return c;
        }
        /**
         * Only names ending in .png get a type; a null here is expected to reach the page as
         * application/octet-stream, as the running-share test checks for b.txt.
         */
        @Override public String getType(Uri uri) { return uri.getLastPathSegment().endsWith(".png") ? "image/png" : null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Written by the registered streams' read(byte[]) so a test can check which thread copied the
     * share.
     */
    static Thread copiedOn;

    static Uri shared(String name, String content) {
        Uri uri = Uri.parse("content://shares/" + name);
        // The anonymous subclass overrides only read(byte[]), so copiedOn is set only when the
        // copy reads through that overload.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStream(uri, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)) {
                @Override public int read(byte[] b) throws java.io.IOException { copiedOn = Thread.currentThread(); return super.read(b); }
            });
        return uri;
    }

    /** Waits for the shares' copies, then runs what they handed to the UI thread. */
    static void copied() throws Exception {
        // The empty task is submitted after the copies, so get() returns once the executor has
        // reached it; idle() then runs what the copies posted to the main looper.
        MainActivity.copies.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String base64(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void clearShare() {
        // Static state persists across tests, so a share left here could be read by the next
        // test's readShare.
        DorsanPlugin.sharedText = null;
        DorsanPlugin.sharedFiles.clear();
        DorsanPlugin.sharedNames.clear();
        DorsanPlugin.sharedTypes.clear();
    }

    @Test
    public void launchShowsStartPageWithChannelsAndStartsServiceWhenPaired() {
        pairIn("dev1", "https://o.test");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(START, shadowOf(webView(a)).getLastLoadedUrl());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(NotificationService.CH_SERVICE));
        assertNotNull(nm.getNotificationChannel(NotificationService.CH_MESSAGES));
        assertNotNull(nm.getNotificationChannel(NotificationService.CH_CALLS));
        assertEquals(NotificationService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With nothing buffered, readShare still resolves, so a success answer proves the "Dorsan"
        // plugin was found and called.
        assertTrue(page(a, "readShare", "{}").contains("\"success\":true")); // the plugin is registered
    }

    @Test
    public void notificationTapOpensChatAndStopsRing() {
        // Only the origin is stored, so the chat URL is built from it while no device is paired.
        pairIn(null, "https://o.test");
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra(NotificationService.EXTRA_CHANNEL, "a b/c");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // The channel goes in as one encoded query value: "a b/c" becomes "a%20b%2Fc", with both
        // the space and the slash escaped.
        assertEquals("https://o.test/?chat=a%20b%2Fc", shadowOf(webView(c.get())).getLastLoadedUrl());
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("stopRing", ring.getAction());

        // newIntent reaches the running activity, which loads the new chat instead of keeping the
        // old URL.
        c.newIntent(new Intent(tap).putExtra(NotificationService.EXTRA_CHANNEL, "d"));
        assertEquals("https://o.test/?chat=d", shadowOf(webView(c.get())).getLastLoadedUrl());
    }

    @Test
    public void coldShareLoadsSharePageAndPageReadsItOnce() throws Exception {
        Robolectric.setupContentProvider(SharedFiles.class, "shares");
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Body")
            .putExtra(Intent.EXTRA_SUBJECT, "Subject").putExtra(Intent.EXTRA_STREAM, shared("pic.png", "PNG!"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        copied();
        assertNotEquals(Thread.currentThread(), copiedOn); // not on the UI thread
        assertEquals(START + "/?share=1", shadowOf(webView(a)).getLastLoadedUrl());

        String read = page(a, "readShare", "{}");
        // The subject and the text are joined with a newline, subject first.
        assertTrue(read, read.contains("\"text\":\"Subject\\nBody\""));
        assertTrue(read, read.contains("{\"name\":\"pic.png\",\"type\":\"image\\/png\",\"data\":\"" + base64("PNG!") + "\"}"));
        // The copies live under cacheDir/shared, and the first readShare deleted them.
        assertEquals(0, new java.io.File(a.getCacheDir(), "shared").list().length);
        // The first read emptied the buffer, so the null text is dropped and the answer has no
        // "text" key.
        assertFalse(page(a, "readShare", "{}").contains("text"));
    }

    @Test
    public void shareWhileRunningIsAnnouncedAndKeepsFilesInOrder() throws Exception {
        Robolectric.setupContentProvider(SharedFiles.class, "shares");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            new ArrayList<>(Arrays.asList(shared("b.txt", "two"), shared("a.png", "one"))));
        c.newIntent(many);
        copied();
        ShadowWebView wv = shadowOf(webView(c.get()));
        // A running activity keeps its page and announces the share with an event instead of
        // loading the share URL.
        assertEquals(START, wv.getLastLoadedUrl());
        assertTrue(wv.getLastEvaluatedJavascript().contains("\"eventName\":\"share\""));

        String read = page(c.get(), "readShare", "{}");
        assertTrue(read, read.contains("\"files\":[{\"name\":\"b.txt\",\"type\":\"application\\/octet-stream\",\"data\":\""
            + base64("two") + "\"},{\"name\":\"a.png\",\"type\":\"image\\/png\",\"data\":\"" + base64("one") + "\"}]"));
    }

    @Test
    public void backAsksThePageFirst() {
        // Callback values are JSON-encoded results of window.dmGoBack, so strings arrive quoted:
        // "true" stays, "none" goes back in WebView history, and "false" or null moves the task to
        // the back.
        String[][] cases = {{"\"true\"", "stay"}, {"\"none\"", "history"}, {"\"false\"", "background"}, {null, "background"}};
        for (String[] k : cases) {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowWebView wv = shadowOf(webView(a));
            // Forced so that the history case has a page to go back to.
            wv.setCanGoBack(true);
            a.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(wv.getLastEvaluatedJavascript().contains("window.dmGoBack"));
            wv.getLastEvaluatedJavascriptCallback().onReceiveValue(k[0]);
            // Each case expects exactly one outcome; the case name is the assertion message.
            assertEquals(k[1], k[1].equals("history"), wv.getGoBackInvocations() == 1);
            assertEquals(k[1], k[1].equals("background"), shadowOf(a).isTaskMovedToBack());
        }
    }

    @Test
    public void resumeAndPauseSetVisibility() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() resumes the activity, which marks the app visible; pausing clears the flag.
        assertTrue(NotificationService.appVisible);
        c.pause();
        assertFalse(NotificationService.appVisible);
    }

    @Test
    public void pageSideOfPairingStoresAndStartsOrUnpairs() {
        // With neither id nor origin stored, launching starts no service.
        pairIn(null, null);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());

        page(a, "pair", "{\"deviceId\":\"dev 1\",\"origin\":\"https://o.test\"}");
        android.content.SharedPreferences sp = app.getSharedPreferences("dorsan", Context.MODE_PRIVATE);
        assertEquals("dev 1", sp.getString("deviceId", null));
        assertEquals("https://o.test", sp.getString("origin", null));
        assertNotNull(shadowOf(app).getNextStartedService());

        assertTrue(page(a, "pair", "{\"deviceId\":null}").contains("\"success\":true"));
        assertNull(sp.getString("deviceId", null));
        // After unpairing, no service start is recorded, whereas pairing recorded one above.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
