/*
 * Keeps the map centre in two forms, E7Point latitude/longitude and projected pixels at the
 * current zoom, and keeps them in step. setCenter projects a new position to pixels, moveCenter
 * turns a pixel drag back into coordinates, and recalculate reprojects after a zoom change. After
 * a change the owning MapView notifies its listener and schedules a coalesced redraw.
 */
package com.brilanix.maps.android.maps;

import android.graphics.Point;

import geo.map.E7Point;
import geo.map.MapProviderRegistry;

public class MapViewPosition {
    /**
     * Largest valid pixel coordinate at the current zoom, world size minus one; centres are
     * clamped to 0..maxPixel.
     */
    public static int maxPixel;
    private final MapView mapView;

    /**
     * Centre state is static and shared by all MapView instances, so it is written under the class
     * lock.
     */
    public static final E7Point centerLatLong = new E7Point(0, 0);
    public static Point centerPixel = new Point(0, 0);

    /**
     *
     * @return latitude and longitude of map center
     */
    synchronized public E7Point getCenterLatLong() {
        return centerLatLong;
    }
    /**
     * Returns false for an unchanged position so setCenter skips the redraw. The listener is
     * called after the lock is released.
     */
    private boolean updateCenter(E7Point position) {
        synchronized (MapViewPosition.class) {
            if (centerLatLong.latitude == position.latitude && centerLatLong.longitude == position.longitude) {
                return false;
            }
            centerLatLong.latitude = position.latitude;
            centerLatLong.longitude = position.longitude;
            Point centerPoint = MapProviderRegistry.provider.project(centerLatLong.longitude, centerLatLong.latitude, ZoomControlsOverlay.getCurrentZoom());
            centerPixel.x = centerPoint.x;
            centerPixel.y = centerPoint.y;
        }
        mapView.notifyCenterChanged(centerLatLong);
        return true;
    }
	MapViewPosition(MapView mapView) {
		this.mapView = mapView;
		maxPixel = MapProviderRegistry.provider.getWorldSize(ZoomControlsOverlay.getCurrentZoom()) - 1;
	}
	/**
	 * Static synchronized, so it holds the same class lock as the other writers of the centre.
	 */
	public static synchronized void recalculate() {
		int zoomLevel = ZoomControlsOverlay.getCurrentZoom();
		maxPixel = MapProviderRegistry.provider.getWorldSize(zoomLevel) - 1;
		Point point = MapProviderRegistry.provider.project(centerLatLong.longitude, centerLatLong.latitude, zoomLevel);
		centerPixel.x = point.x;
		centerPixel.y = point.y;
	}
	/**
	 * Moves the centre opposite to the drag, then clamps it; e.g. centre x 10 and dx 25 give -15,
	 * clamped to 0. If fromPixels returns null, latitude and longitude keep their old values while
	 * the pixel centre still moves.
	 */
	public void moveCenter(float dx, float dy) {
		synchronized (MapViewPosition.class){
            int centPixelX = centerPixel.x - (int) dx;
            int centPixelY = centerPixel.y - (int) dy;
            centPixelX = centPixelX < 0 ? 0 : (centPixelX > maxPixel) ? maxPixel : centPixelX; 
            centPixelY = centPixelY > maxPixel ? maxPixel :(centPixelY < 0) ? 0 : centPixelY;
            E7Point newPosition = MapProviderRegistry.provider.fromPixels(centPixelX, centPixelY, ZoomControlsOverlay.getCurrentZoom());
            if (newPosition != null) {
                centerLatLong.latitude = newPosition.latitude;
            	centerLatLong.longitude = newPosition.longitude;
            }
            centerPixel.x = centPixelX;
            centerPixel.y = centPixelY;
		}
        mapView.notifyCenterChanged(centerLatLong);
        mapView.scheduleRedraw();
    }
	public void setCenter(E7Point newPosition) {
		if (updateCenter(newPosition)) {
			mapView.scheduleRedraw();
		}
	}
}
