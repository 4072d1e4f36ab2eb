/*
 * Robolectric tests of how AudioCacheService moves its map to and from app-private files. They
 * cover saving on request or only when something changed, switching to and reloading files,
 * merging an old file in, and recording a download in the file that was current when it began.
 * Each test starts the service with START and binds to it. readFile and writeFile use a standalone
 * AudioCacheMap to inspect files or prepare them directly.
 */
package com.cydevia.lagunissasabyan;

import static com.cydevia.lagunissasabyan.ServiceHost.PREFIX;
import static com.cydevia.lagunissasabyan.ServiceHost.cacheIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new ServiceHost();
        host.start(cacheIntent("START"));
        service = host.bind();
    }

    /**
     * getFileStreamPath points into the same app files directory that openFileOutput writes to, so
     * this reads exactly what the services saved.
     */
    private AudioCacheMap readFile(String name) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = new FileInputStream(host.application.getFileStreamPath(name))) {
            map.readFrom(in);
        }
        return map;
    }

    /**
     * Replaces the file with one that holds a single DOWNLOADED item for key.
     */
    private void writeFile(String name, String key) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        try (OutputStream out = host.application.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Test
    public void saveCacheWritesNamedFileOnlyIfChangedWhenAsked() throws Exception {
        service.setItemState("http://example.invalid/a.mp3", CacheItem.Status.QUEUED);
        host.start(cacheIntent("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "j4"));
        assertEquals("j4", host.waitFor("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        // Reading QUEUED back from the file shows that the save wrote the service's live map.
        assertEquals(CacheItem.Status.QUEUED, readFile("j4").getItem("http://example.invalid/a.mp3").status);

        final Intent onlyIfChanged = cacheIntent("SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "j4")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        host.start(onlyIfChanged);
        host.runUntil(() -> true);
        // Nothing changed since the first save, so the ONLY_IF_CHANGED request must start no
        // service at all.
        assertEquals(null, shadowOf(host.application).peekNextStartedService());

        Thread.sleep(5);
        // A new item after the save counts as a change, so the same request now yields a second
        // SAVED.
        service.setItemState("http://example.invalid/b.mp3", CacheItem.Status.QUEUED);
        host.start(onlyIfChanged);
        host.runUntil(() -> host.receivedAll("SAVED").size() == 2);
        assertTrue(readFile("j4").contains("http://example.invalid/b.mp3"));
    }

    @Test
    public void switchToFileLoadsItAndLoadCacheReloadsIt() throws Exception {
        writeFile("j5", "http://example.invalid/a.mp3");
        // switchToFile loads j5 in the background; the LOADED answer names the file, and the item
        // from it then shows through the service.
        service.switchToFile("j5", false);
        assertEquals("j5", host.waitFor("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://example.invalid/a.mp3").status);

        // After j5 is rewritten with only b.mp3 and reloaded, a.mp3 is still present, so
        // LOAD_CACHE adds to the items in memory rather than replacing them.
        writeFile("j5", "http://example.invalid/b.mp3");
        host.start(cacheIntent("LOAD_CACHE"));
        host.runUntil(() -> host.receivedAll("LOADED").size() == 2);
        assertTrue(service.hasItem("http://example.invalid/b.mp3"));
        assertTrue(service.hasItem("http://example.invalid/a.mp3"));
    }

    @Test
    public void switchToMissingFileGivesError() {
        service.switchToFile("j5-missing", false);
        // A missing file gives an ERROR answer whose FILE extra is empty, and no LOADED at all.
        assertEquals("", host.waitFor("ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(host.receivedAll("LOADED").isEmpty());
    }

    @Test
    public void loaderMergesOldFileIntoCurrentAndDeletesIt() throws Exception {
        writeFile("j6-old", "http://example.invalid/old.mp3");
        service.setItemState("http://example.invalid/current.mp3", CacheItem.Status.QUEUED);
        final File old = host.application.getFileStreamPath("j6-old");

        // The loader is started directly. Because the loader copies all extras, MERGE_AND_DELETE
        // comes back in LOADED, and the old file is then expected to vanish.
        host.start(new Intent(host.application, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "j6-old")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        assertEquals("j6-old", host.waitFor("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        host.runUntil(() -> !old.exists());

        assertTrue(service.hasItem("http://example.invalid/old.mp3"));
        // The current item keeps QUEUED, so merging the old file adds items without resetting
        // those already held.
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://example.invalid/current.mp3").status);
        // Once it is deleted, the service reports the old file name as not found.
        assertTrue(AudioCacheService.isNotFound(host.application, "j6-old"));
    }

    @Test
    public void downloadFinishedAfterSwitchIsRecordedInItsFile() throws Exception {
        final File source = folder.newFile("late.mp3");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        final String uri = source.toURI().toString();
        final PendingIntent play = PendingIntent.getBroadcast(host.application, 0,
                new Intent(PREFIX + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The download starts while j7-a is current; switching to j7-b before it ends must still
        // record the result in j7-a rather than in the live map.
        service.switchToFile("j7-a", false);
        service.download(uri, false, true, play);
        service.switchToFile("j7-b", false);
        final Intent downloaded = host.waitFor("DOWNLOADED");

        assertEquals(uri, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(new File(downloaded.getStringExtra(PREFIX + "extra.TO_PATH")).exists());
        final AudioCacheMap saved = readFile("j7-a");
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
        assertFalse(service.hasItem(uri));
        // The pending intent passed to download is sent after the file arrives, even though the
        // file was switched in between.
        assertEquals(PREFIX + "test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground once the download work is finished.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
