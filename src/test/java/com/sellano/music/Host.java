package com.sellano.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.lang.reflect.Field;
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

    /** Hands every intent started since the last call to the one service, as the system would. */
    void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(MediaPlaybackService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    void send(PendingIntent p) throws Exception {
        p.send();
        deliver();
    }

    Notification shown() {
        return shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(SellanoMediaSession.NOTIFICATION_ID);
    }

    MediaSessionCompat session() throws Exception { return (MediaSessionCompat) field(media, "session"); }

    PlaybackStateCompat state() throws Exception { return session().getController().getPlaybackState(); }

    /** Controllers can't read published metadata back here, so it is read from the session itself. */
    MediaMetadataCompat metadata() throws Exception {
        return (MediaMetadataCompat) field(field(session(), "mImpl"), "mMetadata");
    }

    /** Calls the OS's way into the session, e.g. os("onSeekTo", 5000L), and runs what it posts. */
    void os(String method, Object... extra) throws Exception {
        Object stub = field(session().getMediaSession(), "mCbStub");
        Object[] args = new Object[3 + extra.length];
        args[0] = "os"; args[1] = 0; args[2] = 0;
        System.arraycopy(extra, 0, args, 3, extra.length);
        for (java.lang.reflect.Method m : stub.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) m.invoke(stub, args);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the artwork fetches submitted so far; the io thread runs them in order. */
    void awaitFetches() throws Exception {
        ((ExecutorService) field(media, "io")).submit(() -> { }).get();
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    /** Each test starts a new process: no session and no running service. */
    @After public void newProcess() throws Exception {
        if (service != null) service.destroy();
        Field f = SellanoMediaSession.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
