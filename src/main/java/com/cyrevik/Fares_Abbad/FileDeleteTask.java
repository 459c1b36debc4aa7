/*
 * Deletes each given path on the AsyncTask worker thread, then hands one combined result to the
 * callback on the main thread.
 */
package com.cyrevik.Fares_Abbad;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells its callback on the main thread whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread when the task ends. */
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only if the file still exists, so a path that was already
            // missing does not make the result false.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
