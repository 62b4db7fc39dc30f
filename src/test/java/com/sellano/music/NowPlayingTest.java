/*
 * Tests what update() publishes to the media session. Title, artist, album and duration in
 * milliseconds go into the metadata, and the playback state's position, speed and seek actions
 * follow the playing, duration and live arguments.
 */
package com.sellano.music;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;

/** J1 now playing: what update() publishes. */
public class NowPlayingTest extends Host {
    /**
     * Seek-to, rewind and fast-forward, checked together: each test masks the state's actions with
     * this value.
     */
    static final long SEEKS = PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_REWIND
            | PlaybackStateCompat.ACTION_FAST_FORWARD;

    @Test public void updatePublishesMetadataAndPlayingState() throws Exception {
        media.update("Song", "Singer", "Record", null, true, 12.3456, 200, false);
        assertEquals("Song/Singer/Record/200000", metadata().getString(METADATA_KEY_TITLE) + "/"
                + metadata().getString(METADATA_KEY_ARTIST) + "/" + metadata().getString(METADATA_KEY_ALBUM)
                + "/" + metadata().getLong(METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        // 12.3456 s is 12345.6 ms, published rounded to 12346; the 200 s duration above became
        // 200000 ms.
        assertEquals(12_346, state().getPosition());
        assertEquals(1f, state().getPlaybackSpeed(), 0);
        assertEquals(SEEKS, state().getActions() & SEEKS);
        assertTrue(media.isActive() && media.isPlaying() && session().isActive());
    }

    @Test public void pausedWithNullTextsAndNegativePosition() throws Exception {
        media.update(null, null, null, null, false, -3, 60, false);
        // Null texts come back as empty strings, so the three join to "//".
        assertEquals("//", metadata().getString(METADATA_KEY_TITLE) + "/"
                + metadata().getString(METADATA_KEY_ARTIST) + "/" + metadata().getString(METADATA_KEY_ALBUM));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        // A negative position is published as 0, and paused means speed 0 where playing gave 1.
        assertEquals(0, state().getPosition());
        assertEquals(0f, state().getPlaybackSpeed(), 0);
    }

    @Test public void liveHasNoDurationPositionOrSeeking() throws Exception {
        media.update("Radio", "", "", null, true, 30, 200, true);
        // A live stream publishes duration -1 and an unknown position, whatever duration and
        // position were passed.
        assertEquals(-1, metadata().getLong(METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, state().getPosition());
        assertEquals(0, state().getActions() & SEEKS);
    }

    @Test public void unknownDurationOffersNoSeeking() throws Exception {
        media.update("Song", "", "", null, true, 30, 0, false);
        // Duration 0 counts as unknown: the track is not live, yet no seek action is offered.
        assertEquals(0, state().getActions() & SEEKS);
    }
}
