/*
 * Activity base class that forwards its destroy, pause and resume lifecycle callbacks to the
 * MapView registered through setMapView, and skips them while no view has registered.
 */
package com.brilanix.maps.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected MapView mapView;
	final void setMapView(MapView mapView) {
		this.mapView = mapView;
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
        	mapView.destroy();
        }
    }

    @Override
	protected void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.pause();
		}
	}


    @Override
	protected void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.resume();
		}
	}
}
