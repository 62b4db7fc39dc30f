package com.sellano.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Plays the player and the OS around the real SellanoMediaSession and MediaPlaybackService. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final SellanoMediaSession media = SellanoMediaSession.get(app);
    /** What the Listener heard, as "action@positionMs". */
    final List<String> heard = new ArrayList<>();
    ServiceController<MediaPlaybackService> service;

    { media.setListener((action, pos) -> heard.add(action + "@" + pos)); }

    void play(boolean playing, double pos, String art) {
        media.update("Song", "Singer", "Record", art, playing, pos, 100, false);
    }

    /** Hands each intent started since the last call to the one service, as the system would. */
    void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(MediaPlaybackService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
    }

    Notification shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(SellanoMediaSession.NOTIFICATION_ID);
    }

    MediaSessionCompat session() throws Exception { return (MediaSessionCompat) field(media, "session"); }

    PlaybackStateCompat state() throws Exception { return session().getController().getPlaybackState(); }

    /** No controller reads published metadata back here, so it comes from the session itself. */
    MediaMetadataCompat metadata() throws Exception {
        return (MediaMetadataCompat) field(field(session(), "mImpl"), "mMetadata");
    }

    /** Calls the session the way the OS does, then runs what that posts. */
    void os(String method, Long... seekTo) throws Exception {
        Object stub = field(session().getMediaSession(), "mCbStub");
        for (Method m : stub.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.invoke(stub, seekTo.length == 0 ? new Object[] {"os", 0, 0} : new Object[] {"os", 0, 0, seekTo[0]});
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the artwork fetches so far: the io thread runs them in order. */
    void awaitFetches() throws Exception { ((ExecutorService) field(media, "io")).submit(() -> { }).get(); }

    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException tryTheSuperclass) { }
        }
    }

    /** Each test starts as a new process: no session and no running service. */
    @After public void newProcess() throws Exception {
        if (service != null) service.destroy();
        Field f = SellanoMediaSession.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
