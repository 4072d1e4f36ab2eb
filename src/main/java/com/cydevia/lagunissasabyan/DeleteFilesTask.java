/*
 * Takes file paths as execute arguments, deletes each existing one on a background thread, and
 * tells the callback whether every existing file was removed.
 */
package com.cydevia.lagunissasabyan;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread; the callback runs on the main thread.
class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onFinished(boolean result);
    }

    private final Callback callback;

    DeleteFilesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            final File file = new File(path);
            // A path that does not exist counts as deleted, so files that are already gone, or no
            // paths at all, still give true.
            if (file.exists() && !file.delete()) {
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onFinished(result);
    }
}
