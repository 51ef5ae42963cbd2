package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file off the main thread and reports on the main thread whether it did.
 */
class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
