/*
 * Tests how artwork URLs given to update() become album art in the session metadata and the
 * notification's large icon, with PNGs served over https by a local MockWebServer. Each test
 * queues responses, then calls show() to update, wait for the io thread's fetches and hand the
 * service its start intent, and reads art() back. Where a fetch must finish without the
 * notification being rebuilt, the test calls awaitFetches() alone.
 */
package com.sellano.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;

import java.io.ByteArrayOutputStream;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;

/** J3 artwork, from an https server on this machine. */
public class ArtworkTest extends Host {
    final MockWebServer web = new MockWebServer();

    {
        // The certificate names localhost so that the host in url() matches it, and the
        // process-wide default HttpsURLConnection factory is set to trust this certificate.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
    }

    @After public void stopServing() throws Exception { web.shutdown(); }

    String url(String path) { return "https://localhost:" + web.getPort() + path; }

    /**
     * A blank ARGB bitmap of the given size, encoded as lossless PNG, becomes the response body;
     * only its dimensions matter to the tests.
     */
    static MockResponse png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return new MockResponse().setBody(new Buffer().write(out.toByteArray()));
    }

    Bitmap art() throws Exception { return metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART); }

    void show(String art) throws Exception {
        play(true, 1, art);
        awaitFetches();
        deliver();
    }

    @Test public void largeArtworkIsFetchedOnceScaledAndShown() throws Exception {
        web.enqueue(png(1000, 600));
        show(url("/big.png"));
        // The test expects the longer side cut to 512 with the ratio kept: 600 × 512 / 1000 =
        // 307.2, read back as 307.
        assertEquals("512x307", art().getWidth() + "x" + art().getHeight());
        assertNotNull(shown().getLargeIcon());
        show(url("/big.png"));
        // The second show() with the same URL made no new request, so the first result was reused.
        assertEquals(1, web.getRequestCount());
        assertNotNull(art());
        // Null art removes both the metadata bitmap and the notification's large icon.
        show(null);
        assertNull(art());
        assertNull(shown().getLargeIcon());
    }

    @Test public void smallArtworkIsKeptAsItIs() throws Exception {
        web.enqueue(png(300, 200));
        show(url("/small.png"));
        // A 300x200 image is under 512 on both sides, so it comes back unscaled.
        assertEquals("300x200", art().getWidth() + "x" + art().getHeight());
    }

    @Test public void onlyHttpsIsFetched() throws Exception {
        MockWebServer plain = new MockWebServer();
        plain.enqueue(png(100, 100));
        show(plain.url("/plain.png").toString());
        // An http URL is never requested, so the plain server counts zero requests.
        assertEquals(0, plain.getRequestCount());
        assertNull(art());
        plain.shutdown();
    }

    @Test public void failedOrOutdatedFetchLeavesNoArtwork() throws Exception {
        web.enqueue(new MockResponse().setResponseCode(404));
        show(url("/missing.png"));
        assertNull(art());
        // Nothing is queued yet, so the fetch waits on the server until its URL is outdated.
        play(true, 1, url("/old.png"));
        // Replacing the art with null while /old.png waits makes that fetch outdated; the image
        // queued next lets it finish, and the test expects its result to be dropped.
        play(true, 1, null);
        web.enqueue(png(100, 100));
        awaitFetches();
        assertNull(art());
    }

    @Test public void fetchFinishingAfterClearIsDropped() throws Exception {
        // Nothing is queued yet, so the fetch waits on the server until after clear().
        play(true, 1, url("/late.png"));
        deliver();
        media.clear();
        // Releasing the waiting fetch only now, after clear(), checks that its result neither sets
        // art nor posts a notification.
        web.enqueue(png(100, 100));
        awaitFetches();
        assertNull(art());
        assertNull(shown());
        // The same track played again fetches its artwork anew.
        web.enqueue(png(100, 100));
        show(url("/late.png"));
        assertNotNull(art());
    }
}
