/*
 * Draws one shared icon centred on each marker of a MarkerSet, at the marker's offset from the
 * view centre, rotated by the view's rotation matrix and scaled by its current scale. Markers are
 * projected again only after a zoom or size change; other frames reuse each marker's stored screen
 * point.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.brilanix.maps.android.maps.MapView;

import geo.map.MapProviderRegistry;

/**
 * Draws the same icon, centered, for every marker of a marker set.
 *
 */
public class MarkerIconOverlay extends Overlay {
	private final Drawable icon;
	
	private final MarkerSet markers;

	private boolean needsUpdate = true;
	private int lastZoom = 0;

	/**
	 * Two-element buffer for one offset, reused for every marker so drawing allocates no arrays.
	 */
	private final float[] scratch;

	public MarkerIconOverlay(MarkerSet markers, Drawable icon) {
		this.icon = icon;
		this.markers = markers;
		touchable = true;
		enabled = false;
		this.scratch = new float [2];
	}

	@Override
	public void draw(Canvas c, MapView mapView) {
		if (markers.markers.isEmpty())
			return;

		Point projectionCenter = mapView.getCenter();

		final int curMapZoom = mapView.getZoomLevel();
		if (lastZoom != curMapZoom) {
			lastZoom = curMapZoom;
			needsUpdate = true;
		}
		
		// Skip drawing when zoomed out too far
		final int minZoom = MapProviderRegistry.provider.getMinLevel() + 10;
		// Returning here leaves needsUpdate set, so the first frame drawn at a high enough zoom
		// projects the markers again.
		if (lastZoom < minZoom)
			return;
		
		final float zoomScale = mapView.currentScale;
		
		final int width = icon.getIntrinsicWidth();
		final int height = icon.getIntrinsicHeight();
		
		
		if (needsUpdate) { 
			// Project the markers again for the current zoom level
			for (Marker curMarker : markers.markers) {

				Point curPoint = curMarker.project(curMapZoom);
				
				scratch[0] = curPoint.x - projectionCenter.x;
				scratch[1] = curPoint.y - projectionCenter.y;
				mapView.rotateMatrix.mapPoints(scratch);

				// Centred on the point: offset (200, 100), scale 1.5 and a 40×60 icon give x = 300
				// − 20 = 280 and y = 150 − 30 = 120.
				final int x = (int) (scratch[0] * zoomScale) - width / 2;
				final int y = (int) (scratch[1] * zoomScale) - height / 2;
				icon.setBounds(x, y, x + width, y + height);
				icon.draw(c);
			}
			needsUpdate = false;
		}
		else {
			for (Marker curMarker : markers.markers) {
				
				// Uses the last projected screen point
				Point curPoint = curMarker.screenPoint;
				
				scratch[0] = curPoint.x - projectionCenter.x;
				scratch[1] = curPoint.y - projectionCenter.y;
				mapView.rotateMatrix.mapPoints(scratch);
				
				final int x = (int) (scratch[0] * zoomScale);
				final int y = (int) (scratch[1] * zoomScale);
				final int left = x - width / 2;
				final int top = y - height / 2;
				icon.setBounds(left, top, left + width, top + height);
				icon.draw(c);
			}
		}
	}

	@Override
	public void onSizeChanged(int viewWidth, int viewHeight) {
		// A new view size can change the centre offsets, so the next frame projects again.
		needsUpdate = true;
	}
}
