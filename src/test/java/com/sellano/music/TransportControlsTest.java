/*
 * Tests that the OS's transport-control calls reach the listener, with os() invoking the session's
 * callback stub by reflection.
 */
package com.sellano.music;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** J4 the OS's transport controls. */
public class TransportControlsTest extends Host {

    @Test public void osControlsReachTheListener() throws Exception {
        play(true, 42, null);
        for (String m : "onPlay onPause onStop onNext onPrevious onFastForward onRewind".split(" ")) os(m);
        os("onSeekTo", 5_000L);
        // Fast-forward and rewind report 10000 instead of the 42000 position; seek passes its own
        // target.
        assertEquals(Arrays.asList("play@42000", "pause@42000", "stop@42000", "next@42000",
                "previous@42000", "seekforward@10000", "seekbackward@10000", "seek@5000"), heard);
    }

    @Test public void withNoListenerAnActionIsDropped() throws Exception {
        play(true, 42, null);
        media.setListener(null);
        // With the listener removed after play(), the call is dropped.
        os("onPlay");
        assertEquals(Collections.emptyList(), heard);
    }
}
