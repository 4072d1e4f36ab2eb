/*
 * Handles each request on the IntentService worker thread: it opens the app-private file named by
 * the FILENAME extra, parses it into a fresh AudioCacheMap with the default capacity and passes
 * that map to AudioCacheService.registerMap under the same name. One local broadcast then goes
 * out, and its action tells the outcome: LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.cydevia.lagunissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads the app's file FILENAME into a new map off the main thread and registers it under that name.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
        String action;
        // The missing-file catch must come before the IOException one because it is the narrower
        // type. A missing file gives FILE_NOT_FOUND; any other read or JSON failure gives ERROR.
        try (InputStream in = openFileInput(name)) {
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.readFrom(in);
            // This line is reached only when readFrom returned without an exception, so a map
            // whose parse failed is never registered.
            AudioCacheService.registerMap(name, map);
            action = "com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.cydevia.lagunissasabyan.AudioCacheLoader.broadcast.ERROR";
        }
        // The answer carries FILENAME and MERGE_AND_DELETE back.
        final Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
