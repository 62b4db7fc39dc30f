/*
 * The foreground media-playback service that carries SellanoMediaSession's notification. apply()
 * starts it or refreshes it through startOrUpdate(), the paused keep-alive takes it out of the
 * foreground through demote(), and clear() stops it. The notification's button and dismiss intents
 * arrive here and are handed to SellanoMediaSession.handleIntentAction.
 */
package com.sellano.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

public class MediaPlaybackService extends Service {

    /** The created instance, so the static calls can reach it while it runs. */
    private static volatile MediaPlaybackService running;

    /** Starts the service in the foreground, or while it runs refreshes its notification there. */
    public static void startOrUpdate(Context ctx) {
        MediaPlaybackService s = running;
        if (s != null) s.promote();
        else ContextCompat.startForegroundService(ctx, new Intent(ctx, MediaPlaybackService.class));
    }

    /** Leaves the foreground; the notification stays, and the caller reposts it dismissible. */
    public static void demote() {
        MediaPlaybackService s = running;
        if (s != null) ServiceCompat.stopForeground(s, ServiceCompat.STOP_FOREGROUND_DETACH);
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, MediaPlaybackService.class));
    }

    private void promote() {
        startForeground(SellanoMediaSession.NOTIFICATION_ID,
                SellanoMediaSession.get(this).buildNotification());
    }

    @Override public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Only startOrUpdate's intent has no action; a button or dismiss intent must not bring
        // back a notification that was just dismissed.
        if (action == null) promote();
        SellanoMediaSession.get(this).handleIntentAction(action);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
