/*
 * Carries the worker's success flag to the UI thread and passes it, with the activity and uri held
 * by ZipTaskRunnable, to finishBackup.
 */
package com.brilanix.android.nadeuli.util;

class ZipResultRunnable implements Runnable {
    final ZipTaskRunnable outer;
    final boolean success;

    ZipResultRunnable(ZipTaskRunnable outer, boolean success) {
        this.outer = outer;
        this.success = success;
    }

    @Override
    public void run() {
        outer.zipTask.finishBackup(outer.activity, success, outer.uri);
    }
}
