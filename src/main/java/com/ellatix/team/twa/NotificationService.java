/*
 * Keeps one long-lived HTTP event stream open to the paired origin and turns each "data: " line
 * into a native message or call notification. start() launches the service only when a deviceId is
 * stored. onStartCommand starts a single worker thread running loop(), which reads deviceId and
 * origin from the "dorsan" preferences on every pass and stops the service when either is missing.
 * The static appVisible flag, set by the activity, silences message notifications while the app is
 * in front, but calls still ring. The ringtone is touched only through the main-thread handler,
 * and the static instance lets callOver() reach a running service to stop its ring.
 */
package com.ellatix.team.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Foreground service that listens for push notifications via Server-Sent Events (SSE)
 * and shows native notifications.
 */
public class NotificationService extends Service {
    static final String CH_SERVICE = "service";    // stealth channel of the service notification
    static final String CH_MESSAGES = "messages";
    static final String CH_CALLS = "calls";
    /**
     * Intent extra key holding the DM channel id; openApp() puts it and MainActivity reads it to
     * open that chat.
     */
    static final String EXTRA_CHANNEL = "dm_channel"; // propagated to the activity
    static final int ID_SERVICE = 1;

    /** True when the app is in the foreground (set by MainActivity). When it is,
     *  the JS handles notifications itself and the native service stays silent,
     *  so that we're not alerted twice. */
    static volatile boolean appVisible = false;

    /**
     * Prevents a second worker thread in onStartCommand, and ends loop() once onDestroy clears it.
     */
    private volatile boolean running = false;
    private Thread worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only read and written inside runnables posted to the main handler, so all ringtone calls
     * stay on one thread.
     */
    private Ringtone ring;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this object, so a newer
     * instance is never wiped.
     */
    private static volatile NotificationService instance;

    /** Start the service if a deviceId is paired in storage. */
    static void start(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("dorsan", MODE_PRIVATE);
        // No paired device means no service; loop() would also stop itself without a deviceId.
        if (sp.getString("deviceId", null) == null) return;
        ContextCompat.startForegroundService(ctx, new Intent(ctx, NotificationService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        channels(this);
        // Request code 0 and no channel id: tapping the service notification just opens the app.
        Notification n = new NotificationCompat.Builder(this, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.service_title))
            .setContentText(getString(R.string.service_text))
            .setContentIntent(openApp(this, null, 0))
            .setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN)
            .build();
        // From Android 14, startForeground must name a service type, here remote messaging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID_SERVICE, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(ID_SERVICE, n);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // "stopRing": the user saw it, we stop the ring only
        if (intent != null && "stopRing".equals(intent.getAction())) { stopRing(); return START_STICKY; }
        // Later start commands, such as repeated start() calls, return without opening a second
        // stream.
        if (!running) {
            running = true;
            worker = new Thread(this::loop, "dm-stream");
            worker.start();
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (instance == this) instance = null;
        running = false;
        // The interrupt cuts short a pending sleep; a blocked readLine ends at the latest when the
        // 70 s read timeout fires.
        if (worker != null) worker.interrupt();
        stopRing();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent i) { return null; }

    /** SSE loop with backoff. Runs while the service lives. */
    private void loop() {
        // Seconds to wait before reconnecting: after each failed or ended stream it doubles, 2, 4,
        // 8, 16, 32, then stays at 60.
        int backoff = 2;
        while (running) {
            SharedPreferences sp = getSharedPreferences("dorsan", MODE_PRIVATE);
            String id = sp.getString("deviceId", null);
            String origin = sp.getString("origin", null);
            // Preferences are reread each pass, so clearing the pairing stops the service at the
            // next reconnect.
            if (id == null || origin == null) { stopSelf(); return; }

            HttpURLConnection c = null;
            try {
                URL url = new URL(origin + "/api/push/native/stream?id=" + Uri.encode(id));
                c = (HttpURLConnection) url.openConnection();
                // Reuse the WebView session cookie
                String cookie = CookieManager.getInstance().getCookie(origin);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                c.setRequestProperty("Accept", "text/event-stream");
                c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                c.setConnectTimeout(20000);
                // A stream silent for 70 s throws in readLine; the catch below turns that into a
                // reconnect after the backoff.
                c.setReadTimeout(70000);

                int code = c.getResponseCode();
                // The 300 s wait replaces the backoff, and continue skips the doubling, so backoff
                // keeps its value.
                if (code == 401 || code == 404) { // unpaired on the server side → wait quietly
                    sleep(300);
                    continue;
                }
                // Any other status is treated like a network error and goes through the backoff.
                if (code != 200) throw new Exception("HTTP " + code);
                backoff = 2;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while (running && (line = br.readLine()) != null) {
                        // Only lines starting with "data: " are used; each is parsed on its own,
                        // and other event-stream fields are ignored.
                        if (line.startsWith("data: ")) handle(line.substring(6));
                    }
                }
                // A stream that ends normally waits 2 s; backoff then becomes 4 until the next 200
                // resets it.
                backoff = 2;
            } catch (Exception ignored) {
                // network / timeout → backoff
            } finally {
                if (c != null) c.disconnect();
            }
            sleep(backoff);
            backoff = Math.min(backoff * 2, 60);
        }
    }

