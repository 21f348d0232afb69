/*
 * Runs the altitude fill for a track buffer on a worker thread, then posts the result code to the
 * UI thread through ElevationTaskCallback, which passes it to the fetcher's onFetchDone.
 */
package com.brilanix.android.nadeuli.actions;

import java.nio.ByteBuffer;

class ElevationTask implements Runnable {
	final com.brilanix.android.nadeuli.actions.TrackMake.ElevationFetcher fetcher;
	final ByteBuffer buffer;
	final TrackMake make;

	ElevationTask(com.brilanix.android.nadeuli.actions.TrackMake.ElevationFetcher fetcher, ByteBuffer buffer,
				  TrackMake make) {
		this.fetcher = fetcher;
		this.buffer = buffer;
		this.make = make;
	}

	public void run() {
		int result = fetcher.fillElevations(buffer);
		make.runOnUiThread(new ElevationTaskCallback(this, result));
	}
}
