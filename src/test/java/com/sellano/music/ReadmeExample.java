/*
 * Runs the README's walk-through and prints each stage: a playing update with its notification,
 * two button taps reaching the listener, a paused update, then clear().
 */
package com.sellano.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

/**
 * The README's example: plays the music player's part against the real classes. Host plays the
 * system's, handing each started service intent to MediaPlaybackService.
 */
public class ReadmeExample extends Host {

    void print(String when) {
        // The notification is null after clear(); otherwise its seen() string is printed with
        // "ongoing" or "dismissible".
        Notification n = shown();
        System.out.println(when + ": " + (n == null ? "no notification"
                : NotificationTest.seen(n) + (NotificationTest.ongoing(n) ? " ongoing" : " dismissible")));
    }

    @Test public void player() throws Exception {
        SellanoMediaSession media = SellanoMediaSession.get(app);
        media.setListener((action, positionMs) -> System.out.println("listener: " + action + " at " + positionMs + " ms"));

        media.update("Morning Tide", "The Harbour Lights", "Coastlines", null, true, 83.25, 245, false);
        deliver();
        print("playing");

        Notification n = shown();
        n.actions[2].actionIntent.send(); // Next
        n.actions[1].actionIntent.send(); // Pause
        // Both sends queued a start intent; delivering them prints next and then pause, each at
        // 83250 ms.
        deliver();

        media.update("Morning Tide", "The Harbour Lights", "Coastlines", null, false, 84, 245, false);
        print("paused");

        media.clear();
        // clear() stopped the service, so the stopped-service queue holds its intent.
        System.out.println("service stopped: " + (shadowOf(app).getNextStoppedService() != null));
        print("cleared");
    }
}
