/*
 * Mirrors the player's now-playing state into a MediaSessionCompat and a media notification, and
 * routes OS transport controls and notification button taps back to one Listener. A single
 * process-wide instance from get() holds the state; update() normalizes and stores it, then
 * apply() republishes metadata and playback state, starts or updates MediaPlaybackService, and
 * arms a delayed demotion while paused. Artwork is fetched on one background thread and applied
 * only if its URL is still current and the session still active. clear() cancels the timer,
 * deactivates the session, stops the service and removes the notification. Shared fields are
 * guarded by this object's monitor, which the main-thread timer and the fetch thread also take.
 */
package com.sellano.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SellanoMediaSession — mirrors the player's now-playing state (title/artist/artwork/
 * progress/playing) into an Android {@link MediaSessionCompat} plus a media
 * notification, so the OS media controls can see and drive it.
 *
 * Transport controls the OS sends (play/pause/next/prev/seek) and notification
 * button taps are forwarded to the {@link Listener}.
 */
public final class SellanoMediaSession {

    /**
     * These action strings are set on intents sent to MediaPlaybackService and matched again in
     * handleIntentAction, so both sides must use the same values.
     */
    public static final String ACTION_NEXT = "com.sellano.music.media.NEXT";
    public static final String ACTION_PAUSE = "com.sellano.music.media.PAUSE";
    public static final String ACTION_PLAY = "com.sellano.music.media.PLAY";
    public static final String ACTION_PREVIOUS = "com.sellano.music.media.PREVIOUS";
    public static final String CHANNEL_ID = "sellano_playback";
    /**
     * Used by notifySafely to post and by clear to cancel, so both address the same notification.
     */
    public static final int NOTIFICATION_ID = 7301;

    /**
     * 1,800,000 ms is 30 minutes, the wait apply() schedules while paused before demoteLater runs.
     */
    private static final long PAUSED_KEEPALIVE_MS = 1_800_000L;
    /**
     * Passed as the second argument for fast-forward and rewind, so there the listener receives a
     * 10,000 ms step, not a position.
     */
    private static final long SEEK_STEP_MS = 10_000;

    /** Receives transport actions from the media session and the notification. */
    public interface Listener { void onAction(String action, long positionMs); }

    private static SellanoMediaSession instance;
    private final Context app;
    private final MediaSessionCompat session;
    private Listener listener;

    /**
     * Single-threaded, so artwork fetches run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String title = "", artist = "", album = "";
    private String artworkUrl = null;
    private Bitmap artwork = null;
    /**
     * When live is set, apply() publishes no duration, an unknown position and no seek actions.
     */
    private boolean playing = false, live = false;
    private long positionMs = 0, durationMs = 0;
    /**
     * Set by update() and cleared by clear(); demoteLater and loadArtwork check it so work
     * finishing after clear() does nothing.
     */
    private boolean active = false;

