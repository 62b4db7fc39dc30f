package com.sellano.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;

/** J2 the media notification, J5 its buttons. */
public class NotificationTest extends Host {

    static String titles(Notification n) {
        StringBuilder s = new StringBuilder();
        for (Notification.Action a : n.actions) s.append(s.length() > 0 ? "/" : "").append(a.title);
        return s.toString();
    }

    static boolean ongoing(Notification n) { return (n.flags & Notification.FLAG_ONGOING_EVENT) != 0; }

    @Test public void updateRunsTheServiceInTheForegroundWithTheNotification() throws Exception {
        media.update("Song", "Singer", "Record", null, true, 1, 100, false);
        deliver();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(SellanoMediaSession.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Song", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Singer", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Record", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Previous/Pause/Next", titles(n));
        assertTrue(ongoing(n));
        assertEquals("Playback", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(SellanoMediaSession.CHANNEL_ID).getName());

        // While it runs, a later update refreshes it in place: paused, Play, dismissible.
        media.update("Other", "Singer", "Record", null, false, 2, 100, false);
        assertNull(shadowOf(app).getNextStartedService());
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Other", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Previous/Play/Next", titles(n));
        assertFalse(ongoing(n));
    }

    @Test public void buttonsAndDismissReachTheListener() throws Exception {
        media.update("Song", "Singer", "Record", null, true, 3, 100, false);
        deliver();
        Notification n = shown();
        for (Notification.Action a : n.actions) send(a.actionIntent);
        send(n.deleteIntent);
        media.update("Song", "Singer", "Record", null, false, 4, 100, false);
        send(shown().actions[1].actionIntent);
        assertEquals(Arrays.asList("previous@3000", "pause@3000", "next@3000", "pause@3000", "play@4000"), heard);
    }

    @Test public void unknownActionIsIgnored() throws Exception {
        media.update("Song", "Singer", "Record", null, true, 3, 100, false);
        deliver();
        service.withIntent(new Intent("com.sellano.music.media.UNKNOWN")).startCommand(0, 2);
        assertTrue(heard.isEmpty());
    }
}
