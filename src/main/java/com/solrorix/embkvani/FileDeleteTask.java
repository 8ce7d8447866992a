/*
 * An AsyncTask that deletes one file on a background thread and then passes the result to a
 * Callback on the main thread.
 */
package com.solrorix.embkvani;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path given to execute() off the main thread, then tells the callback
 * on the main thread whether it was deleted. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onDone(boolean bDeleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete() returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean bDeleted) {
        callback.onDone(bDeleted);
    }
}
