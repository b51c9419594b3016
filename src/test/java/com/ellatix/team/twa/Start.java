/*
 * Runs the app by hand on Robolectric. Without -Ddevice it prints the loaded start URL and ends.
 * With it, it pairs as NotificationServiceTest does, then pauses and stops the activity so the app
 * is no longer visible and messages become notifications. It then polls the notification manager
 * every 100 ms, printing each new notification once until -Dseconds have passed.
 */
package com.ellatix.team.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

/**
 * README's start command; Robolectric is the Android host here. Launches MainActivity and prints
 * what its WebView opened. With -Ddevice=ID [-Dorigin=URL] it then pairs as the page does, leaves
 * the app for the background and prints each notification shown, for -Dseconds (60).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("WebView opened: " + shadowOf(MainActivityTest.webView(app.get())).getLastLoadedUrl());
        String device = System.getProperty("device");
        if (device == null) return;
        // The origin defaults to a push server on local port 8787, as started by hand with
        // PushServer's main.
        NotificationServiceTest.pair(app.get(), device, System.getProperty("origin", "http://127.0.0.1:8787"));
        app.pause().stop();
        NotificationManager nm = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification does not override equals, so a notification posted again under the same id
        // is a new object and prints again.
        Set<Notification> seen = new HashSet<>();
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        for (; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Lets the service's work posted to the main looper run between polls.
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (seen.add(n)) System.out.println("notification [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
