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

    @Test public void pausedServiceIsDemotedAfter30MinutesAndComesBackWhenPlaying() throws Exception {
        media.update("Song", "Singer", "Record", null, false, 1, 100, false);
        deliver();
        wait(29);
        assertFalse(demoted());
        wait(1);
        assertTrue(demoted());
        assertFalse(NotificationTest.ongoing(shown()));

        media.update("Song", "Singer", "Record", null, true, 1, 100, false);
        assertFalse(demoted());
        assertTrue(NotificationTest.ongoing(shown()));
    }

    @Test public void laterUpdateRestartsTheWait() throws Exception {
        media.update("Song", "Singer", "Record", null, false, 1, 100, false);
        deliver();
        wait(20);
        media.update("Song", "Singer", "Record", null, false, 2, 100, false);
        wait(20);
        assertFalse(demoted());
        wait(10);
        assertTrue(demoted());
    }

    @Test public void clearTearsEverythingDown() throws Exception {
        media.update("Song", "Singer", "Record", null, false, 1, 100, false);
        deliver();
        media.clear();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shown());
        assertFalse(media.isActive() || media.isPlaying() || session().isActive());
        wait(30);
        assertNull(shown());
    }
}
