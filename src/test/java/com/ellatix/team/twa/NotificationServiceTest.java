/*
 * Runs NotificationService against a local PushServer. Each test pairs through the page's pair
 * call, then builds the service from the start intent that pairing recorded. Events are pushed to
 * it as Server-Sent Events. The service reads the stream on its own thread and its work reaches
 * the main looper, so await polls a condition while idling that looper, failing after ten seconds.
 * Checks go through NotificationManager's shadow and the service's stopped-by-self flag.
 */
package com.ellatix.team.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private PushServer server;
    private ActivityController<MainActivity> app;
    private ServiceController<NotificationService> service;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; only "dev1" is known, so any other id gets
        // 404.
        server = new PushServer(0, List.of("dev1"));
        nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The activity is resumed here, so the app counts as visible until a test pauses it.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Only tests that paired created a service; it is destroyed before the server stops.
        if (service != null) service.destroy();
        server.stop();
    }

    /** The page pairs the device; the service that Android would then start runs. */
    static ServiceController<NotificationService> pair(MainActivity page, String deviceId, String origin) {
        MainActivityTest.page(page, "pair", "{\"deviceId\":\"" + deviceId + "\",\"origin\":\"" + origin + "\"}");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records a started service but does not run it, so the service is created
        // from the captured intent and given one onStartCommand.
        return Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
    }

    private void pair(String deviceId) {
        service = pair(app.get(), deviceId, "http://127.0.0.1:" + server.port());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked first, then the deadline; each 20 ms round idles the main
        // looper so work posted by the stream thread runs.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void push(String json) throws InterruptedException {
        // send returns 0 until the service's stream is connected, so retrying until exactly one
        // stream takes the event also waits for the connection.
        await(() -> server.send("dev1", json) == 1);
    }

    @Test
    public void messageEventShowsOneNotificationPerChatUnlessAppVisible() throws Exception {
        pair("dev1");
        // While paired, the service runs in the foreground under the service channel.
        assertEquals(NotificationService.CH_SERVICE, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        push("{\"title\":\"Bob\",\"body\":\"unseen\",\"channelId\":\"c0\"}"); // app in front: silent
        push("{\"call\":true,\"channelId\":\"c9\"}"); // calls show even then: c0 was handled before it
        await(() -> shadowOf(nm).getNotification(NotificationService.callNotificationId("c9")) != null);
        assertNull(shadowOf(nm).getNotification("c0".hashCode()));
        app.pause();
        push("{\"title\":\"Ann\",\"body\":\"hi\",\"channelId\":\"c1\"}");
        await(() -> shadowOf(nm).getNotification("c1".hashCode()) != null);
        // A message notification's id is its channelId's hashCode, so each chat has one slot.
        Notification n = shadowOf(nm).getNotification("c1".hashCode());
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c1", open.getStringExtra(NotificationService.EXTRA_CHANNEL));

        push("{\"title\":\"Ann\",\"body\":\"again\",\"channelId\":\"c1\"}");
        // A second message for c1 replaces the notification under the same id rather than adding
        // one.
        await(() -> "again".equals(shadowOf(nm).getNotification("c1".hashCode()).extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(3, nm.getActiveNotifications().length); // service, call, c1
    }

    @Test
    public void callRingsUntilSwipedOrOverFromStreamOrPage() throws Exception {
        // Let Robolectric's media player play the default ringtone, and watch its players.
        List<MediaPlayer> players = new ArrayList<>();
        // Every source reports 60000 ms of media and no preparation delay, so a started ring keeps
        // playing through the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
            .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        BooleanSupplier ringing = () -> players.stream().anyMatch(MediaPlayer::isPlaying);
        pair("dev1");
        int id = NotificationService.callNotificationId("c1");
        String call = "{\"call\":true,\"title\":\"Ann\",\"body\":\"calling\",\"channelId\":\"c1\"}";

        push(call);
        await(() -> shadowOf(nm).getNotification(id) != null && ringing.getAsBoolean());
        Notification n = shadowOf(nm).getNotification(id);
        // callNotificationId maps a channel into 7000 to 7999.
        assertTrue(id >= 7000 && id < 8000);
        assertEquals(NotificationService.CH_CALLS, n.getChannelId());
        assertEquals("c1", shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra(NotificationService.EXTRA_CHANNEL));
        // A callOver event on the stream removes the call notification and stops the ring.
        push("{\"callOver\":true,\"channelId\":\"c1\"}");
        await(() -> shadowOf(nm).getNotification(id) == null && !ringing.getAsBoolean());

        push(call);
        await(() -> shadowOf(nm).getNotification(id) != null && ringing.getAsBoolean());
        // Swiping fires the deleteIntent, replayed here as a new start command to the running
        // service; it stops the ring but leaves the notification.
        service.withIntent(shadowOf(shadowOf(nm).getNotification(id).deleteIntent).getSavedIntent()).startCommand(0, 3);
        await(() -> !ringing.getAsBoolean());
        assertNotNull(shadowOf(nm).getNotification(id));
        // The page's callOver runs on this UI thread, so the notification is already gone when the
        // next line checks.
        MainActivityTest.page(app.get(), "callOver", "{\"channelId\":\"c1\"}");
        assertNull(shadowOf(nm).getNotification(id));
    }

    @Test
    public void unknownDeviceWaitsQuietly() throws Exception {
        app.pause();
        pair("nobody");
        // The stream thread named "dm-stream" in TIMED_WAITING shows it sleeps after the 404
        // instead of ending or posting anything.
        await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
            w -> w.getName().equals("dm-stream") && w.getState() == Thread.State.TIMED_WAITING));
        assertEquals(1, nm.getActiveNotifications().length); // the service's own
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unpairingStopsTheLoop() throws Exception {
        pair("dev1");
        // push returns only once the stream is connected, so unpairing happens while the stream is
        // live.
        push("{}");
        // With no deviceId in the options, pair removes the stored id.
        MainActivityTest.page(app.get(), "pair", "{}");
        server.stop(); // the stream ends; the loop finds no device id when it reconnects
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}
