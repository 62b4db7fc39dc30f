/*
 * Tests the paused keep-alive on the main looper's virtual clock: a paused update starts a 30
 * minute wait, after which the service leaves the foreground and the notification turns
 * dismissible, while playing again promotes it. It also tests that clear() stops the service and
 * removes the notification.
 */
package com.sellano.music;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** J6 the paused keep-alive, J7 teardown. */
public class KeepAliveTest extends Host {

    void wait(int minutes) { ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES); }

    boolean demoted() { return shadowOf(service.get()).isForegroundStopped(); }

    @Test public void pausedServiceIsDemotedAfter30MinutesAndComesBackWhenPlaying() {
        play(false, 1, null);
        deliver();
        // At 29 minutes nothing has happened; the 30th minute demotes.
        wait(29);
        assertFalse(demoted());
        wait(1);
        assertTrue(demoted());
        assertFalse(NotificationTest.ongoing(shown()));
        play(true, 1, null);
        assertFalse(demoted());
        assertTrue(NotificationTest.ongoing(shown()));
    }

    @Test public void laterUpdateRestartsTheWait() {
        play(false, 1, null);
        deliver();
        wait(20);
        play(false, 2, null);
        // This is 40 minutes after the first update but only 20 after the second, so the second
        // update restarted the wait.
        wait(20);
        assertFalse(demoted());
        wait(10);
        assertTrue(demoted());
    }

    @Test public void clearTearsEverythingDown() throws Exception {
        play(false, 1, null);
        deliver();
        media.clear();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shown());
        assertFalse(media.isActive() || media.isPlaying() || session().isActive());
        wait(30);
        assertNull(shown());
    }
}
