/*
 * Writes the map that AudioCacheService.getMap returns for the FILENAME extra into the app-private
 * file of that name. One local broadcast follows: SAVED on success, or ERROR when no map is
 * registered or writing fails. Each start first moves the service to the foreground with the
 * shared notification.
 */
package com.cydevia.lagunissasabyan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes the map registered under FILENAME to the app's file of that name, off the main thread.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of the services that AudioCacheService starts in the foreground to write its files.
    static Notification foregroundNotification(Context context) {
        // AudioCacheSaver and AudioCacheUpdater both post this notification with id 1 on the
        // "audio_cache" channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered before super queues the intent for the worker thread;
        // IntentService stops itself once its queue is empty.
        startForeground(1, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(name);
        String action = "com.cydevia.lagunissasabyan.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces whatever the file held before, so a partial write leaves a
            // damaged file rather than the old one.
            try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                map.writeTo(out);
                action = "com.cydevia.lagunissasabyan.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Answered with ERROR.
            }
        }
        final Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied here, whereas the loader and updater copy every extra of the
        // request.
        answer.putExtra("com.cydevia.lagunissasabyan.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
