package com.sellano.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** J4 the OS's transport controls. */
public class TransportControlsTest extends Host {

    @Test public void osControlsReachTheListener() throws Exception {
        media.update("Song", "Singer", "Record", null, true, 42, 200, false);
        for (String m : new String[] {"onPlay", "onPause", "onStop", "onNext", "onPrevious",
                "onFastForward", "onRewind"}) os(m);
        os("onSeekTo", 5_000L);
        assertEquals(Arrays.asList("play@42000", "pause@42000", "stop@42000", "next@42000",
                "previous@42000", "seekforward@10000", "seekbackward@10000", "seek@5000"), heard);
    }

    @Test public void withNoListenerAnActionIsDropped() throws Exception {
        media.update("Song", "Singer", "Record", null, true, 42, 200, false);
        media.setListener(null);
        os("onPlay");
        assertTrue(heard.isEmpty());
    }
}
