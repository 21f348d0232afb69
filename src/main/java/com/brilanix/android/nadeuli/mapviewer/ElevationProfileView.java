package com.brilanix.android.nadeuli.mapviewer;

import android.app.Activity;
import android.content.Context;

import com.brilanix.android.nadeuli.actions.utils.GraphCanvas;

import app.track.TrackStats;

/**
 * Altitude profile of one track, shown under the map while the track is selected.
 */
public class ElevationProfileView extends GraphCanvas {
	public TrackStats profileData;

	ElevationProfileView(Context context, int trackId) {
		super(context, null);
		// The context must be an Activity or the cast throws; loaded stats go to update for this
		// track.
		profileData = new TrackStats((Activity) context, stats -> update(trackId, stats));
		profileData.loadInBackground((Activity) context, trackId);
	}

	void releaseBitmap() {
		reset();
	}
}
