/*
 * Tests of AudioCacheMap on its own, each with a fresh map of the default capacity: merge
 * precedence, file names that never collide, and a JSON round trip.
 */
package com.cydevia.lagunissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    @Test
    public void mergeAddsOtherItemsAndOtherWins() {
        // Setting a status on an unknown key creates the item, which is how these calls fill the
        // maps.
        map.setStatus("a", CacheItem.Status.ERROR);
        map.setStatus("b", CacheItem.Status.QUEUED);
        final AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        other.setStatus("b", CacheItem.Status.DOWNLOADED);
        other.setStatus("c", CacheItem.Status.QUEUED);

        map.merge(other);
        // a exists only in this map and survives; b exists in both and takes the other's
        // DOWNLOADED.
        assertEquals(CacheItem.Status.ERROR, map.getItem("a").status);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("b").status);
        assertTrue(map.contains("c"));
    }

    @Test
    public void createdFileNamesAreNotUsedByOtherItems() {
        final String first = "http://one.invalid/audio/track%201.mp3";
        final String second = "http://two.invalid/audio/track%201.mp3";
        assertEquals("track_1.mp3", map.createFileName(first));
        // Once first owns track_1.mp3, asking for first again returns the same name because the
        // owner is excluded, while second, with the same last segment, gets the -1 suffix.
        map.setFileName(first, map.createFileName(first));
        assertEquals("track_1.mp3", map.createFileName(first));
        assertEquals("track_1-1.mp3", map.createFileName(second));
        // A URI ending in a slash gives no usable segment, so the fallback name "audio" comes back
        // with no extension.
        assertEquals("audio", map.createFileName("http://three.invalid/"));
    }

    @Test
    public void writtenMapReadsBackTheSameItems() throws Exception {
        map.setFileName("a", "a.mp3");
        map.setCached("a", true);
        map.setProgress("a", 70, CacheItem.Status.DOWNLOADED);
        // b only ever gets a status, so it reads back with cached false, the default.
        map.setStatus("b", CacheItem.Status.ERROR);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        final AudioCacheMap read = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        final CacheItem a = read.getItem("a");
        assertEquals("a.mp3", a.fileName);
        assertTrue(a.cached);
        assertEquals(70, a.progress);
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals(CacheItem.Status.ERROR, read.getItem("b").status);
        assertFalse(read.isCached("b"));
    }
}
