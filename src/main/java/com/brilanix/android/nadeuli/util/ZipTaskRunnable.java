/*
 * Runs createZipArchive on the worker thread started by ZipTask.start. It then posts the result
 * through ZipResultRunnable to the activity's UI thread, so finishBackup can close the dialog and
 * start the chooser there.
 */
package com.brilanix.android.nadeuli.util;

import android.app.Activity;
import android.net.Uri;

class ZipTaskRunnable implements Runnable {
    final BackupHelper.ZipTask zipTask;
    final Activity activity;
    final Uri uri;
    ZipTaskRunnable(BackupHelper.ZipTask zipTask, Activity activity, Uri uri) {
        this.zipTask = zipTask;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        final boolean success = zipTask.createZipArchive(activity, uri);
        activity.runOnUiThread(new ZipResultRunnable(this, success));
    }
}
