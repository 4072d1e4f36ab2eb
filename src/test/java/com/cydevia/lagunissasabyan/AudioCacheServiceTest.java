/*
 * Robolectric tests of AudioCacheService as a whole, run against a local HTTP server on a free
 * port that serves a 100000-byte audio body, a 404 and an HTML page. Each test starts the service
 * with START through ServiceHost and checks the local broadcasts it sends, the items it reports
 * and the files in its cache directory. statuses collects, in arrival order, the STATUS values of
 * the STATUS_CHANGE answers for one key.
 */
package com.cydevia.lagunissasabyan;

import static com.cydevia.lagunissasabyan.ServiceHost.PREFIX;
import static com.cydevia.lagunissasabyan.ServiceHost.cacheIntent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] audio = new byte[100000];
    private HttpServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; ++i) {
            // The body is 0 to 255 repeating, so a byte-for-byte comparison catches chunks that
            // were reordered or cut short.
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", 200, "audio/mpeg", audio);
        // The 404 must end in ERROR. page.mp3 has a good status code but an HTML content type, and
        // must end in ERROR as well.
        serve("/missing.mp3", 404, "text/plain", "not found".getBytes());
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        host = new ServiceHost();
        host.start(cacheIntent("START"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The length is sent in advance, so a download of this body has a known Content-Length
            // for TOTAL_BYTES.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Uses a file: URI, so no HTTP server is involved, and returns that URI because it is the
     * item's key.
     */
    private String downloadLocalFile(AudioCacheService service) throws Exception {
        final File source = folder.newFile("clip.mp3");
        Files.write(source.toPath(), audio);
        final String uri = source.toURI().toString();
        service.downloadFile(uri);
        host.waitFor("DOWNLOADED");
        return uri;
    }

    private List<String> statuses(String key) {
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : host.receivedAll("STATUS_CHANGE")) {
            // Status answers name the item in the FILE extra, not in FROM_URI.
            if (key.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void startMakesChannelAndRegistersReceivers() {
        final AudioCacheService service = host.bind();
        final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel used by the foreground notification must exist once START has run.
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        final Intent downloading = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra(PREFIX + "extra.FROM_URI", "http://example.invalid/a.mp3");
        downloading.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "");
        // A made-up downloader broadcast sent straight to LocalBroadcastManager checks that a
        // receiver is listening: a DOWNLOADING answer with the same FROM_URI must follow.
        LocalBroadcastManager.getInstance(host.application).sendBroadcast(downloading);
        assertEquals("http://example.invalid/a.mp3", host.waitFor("DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void downloadWritesFileIntoCacheThenFindsItInCache() throws Exception {
        final String uri = url("/song.mp3");
        final PendingIntent play = PendingIntent.getBroadcast(host.application, 0,
                new Intent(PREFIX + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(cacheIntent("DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        final Intent downloaded = host.waitFor("DOWNLOADED");

        final AudioCacheService service = host.bind();
        final String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        assertEquals(service.getFilePath(uri), path);
        // The file name comes from the URI's last segment, song.mp3, placed inside the cache
        // directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, host.waitFor("DOWNLOADING").getStringExtra(PREFIX + "extra.TO_PATH"));
        // Exactly these three status changes arrive, in this order, for the whole download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(service.isReady(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // AUTOPLAY together with an AUTOPLAY_INTENT makes that pending intent fire once the file
        // is in place.
        assertEquals(PREFIX + "test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());

        // A second request for a cached key answers ALREADY_IN_CACHE with the same path instead of
        // downloading again.
        service.downloadFile(uri);
        assertEquals(path, host.waitFor("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsGiveErrorAndLeaveNoFile() {
        final AudioCacheService service = host.bind();
        for (String uri : new String[] {url("/missing.mp3"), url("/page.mp3")}) {
            // Errors are counted before each request so that the wait, and the get below, pick out
            // the new ERROR answer.
            final int errors = host.receivedAll("ERROR").size();
            service.downloadFile(uri);
            host.runUntil(() -> host.receivedAll("ERROR").size() > errors);
            final Intent error = host.receivedAll("ERROR").get(errors);
            assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
            assertNotNull(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isReady(uri));
            // The .part file is deleted on failure and nothing is renamed into place, so there is
            // no file at the item's path.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertEquals(0, host.receivedAll("DOWNLOADED").size());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        final AudioCacheService service = host.bind();
        final String uri = downloadLocalFile(service);
        final File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        host.start(cacheIntent("DELETE").putExtra(PREFIX + "extra.FROM_URI", uri));
        // DELETED carries both the URI and the path of the file that was removed.
        final Intent deleted = host.waitFor("DELETED");
        assertEquals(uri, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isReady(uri));
        // Deleting puts the item back to READY and makes it not ready, but the item stays in the
        // map.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void boundClientQueriesAndSetsItems() {
        final AudioCacheService service = host.bind();
        final String key = "http://example.invalid/b.mp3";
        assertFalse(service.hasItem(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertEquals("", service.getFilePath(key));

        service.setItemState(key, CacheItem.Status.QUEUED);
        // The repeated QUEUED is not reported twice; statuses below shows it only once.
        service.setItemState(key, CacheItem.Status.QUEUED);
        service.setItemProgress(key, 40);
        assertEquals(40, service.getItem(key).progress);
        service.setItemProgressState(key, 100, CacheItem.Status.DOWNLOADED);
        service.setKeepFlag(key, true);
        host.runUntil(() -> true);

        assertTrue(service.hasItem(key));
        assertTrue(service.isReady(key));
        assertEquals(100, service.getItem(key).progress);
        // No file name was ever set, so it stays empty even though the item counts as ready.
        assertEquals("", service.getFileName(key));
        assertTrue(service.getCacheDirectory().endsWith("/cache/audio"));
        assertEquals(List.of("QUEUED", "DOWNLOADED"), statuses(key));
    }

    @Test
    public void itemsBeyondCapacityDropLeastRecentlyUsedWithItsFile() throws Exception {
        final AudioCacheService service = host.bind();
        final String uri = downloadLocalFile(service);
        final File file = new File(service.getFilePath(uri));

        // With capacity N, the downloaded item plus N new keys make N + 1 items. The downloaded
        // item is then the least recently used, so it is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); ++i) {
            service.setItemState("http://example.invalid/" + i + ".mp3", CacheItem.Status.QUEUED);
        }
        // The eviction shows up as a DELETED answer that names the evicted URI.
        assertEquals(uri, host.waitFor("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(service.hasItem(uri));
        assertFalse(file.exists());
        // 0.mp3, the oldest of the new keys, is still present, because only one entry was over
        // capacity.
        assertTrue(service.hasItem("http://example.invalid/0.mp3"));
    }
}