    private SellanoMediaSession(Context context) {
        // Note: `context` may be already app-context when called from get().
        this.app = context;
        session = new MediaSessionCompat(app, "SELLANO");
        session.setCallback(new MediaSessionCompat.Callback() {
            // Callbacks pass the last positionMs given to update(), not a live playback position.
            @Override public void onPlay()          { emit("play", positionMs); }
            @Override public void onPause()         { emit("pause", positionMs); }
            @Override public void onStop()          { emit("stop", positionMs); }
            @Override public void onFastForward()   { emit("seekforward", SEEK_STEP_MS); }
            @Override public void onRewind()        { emit("seekbackward", SEEK_STEP_MS); }
            @Override public void onSkipToNext()    { emit("next", positionMs); }
            @Override public void onSkipToPrevious(){ emit("previous", positionMs); }
            @Override public void onSeekTo(long pos){ emit("seek", pos); }
        });
        // The launch intent can be null when the package has no launcher activity; then no session
        // activity is set.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch != null) {
            session.setSessionActivity(PendingIntent.getActivity(app, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The constructor runs once per process through get(), so the channel is created once.
        createChannel();
    }

    /**
     * Only the application context is kept, so the singleton never holds an Activity.
     */
    public static synchronized SellanoMediaSession get(Context ctx) {
        if (instance == null) instance = new SellanoMediaSession(ctx.getApplicationContext());
        return instance;
    }

    public synchronized void setListener(Listener l) { listener = l; }

    /**
     * The listener is read under the lock but invoked outside it, so slow listener work does not
     * block other threads calling synchronized methods; with no listener the action is dropped.
     */
    private void emit(String action, long posMs) {
        Listener l; synchronized (this) { l = listener; }
        if (l != null) l.onAction(action, posMs);
    }

    /** Forward a notification button tap (PLAY/PAUSE/NEXT/PREVIOUS) to the listener. */
    public void handleIntentAction(String a) {
        // Null or unrecognized actions fall through every branch and are ignored.
        if      (ACTION_PLAY.equals(a)) emit("play", positionMs);
        else if (ACTION_PAUSE.equals(a)) emit("pause", positionMs);
        else if (ACTION_NEXT.equals(a)) emit("next", positionMs);
        else if (ACTION_PREVIOUS.equals(a)) emit("previous", positionMs);
    }

    /** Updates the now-playing state and republishes it to the session. */
    public synchronized void update(String t, String a, String alb, String art,
                                    boolean isPlaying, double pos, double dur, boolean isLive) {
        title = t == null ? "" : t;
        artist = a == null ? "" : a;
        album = alb == null ? "" : alb;
        playing = isPlaying;
        live = isLive;
        // pos and dur arrive in seconds; for example 12.3456 rounds to 12346 ms, and negative
        // values become 0.
        positionMs = Math.max(0, Math.round(pos * 1000));
        durationMs = isLive ? 0 : Math.max(0, Math.round(dur * 1000));
        // Set before any fetch starts, so that fetch's active check can pass when it finishes.
        active = true;

        // Only https URLs are fetched; anything else counts as no artwork.
        String next = (art != null && art.startsWith("https://")) ? art : null;
        // Passing the same URL again is no change, so the current bitmap is kept and no refetch
        // happens; switching from a URL to null is a change and drops the artwork.
        boolean changed = (next == null) ? artworkUrl != null : !next.equals(artworkUrl);
        if (changed) {
            artworkUrl = next;
            // The old bitmap is dropped at once so apply() does not publish stale art while the
            // new one loads.
            artwork = null;
            if (next != null) loadArtwork(next);
        }
        apply();
    }

    public synchronized boolean isPlaying() { return playing; }

    public synchronized boolean isActive() { return active; }

    /** Tear everything down. */
    public synchronized void clear() {
        // Removing the pending demotion first keeps it from reposting the notification after
        // teardown.
        main.removeCallbacks(demoteLater);
        active = false; playing = false;
        session.setActive(false);
        MediaPlaybackService.stop(app);
        NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID);
    }

    // ─── internals ────────────────────────────────────────────────────────────
    private void apply() {
        // Live streams publish a duration of -1.
        MediaMetadataCompat.Builder md = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, live ? -1 : durationMs);
        if (artwork != null) md.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
        session.setMetadata(md.build());

        long actions = PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        // Seek, rewind and fast-forward are offered only for non-live tracks with a known
        // duration; with durationMs 0, controllers get only play, pause, stop and skip.
        if (!live && durationMs > 0) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_REWIND
                    | PlaybackStateCompat.ACTION_FAST_FORWARD;
        }
        // The position, the elapsedRealtime timestamp and speed 1 let controllers extrapolate
        // progress while playing; speed 0 freezes it when paused.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING
                                  : PlaybackStateCompat.STATE_PAUSED,
                        live ? PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN : positionMs,
                        playing ? 1f : 0f, SystemClock.elapsedRealtime())
                .build());
        session.setActive(true);

        // While paused, demote the playback service after a keepalive delay.
        // Any later update or clear() cancels the pending timer.
        main.removeCallbacks(demoteLater);
        // The service is started or updated on every apply(), whether playing or paused.
        MediaPlaybackService.startOrUpdate(app);
        // Only the paused state arms the timer; while playing, the removeCallbacks above leaves
        // none pending.
        if (!playing) main.postDelayed(demoteLater, PAUSED_KEEPALIVE_MS);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable demoteLater = () -> {
        synchronized (SellanoMediaSession.this) {
            // Rechecked under the lock, so a resumed or cleared session is not demoted.
            if (!playing && active) {
                MediaPlaybackService.demote();
                // The notification is reposted after demotion; because playing is false it is not
                // ongoing and can be dismissed.
                notifySafely(buildNotification());
            }
        }
    };

    private void notifySafely(Notification n) {
        // If the permission is denied, the notification is silently not shown.
        try { NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, n); }
        catch (SecurityException ignored) { /* POST_NOTIFICATIONS denied */ }
    }

    /** Build the media notification (MediaStyle) with the system transport icons. */
    public synchronized Notification buildNotification() {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_sellano)
                .setContentTitle(title)
                .setContentText(artist)
                .setSubText(album)
                .setLargeIcon(artwork)
                .setContentIntent(session.getController().getSessionActivity())
                // Dismissing the notification sends PAUSE; it is only dismissible while paused.
                .setDeleteIntent(actionIntent(ACTION_PAUSE))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true).setShowWhen(false)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, "Previous",
                        actionIntent(ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play",
                        actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, "Next",
                        actionIntent(ACTION_NEXT))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        return nb.build();
    }

    /**
     * Each action gets its own request code from its hash, giving it a separate PendingIntent;
     * FLAG_UPDATE_CURRENT refreshes an existing match instead of creating a duplicate.
     */
    private PendingIntent actionIntent(String action) {
        Intent i = new Intent(app, MediaPlaybackService.class).setAction(action);
        return PendingIntent.getService(app, action.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createChannel() {
        // Notification channels exist only from API 26, so earlier versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Playback",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shows what SELLANO is playing, with playback controls");
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private void loadArtwork(String url) {
        io.execute(() -> {
            Bitmap bmp = null;
            HttpURLConnection c = null;
            try {
                // The network work runs on the io thread without holding the lock, so synchronized
                // callers are not blocked by the download.
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                try (InputStream in = c.getInputStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                }
                // An image larger than 512 in either dimension is scaled to 512 on its longer
                // side, keeping its shape; for example, 1000×600 becomes 512×307, while 300×300
                // is kept as is.
                if (bmp != null && (bmp.getWidth() > 512 || bmp.getHeight() > 512)) {
                    float scale = 512f / Math.max(bmp.getWidth(), bmp.getHeight());
                    bmp = Bitmap.createScaledBitmap(bmp,
                            Math.max(1, Math.round(bmp.getWidth() * scale)),
                            Math.max(1, Math.round(bmp.getHeight() * scale)), true);
                }
            } catch (Exception ignored) {
                // Any exception, including a timeout or a failed connection, leaves no bitmap, so
                // artwork simply stays absent.
                bmp = null; // Fall back to no artwork.
            } finally { if (c != null) c.disconnect(); }

            synchronized (SellanoMediaSession.this) {
                // Drop late fetches if the track changed underneath us or we
                // were explicitly cleared while the fetch was in flight.
                if (bmp != null && url.equals(artworkUrl) && active) {
                    artwork = bmp;
                    // apply() republishes with the bitmap and, like any apply(), also refreshes
                    // the service and re-arms the paused timer.
                    apply();
                } else if (!active && url.equals(artworkUrl)) {
                    // Cleared while in flight: forget the URL, so the next update with it fetches
                    // again.
                    artworkUrl = null;
                }
            }
        });
    }
}
