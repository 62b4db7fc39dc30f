/*
 * Tests the notification posted by the running service: its texts, buttons and ongoing flag, and
 * how its button and dismiss intents reach the listener. seen() flattens a notification into one
 * comparable string, and tap() sends a PendingIntent and then hands the resulting start intent to
 * the service.
 */
package com.sellano.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** J2 the media notification, J5 its buttons. */
public class NotificationTest extends Host {

    /** Title, text, sub-text and button titles, as a person reads them. */
    static String seen(Notification n) {
        StringBuilder s = new StringBuilder();
        for (String key : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT}) {
            // A missing extra appends "null", so absent texts still show in the string.
            s.append(n.extras.getCharSequence(key)).append(" | ");
        }
        for (Notification.Action a : n.actions) s.append('[').append(a.title).append(']');
        return s.toString();
    }

    static boolean ongoing(Notification n) { return (n.flags & Notification.FLAG_ONGOING_EVENT) != 0; }

    void tap(PendingIntent p) throws Exception {
        p.send();
        deliver();
    }

    @Test public void updateRunsTheServiceInTheForegroundWithTheNotification() throws Exception {
        play(true, 1, null);
        deliver();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(SellanoMediaSession.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Song | Singer | Record | [Previous][Pause][Next]", seen(n));
        assertTrue(ongoing(n));
        assertEquals("Playback", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(SellanoMediaSession.CHANNEL_ID).getName());

        // While it runs, a later update refreshes it in place.
        play(false, 2, null);
        // No new start intent: with the service running, the update refreshes the foreground
        // notification directly.
        assertNull(shadowOf(app).getNextStartedService());
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Song | Singer | Record | [Previous][Play][Next]", seen(n));
        // Once paused, the notification is no longer ongoing, even though the service still holds
        // the foreground.
        assertFalse(ongoing(n));
    }

    @Test public void buttonsAndDismissReachTheListener() throws Exception {
        play(true, 3, null);
        deliver();
        for (Notification.Action a : shown().actions) tap(a.actionIntent);
        // Dismissing reports pause at the current position, 3 s as 3000 ms.
        tap(shown().deleteIntent);
        play(false, 4, null);
        // While paused, the middle button is Play, so it reports play@4000.
        tap(shown().actions[1].actionIntent);
        assertEquals(Arrays.asList("previous@3000", "pause@3000", "next@3000", "pause@3000", "play@4000"), heard);
    }

    @Test public void unknownActionIsIgnored() {
        play(true, 3, null);
        deliver();
        // An action the session does not know is sent straight to the service, and the listener
        // hears nothing.
        service.withIntent(new Intent("com.sellano.music.media.UNKNOWN")).startCommand(0, 2);
        assertEquals(Collections.emptyList(), heard);
    }
}
