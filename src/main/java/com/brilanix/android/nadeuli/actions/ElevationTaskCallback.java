/*
 * On the UI thread, hands the finished task's activity, buffer and result code to the fetcher's
 * onFetchDone.
 */
package com.brilanix.android.nadeuli.actions;

class ElevationTaskCallback implements Runnable {
	final ElevationTask task;
	final int result;

	ElevationTaskCallback(ElevationTask task, int result) {
		this.task = task;
		this.result = result;
	}

	public void run() {
		task.fetcher.onFetchDone(task.make, task.buffer, result);
	}
}
