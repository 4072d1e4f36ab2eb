/*
 * Keeps per-URI CacheItem records in an access-ordered LinkedHashMap capped at a capacity. When an
 * insertion pushes the size past that capacity, the least recently used entry is dropped, and if
 * it was marked cached, its file under the external audio directory is deleted by a background
 * task. Public accessors lock on the map itself. setStatus calls statusListener after releasing
 * the lock, and only on a real change. writeTo and readFrom turn the items into a UTF-8 JSON array
 * and back, which is how the loader, saver and updater services persist a map in app files.
 */
package com.cydevia.lagunissasabyan;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// The cached items by key (the URI), least recently used first.
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteFinished(String key, String path, boolean result);
    }

    /**
     * Shared instance that keeps nothing: with capacity 0, each item added is removed again by
     * removeEldestEntry right after it is inserted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Optional; when null, status changes are not reported to anyone.
     */
    AudioCacheProvider.StatusListener statusListener;
    /**
     * Optional; receives the outcome of each file deletion that an eviction starts.
     */
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true flag orders entries by access, so every get (in getItem, isCached, item and the
        // path getters) moves the key to the end, while containsKey does not. Example with
        // capacity 2: put a, put b, get a, put c leaves b as the eldest, so b is dropped.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each insertion of a new key. At most one entry
                // goes per insertion, which holds the size at capacity once it is reached.
                if (size() > capacity) {
                    deleteDropped(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Runs inside the caller's lock, during a put. The file is deleted later by a DeleteFilesTask,
     * so it may still exist when the put returns. Items that are not cached, or that have no path
     * (storage unmounted or no file name), leave the map without touching disk.
     */
    private void deleteDropped(final String key, CacheItem item) {
        final String path = getPath(item.fileName);
        if (item.cached && !path.isEmpty()) {
            new DeleteFilesTask(
                    new DeleteFilesTask.Callback() {
                        @Override
                        public final void onFinished(boolean result) {
                            // deleteListener is read when the task finishes on the main thread,
                            // not at the moment the item was dropped.
                            if (deleteListener != null) {
                                deleteListener.onDeleteFinished(key, path, result);
                            }
                        }
                    })
                    .execute(path);
        }
    }

    /**
     * Get-or-create: every setter goes through here, so setting any field on an unknown key adds a
     * default item, and that insertion can evict the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // For an unknown key this returns a fresh default item that is not stored, so changes to
        // it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public void setStatus(String key, CacheItem.Status status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = item(key);
            // Comparing before assigning means that repeating the same status fires no listener
            // call.
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * These are two separately locked steps, so another thread may see the new progress before it
     * sees the new status.
     */
    public void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    // A file name from the URI's last segment that no other item uses.
    public synchronized String createFileName(String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        String name = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty()) {
            name = "audio";
        }
        // The check dot > 0 keeps a leading dot in the base, so a name like .mp3 is not split and
        // any number is appended after the whole name.
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Counts up from 1 until no other key uses the candidate. The key itself is excluded, so
        // asking again for a URI that already owns a name returns that same name. Example: if
        // another key holds track_1.mp3, the result is track_1-1.mp3, or track_1-2.mp3 if that is
        // taken too.
        for (int n = 1; isUsedByOther(candidate, uri); ++n) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * A linear scan over all items, called under the map's lock from createFileName. Iterating
     * entrySet leaves the access order unchanged.
     */
    private boolean isUsedByOther(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? getPath(item.fileName) : "";
    }

    /**
     * An empty result means there is no path: either external storage is not mounted or the item
     * has no file name yet.
     */
    private String getPath(String fileName) {
        final String directory = getDirectory();
        if (directory.isEmpty() || fileName.isEmpty()) {
            return "";
        }
        return new File(directory, fileName).getPath();
    }

    public String getDirectory() {
        if (!StorageState.isAvailable()) {
            return "";
        }
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cydevia.lagunissasabyan/cache/audio").getPath();
    }

    // Puts the other map's items into this one; the other's items win.
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken, so the two locks are never held together.
        final Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so keys already present take the other's CacheItem objects,
            // which both maps then share. Each new key may evict this map's eldest item and delete
            // its file.
            items.putAll(otherItems);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        // The JSON is built under the lock but written after the lock is released, so a slow
        // stream does not block other callers. Entries come out in access order, eldest first, and
        // a JSONException is turned into an IOException.
        final JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("cached", item.cached));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void readFrom(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        // Copies the whole stream into memory before any parsing; read returns -1 at the end of
        // the stream, which ends the loop.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        try {
            // If an entry fails partway through the array, the entries before it have already been
            // applied, and the exception is rethrown as an IOException.
            final JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < array.length(); ++i) {
                    final JSONObject object = array.getJSONObject(i);
                    // Keys go through item(), so a key already present is updated in place, and
                    // new keys count toward the capacity and can evict older items.
                    final CacheItem item = item(object.getString("key"));
                    item.fileName = object.getString("fileName");
                    // An unknown status name makes valueOf throw IllegalArgumentException, which
                    // the catch below handles.
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    item.cached = object.getBoolean("cached");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
