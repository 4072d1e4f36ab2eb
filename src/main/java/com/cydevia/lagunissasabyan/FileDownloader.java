/*
 * Streams FROM_URI through URLConnection into a sibling TO_PATH.part file, then renames it onto
 * TO_PATH, so the target appears only once it is complete. Local broadcasts report DOWNLOADING,
 * then one PROGRESS per chunk read, then DOWNLOADED, or ERROR with the exception text; each one
 * copies all request extras. An optional ACCEPT_HEADER is sent. HTTP status codes of 400 and up
 * fail, and so does a Content-Type that starts with any entry of UNACCEPTABLE_MIME_TYPES, before
 * any body is read.
 */
package com.cydevia.lagunissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

// Downloads FROM_URI into TO_PATH off the main thread, one request after another.
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String uri = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.FROM_URI");
        final String path = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.cydevia.lagunissasabyan.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cydevia.lagunissasabyan.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before connecting, so receivers hear of the download even when the connection fails
        // at once.
        broadcast(answer(intent, "com.cydevia.lagunissasabyan.FileDownloader.broadcast.DOWNLOADING"));
        final File partFile = new File(path + ".part");
        try {
            final URLConnection connection = new URL(uri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                // getResponseCode sends the request; connections that are not HTTP, such as file:
                // URIs, skip this check.
                final int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + ": " + uri);
                }
            }
            final String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // A prefix match on the lowercased header, so the entry text/html also rejects
                    // "text/html; charset=utf-8".
                    if (type.toLowerCase(Locale.ROOT).startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type + ": " + uri);
                    }
                }
            }
            // This is -1 when no length is known, and it is passed on unchanged as TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                // With this 64 KiB buffer, a 100000-byte body gives at least two PROGRESS
                // broadcasts, each with the running byte count.
                final byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    received += count;
                    final Intent progress = answer(intent, "com.cydevia.lagunissasabyan.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.cydevia.lagunissasabyan.extra.PROGRESS_BYTES", received);
                    progress.putExtra("com.cydevia.lagunissasabyan.extra.TOTAL_BYTES", total);
                    broadcast(progress);
                }
            }
            // renameTo reports failure by returning false rather than throwing, so the failure is
            // turned into an IOException to reach the cleanup below.
            if (!partFile.renameTo(new File(path))) {
                throw new IOException("Unable to write " + path);
            }
            broadcast(answer(intent, "com.cydevia.lagunissasabyan.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // Removes the partial file; the file at TO_PATH is left as it was.
            partFile.delete();
            final Intent error = answer(intent, "com.cydevia.lagunissasabyan.FileDownloader.broadcast.ERROR");
            error.putExtra("com.cydevia.lagunissasabyan.extra.ERROR_MESSAGE", e.toString());
            broadcast(error);
        }
    }

    // An answer carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT.
    private static Intent answer(Intent request, String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
