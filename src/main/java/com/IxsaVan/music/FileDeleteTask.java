/*
 * Takes one task per batch of paths. It deletes in doInBackground and hands the combined result to
 * the callback on the main thread.
 */
package com.IxsaVan.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths given to execute off the main thread and reports whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean isSuccess);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean isSuccess = true;
        for (String path : paths) {
            // Uses &= rather than &&, so every path is tried after a failure. A path with no file
            // counts as a failure because delete returns false; no paths at all gives true.
            isSuccess &= new File(path).delete();
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onResult(isSuccess);
    }
}
