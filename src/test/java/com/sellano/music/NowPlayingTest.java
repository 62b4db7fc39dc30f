package com.sellano.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;

/** J1 now playing: what update() publishes. */
public class NowPlayingTest extends Host {
    static final long SEEKS = PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_REWIND
            | PlaybackStateCompat.ACTION_FAST_FORWARD;

    @Test public void updatePublishesMetadataAndPlayingState() throws Exception {
        media.update("Song", "Singer", "Record", null, true, 12.3456, 200, false);
        MediaMetadataCompat md = metadata();
        assertEquals("Song", md.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Singer", md.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Record", md.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(200_000, md.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        PlaybackStateCompat st = state();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, st.getState());
        assertEquals(12_346, st.getPosition());
        assertEquals(1f, st.getPlaybackSpeed(), 0);
        assertEquals(SEEKS | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE, st.getActions());
        assertTrue(media.isActive() && media.isPlaying() && session().isActive());
    }

    @Test public void pausedNullTextsAndNegativePosition() throws Exception {
        media.update(null, null, null, null, false, -3, 60, false);
        MediaMetadataCompat md = metadata();
        assertEquals("", md.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("", md.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("", md.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        PlaybackStateCompat st = state();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, st.getState());
        assertEquals(0, st.getPosition());
        assertEquals(0f, st.getPlaybackSpeed(), 0);
    }

    @Test public void liveHasNoDurationPositionOrSeeking() throws Exception {
        media.update("Radio", "", "", null, true, 30, 200, true);
        assertEquals(-1, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, state().getPosition());
        assertEquals(0, state().getActions() & SEEKS);
    }

    @Test public void unknownDurationOffersNoSeeking() throws Exception {
        media.update("Song", "", "", null, true, 30, 0, false);
        assertEquals(0, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(0, state().getActions() & SEEKS);
    }
}