    /**
     * Converts seconds to milliseconds; an interrupt is swallowed and the while loop rechecks
     * running.
     */
    private void sleep(int sec) { try { Thread.sleep(sec * 1000L); } catch (InterruptedException ignored) {} }

    private void handle(String data) {
        try {
            JSONObject o = new JSONObject(data);
            String title = o.optString("title", getString(R.string.app_name));
            String body = o.optString("body", "");
            String dm = o.optString("channelId", null);
            // Calls return before the appVisible check, so they ring even while the app is in
            // front.
            if (o.optBoolean("call", false)) { showCall(title, body, dm); return; }
            // No return here: a callOver payload can still produce a message notification below.
            if (o.optBoolean("callOver", false)) { callOver(this, dm); } // ended/declined elsewhere
            if (appVisible) return; // app open: the JS handles notifications itself

            // A fixed id per DM makes a new message replace the previous one from the same chat;
            // without a channel, the current time cut to int gives a fresh id.
            int nid = dm != null ? dm.hashCode() : (int) System.currentTimeMillis();
            Notification n = new NotificationCompat.Builder(this, CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(openApp(this, dm, nid))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(nid, n);
        } catch (Exception ignored) {}
    }

    /** Incoming call: full-screen notification (lockscreen) + sustained ring */
    private void showCall(String title, String body, String dm) {
        // The same id serves as notification id and as request code of both PendingIntents, so
        // each call keeps its own intents.
        int nid = callNotificationId(dm);
        PendingIntent open = openApp(this, dm, nid);
        // Swipe: only stops the ring
        PendingIntent stop = PendingIntent.getService(this, nid,
            new Intent(this, NotificationService.class).setAction("stopRing"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setTimeoutAfter(45000) matches the 45 s stop of the ring posted below.
        Notification n = new NotificationCompat.Builder(this, CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title).setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setFullScreenIntent(open, true)   // lockscreen pop-up (USE_FULL_SCREEN_INTENT)
            .setContentIntent(open)
            .setDeleteIntent(stop)               // swipe = just stop the ring
            .setAutoCancel(true)
            .setTimeoutAfter(45000)              // the notification closes itself
            .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(nid, n);

        // Sustained ring, looping where supported. 45 s timeout.
        main.post(() -> {
            // Stop an earlier ring here: stopRing() would post, and so stop the new ring too.
            if (ring != null) ring.stop();
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ring = RingtoneManager.getRingtone(this, uri);
            if (ring == null) return;
            // setLooping exists only from Android 9; on older versions the ringtone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ring.setLooping(true);
            ring.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            ring.play();
            main.postDelayed(this::stopRing, 45000);
        });
    }

    /** Call ended/declined: stops the ring and the native notification */
    static void callOver(Context ctx, String dm) {
        // The volatile field is read once, so a service destroyed in between can't turn the check
        // into a null call.
        NotificationService svc = instance;
        if (svc != null) svc.stopRing();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // With no channel id, every active notification in the call id range 7000 to 7999 is
        // cancelled.
        if (dm != null) nm.cancel(callNotificationId(dm));
        else for (StatusBarNotification s : nm.getActiveNotifications())
            if (s.getId() >= 7000 && s.getId() < 8000) nm.cancel(s.getId());
    }

    /** Unique id per call: hashCode range chosen between 7000 and 7999 */
    static int callNotificationId(String dm) {
        // hashCode % 1000 lies between -999 and 999, and abs maps it to 0..999; for example,
        // -123456 gives -456, then 456, so the id is 7456. Different channels can share an id.
        return 7000 + (dm != null ? Math.abs(dm.hashCode() % 1000) : 0);
    }

    void stopRing() {
        // Posting lets any thread call this while ring stays confined to the main thread.
        main.post(() -> {
            if (ring != null) { ring.stop(); ring = null; }
        });
    }

    static PendingIntent openApp(Context ctx, String dm, int nid) {
        // SINGLE_TOP sends the intent to onNewIntent of a MainActivity already on top instead of
        // creating another one.
        Intent i = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (dm != null) i.putExtra(EXTRA_CHANNEL, dm);
        // FLAG_UPDATE_CURRENT swaps the extras of an existing PendingIntent with the same request
        // code, so the channel id stays current.
        return PendingIntent.getActivity(ctx, nid, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void channels(Context ctx) {
        // Channels exist only from Android 8; before that, nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel service = new NotificationChannel(
            CH_SERVICE, ctx.getString(R.string.channel_service), NotificationManager.IMPORTANCE_MIN);
        service.setShowBadge(false);
        NotificationChannel messages = new NotificationChannel(
            CH_MESSAGES, ctx.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH);
        messages.enableVibration(true);
        NotificationChannel call = new NotificationChannel(
            CH_CALLS, ctx.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH);
        // Only the Ringtone plays for calls. The pattern waits 0 ms, then vibrates 800 ms and
        // pauses 400 ms, with three vibrations in all.
        call.setSound(null, null); // the ring is handled by the Ringtone loop, not the channel
        call.enableVibration(true);
        call.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
        // Both the activity and the service call this; creating a channel that already exists
        // keeps the user's settings for it.
        nm.createNotificationChannel(service);
        nm.createNotificationChannel(messages);
        nm.createNotificationChannel(call);
    }
}
