/*
 * Acts only on SET_DOWNLOADED. It takes the map registered under AUDIO_CACHE_FILENAME, or reads
 * that file into a new map (starting empty when the file is missing). It marks KEY as cached and
 * DOWNLOADED with the file name taken from PATH, then writes the map back to the same file. A
 * SAVED or ERROR broadcast that copies the request's extras follows. Like the saver, it runs in
 * the foreground while it works.
 */
package com.cydevia.lagunissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Records a finished download in the cache file AUDIO_CACHE_FILENAME, which is not the current one.
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no answer is broadcast for it.
        if (!"com.cydevia.lagunissasabyan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.KEY");
        final String path = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.PATH");
        String action = "com.cydevia.lagunissasabyan.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(name);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try (InputStream in = openFileInput(name)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A new cache file starts empty.
                }
            }
            // Only the last path component is stored, because the map rebuilds full paths from its
            // own directory; for example, .../cache/audio/song.mp3 is stored as song.mp3.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when the map came from AudioCacheService, so the file on
            // disk holds the change at once.
            try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException e) {
            action = "com.cydevia.lagunissasabyan.AudioCacheUpdater.broadcast.ERROR";
        }
        // The answer carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back.
        final Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
