/*
 * Draws each marker of a MarkerSet with its own icon anchored bottom-centre on the marker's point,
 * with an optional dashed leader and distance label, and handles tap selection, long-press moves
 * and the info bubble. Markers are projected again only after a zoom change, a size change or a
 * drag-drop; other frames reuse their screen points. The selected marker and its owning overlay
 * are static, so one selection is shared by all instances: draw skips that marker and drawOverlay
 * paints it afterwards, on top. onTap, select and selectAtScreenPoint change the selection,
 * calling the previous owner's deselect listener first.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.maps.android.maps.MapView;
import com.brilanix.maps.android.maps.MapViewPosition;

import java.util.Locale;

import geo.map.E7Point;
import geo.map.MapProviderRegistry;

public class MarkerOverlay extends Overlay {
	public final MarkerSet markers;
	
	/**
	 * Result of the latest hit test in onTap or selectAtScreenPoint; null when nothing was hit.
	 */
	private Marker clickedMarker;
	
	/**
	 * Set after a zoom or size change and by a drag-drop; the next draw then calls project on
	 * every marker instead of reading screenPoint.
	 */
	private boolean needsUpdate = true;
	private int lastZoom = 0;
	
	private SelectionListener selectionListener;
	private LongPressListener longPressListener;
	private DeselectListener deselectListener;


	/**
	 * Currently selected marker, shared by all marker overlays
	 */
	static Marker selectedMarker;
	
	/**
	 * Overlay that owns the selected marker
	 */
	private static MarkerOverlay selectedOverlay;
	
	/**
	 * These paints and the label state below are static and shared by every instance, while
	 * lastCenter and lastOffset are kept per instance.
	 */
	private final static Paint leaderPaint = new Paint();
	private static final Paint textPaint = new Paint();
	private static final Paint boxPaint = new Paint();
	private static final Rect textBounds = new Rect();
	private static String distanceText;
	private static int textY = 50;
	/**
	 * Factor applied to the leader line so its end stays within 1280 pixels on either axis.
	 */
	private static float scale = 1f; 
	private final E7Point lastCenter = new E7Point(1.0e-8, 2.0e-8);
	/**
	 * Marker offset the label text was built for; a marker dragged under a still centre changes it.
	 */
	private final float[] lastOffset = new float[2];
	private final float[] scratchPoints;

	public MarkerOverlay(MarkerSet markerSet) {
		markers = markerSet;
		touchable = true;
		enabled = false;
		scratchPoints = new float [2];
	}

	/**
	 * Draws a dashed leader from the canvas origin to the marker offset in scratchPoints, plus a
	 * boxed distance text; the caller must fill scratchPoints with the rotated, unscaled offset
	 * first.
	 */
	private void drawDistanceLabel(Canvas g) {
		boolean sizeChanged = needsUpdate;
		final float markerX = scratchPoints[0];
		final float markerY = scratchPoints[1];
		// The text and box are rebuilt only when the map centre or the marker offset changed since
		// the last call.
		if (lastCenter.latitude != MapViewPosition.centerLatLong.latitude 
			|| lastCenter.longitude != MapViewPosition.centerLatLong.longitude
			|| lastOffset[0] != markerX || lastOffset[1] != markerY) {
			lastCenter.latitude = MapViewPosition.centerLatLong.latitude;
			lastCenter.longitude = MapViewPosition.centerLatLong.longitude; 
			lastOffset[0] = markerX;
			lastOffset[1] = markerY;
			// Offset length in pixels times metres per pixel at the centre latitude: offset (300,
			// 400) at 2 m/px is 1000 m, printed "1000 m"; 1200 m prints "1.2 km".
			double dist = Math.sqrt(markerX * markerX + markerY * markerY)
					* MapProviderRegistry.provider.getResolution(MapViewPosition.centerLatLong.latitude, lastZoom);
			if (dist > 1000)
				distanceText = String.format(Locale.ENGLISH, "%.1f km", dist/1000);
			else
				distanceText = String.format(Locale.ENGLISH, "%.0f m", dist);
			textPaint.getTextBounds(distanceText, 0, distanceText.length(), textBounds);
			// Puts the baseline 2.2 text heights below the origin; the box is then centred
			// horizontally to match the centre text alignment and grown by 3 pixels on each side.
			textY = (int) ((textBounds.height()) * 2.2f);
			textBounds.offset(-textBounds.width()/2, textY); 
			textBounds.inset(-3, -3);
			sizeChanged = true;
		}
		// Also runs whenever markers were projected again, since needsUpdate seeds sizeChanged.
		if (sizeChanged) {
			// Largest absolute coordinate: offset (2560, −300) gives 2560, so scale becomes 0.5
			// and the line ends at (1280, −150).
			float maxXY = (markerX < 0 ? -markerX : markerX);
			if (markerY > maxXY)
				maxXY = markerY;
			else if (-markerY > maxXY)
				maxXY = -markerY;
			if (maxXY > 1280) {
				scale = 1280/maxXY;
			} else {
				scale = 1;
			}
		}
		g.drawLine(0, 0, markerX * scale, markerY * scale, leaderPaint);
		
		g.drawRect(textBounds, boxPaint);
		g.drawText(distanceText, 0, textY, textPaint);
	}
	
	public static void updatePaintSizes() {
		// 20 sp text and a 2 dp line, converted with the display metrics; the dash is 5 line
		// widths on and 2 off, so at 2 px per dp a 4 px line gets 20 on and 8 off.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, NMapViewer.displayMetrics);
		textPaint.setTextSize(textSize);
		float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, NMapViewer.displayMetrics);
		leaderPaint.setStrokeWidth(lineWidth);
		DashPathEffect dashEffect = new DashPathEffect(
				new float [] { lineWidth * 5, lineWidth * 2 }, 0);
		leaderPaint.setPathEffect(dashEffect);
	}
	
	public static void setLeaderColor(int color_argb8888) {
		// Paint.setColor sets alpha as well, so this replaces the alpha of 120 given in the static
		// block.
		leaderPaint.setColor(color_argb8888);
	}
	

    static {
    	leaderPaint.setAlpha(120);
    	textPaint.setAntiAlias(true);
    	textPaint.setTextAlign(Paint.Align.CENTER);
    	textPaint.setColor(Color.WHITE);
    	// Translucent black box behind the distance text.
    	boxPaint.setColor(0xA0000000);
    }

    /**
     * When detached, the info bubble is removed
     */
	@Override
	public void onDetach(OverlayManager manager) {
		manager.setInfoBubble(null);
	}

	@Override
	public void draw(Canvas g, MapView mapView) {
		if (markers.markers.isEmpty())
			return;

		Point oXY = mapView.getCenter();
		
		final int zoom = mapView.getZoomLevel();
		if (lastZoom != zoom) {
			lastZoom = zoom;
			needsUpdate = true;
		}
	
		final float zoomScale = mapView.currentScale;
		// In this branch the selected marker is still projected before it is skipped, so
		// drawOverlay reads a current screenPoint.
		if (needsUpdate) {
			for (Marker m : markers.markers) {
	            Point pt = m.project(zoom);
				if (m == selectedMarker)
					continue; // skip if selected marker to avoid drawing twice

				scratchPoints[0] = pt.x - oXY.x;
				scratchPoints[1] = pt.y - oXY.y;
				mapView.rotateMatrix.mapPoints(scratchPoints);
				final int width = m.icon.getIntrinsicWidth();
				final int height = m.icon.getIntrinsicHeight();
				// Bottom-centre anchoring: offset (200, 100), scale 1.5 and a 40×60 icon give x =
				// 280 and y = 150 − 60 = 90, so the icon's bottom edge sits on the point.
				final int x = (int) (scratchPoints[0] * zoomScale) - width / 2;
				final int y = (int) (scratchPoints[1] * zoomScale) - height;
				// Flag bit 4 asks for a distance label; scratchPoints still holds this marker's
				// rotated offset here.
				if ((m.flags & 4) != 0) {
					drawDistanceLabel(g);
				}
				m.icon.setBounds(x, y, x + width, y + height);
				m.icon.draw(g);
			}
			needsUpdate = false;
		} else {
			for (Marker m : markers.markers) {
				Point pt = m.screenPoint;

				scratchPoints[0] = pt.x - oXY.x;
				scratchPoints[1] = pt.y - oXY.y;
				mapView.rotateMatrix.mapPoints(scratchPoints);
				final int width = m.icon.getIntrinsicWidth();
				final int height = m.icon.getIntrinsicHeight();
				final int x = (int) (scratchPoints[0] * zoomScale);
				final int y = (int) (scratchPoints[1] * zoomScale);
				// On cached frames the label is skipped while the view animates; the check comes
				// before the selected-marker skip, so the selected marker can still get a label.
				if ((m.flags & 4) != 0 && !mapView.animating) {
					drawDistanceLabel(g);
				}
				if (m == selectedMarker)
					continue; // the selected marker is drawn in drawOverlay
				m.icon.setBounds(x - width / 2, y - height,  x - width / 2 + width, y);
				m.icon.draw(g);
			}
		}
	}

	/**
	 * Draws the selected marker, if it belongs to this overlay
	 */
	@Override
	public void drawOverlay(Canvas g, MapView mapView) {
		
		// Only the owning overlay draws the selection, after its normal draw, so it lies above
		// that overlay's other icons.
		if (selectedMarker != null && selectedOverlay == this) {
			final Point oXY = mapView.getCenter();
			final int width = selectedMarker.icon.getIntrinsicWidth();
			final int height = selectedMarker.icon.getIntrinsicHeight();
			Point pt = selectedMarker.screenPoint;
			float zoomScale = mapView.currentScale;

			scratchPoints[0] = pt.x - oXY.x;
			scratchPoints[1] = pt.y - oXY.y;
			mapView.rotateMatrix.mapPoints(scratchPoints);
			
			final int x = (int) (scratchPoints[0] * zoomScale) - width / 2;
			final int y = (int) (scratchPoints[1] * zoomScale) - height;
			selectedMarker.icon.setBounds(x, y, x + width, y + height);
			selectedMarker.icon.draw(g);
		}
	}
    
	/**
	 * Identify the marker that contains point, if any. If so:
	 * Select it (set it as {@link #selectedMarker}),
	 * or deselect it if it was already selected and this is not a single tap.
	 *
	 * If no marker contains point and a marker was selected, the action is
	 * deselection of the marker (max 1 is assumed to be selected at any given time).
	 *
	 * @param tapXY
	 */
    @Override
	public boolean onTap(Point tapXY, MapView mapView, boolean selectBySingletap) {
    	// The tap is compared with each marker's rotated offset from the centre, not multiplied by
    	// currentScale.
    	final Point mapCenter = mapView.getCenter();

        int curX, curY;

        clickedMarker = null;
        final int tapX = tapXY.x;
        final int tapY = tapXY.y;
        int curDistanceSq, minDistanceSq;
        minDistanceSq = Integer.MAX_VALUE;
        for (Marker curMarker : markers.markers) {
            Point curPoint = curMarker.screenPoint;

            scratchPoints[0] = curPoint.x - mapCenter.x;
            scratchPoints[1] = curPoint.y - mapCenter.y;
            mapView.rotateMatrix.mapPoints(scratchPoints);
            curX = (int) scratchPoints[0];
            curY = (int) scratchPoints[1];

            int curOffsetX = curMarker.icon.getIntrinsicWidth() / 2;
            int curOffsetY = curMarker.icon.getIntrinsicHeight();

            // The hit box is the bottom-anchored icon: x within half a width either side, y within
            // one height above the point, with the right and lower edges excluded.
            if (tapX >= curX - curOffsetX && tapX < curX + curOffsetX && tapY >= (curY - curOffsetY) && tapY < curY) {
                // If many icons fit, select the one with closest center
                curDistanceSq = (tapX - curX) * (tapX - curX) + (tapY - curY + curOffsetY / 2) * (tapY - curY + curOffsetY / 2);
                if (curDistanceSq < minDistanceSq) {
                    clickedMarker = curMarker;
                    minDistanceSq = curDistanceSq;
                }
            }
        }
        if (clickedMarker != null) { 
        	// The previous owner's deselect listener is called on every hit, also when the same
        	// marker is hit again.
        	if (selectedOverlay != null && selectedOverlay.deselectListener != null)
        		selectedOverlay.deselectListener.onDeselect(selectedOverlay, null);
    		// Hitting the selected marker again reports a tap in single-tap mode, otherwise clears
    		// the bubble and the selection.
    		if (selectedMarker == clickedMarker) {
				// tap on selected marker
				if (selectBySingletap) {
					if (selectionListener != null)
						selectionListener.onMarkerTap(this, clickedMarker);
				} else {
					mapView.getOverlayController().setInfoBubble(null);
		    		mapView.invalidate();
		    		selectedMarker = null;
					selectedOverlay = null;
				}
    		}
    		else {
    			selectedMarker = clickedMarker;
    			selectedOverlay = this;
    			final int curYOffset = clickedMarker.icon.getIntrinsicHeight();
    			// The icon height is passed to the bubble as its vertical offset.
    			InfoBubble infoBubble = new InfoBubble(this.clickedMarker,mapView,curYOffset);
    			mapView.getOverlayController().setInfoBubble(infoBubble);
	    		mapView.invalidate();
        		if (selectionListener != null) {
	    			if (selectBySingletap)
	    				selectionListener.onMarkerTap(this, clickedMarker);
	    			else
	    				selectionListener.onMarkerSelect(this, clickedMarker);
    			}
    		} 
    		// True tells the caller that a marker took the tap.
    		return true;
        }
        else {
            // Deselect the current selection, if any
        	if (selectedOverlay != null) {
        		if (selectedOverlay.deselectListener != null)
        			selectedOverlay.deselectListener.onDeselect(selectedOverlay, null);
        		mapView.getOverlayController().setInfoBubble(null);
        		mapView.invalidate();
        		selectedMarker = null;
        		selectedOverlay = null;
        	}
            return false;
        }
    }
        
	@Override
	public void onSizeChanged(int viewWidth, int viewHeight) {
		needsUpdate = true;
	}
	
	public void select(Marker selectedMarker, MapView mapView) {
		// Selection is refused for markers of other sets and for markers without flag bit 1.
		if (!markers.markers.contains(selectedMarker))
			return; 
		if ((selectedMarker.flags & 1) == 0)
			return;
		if (selectedOverlay != null) {
		    if (selectedOverlay.deselectListener != null) 
		    	selectedOverlay.deselectListener.onDeselect(selectedOverlay, null);
		}
    	int curYOffset = 0;
    	// The parameter hides the static field, so the class name is needed to assign the shared
    	// selection.
    	MarkerOverlay.selectedMarker = selectedMarker;
    	selectedOverlay = this;
		// Projected at the current zoom before the bubble is built from it.
		selectedMarker.project(mapView.getZoomLevel());
		curYOffset = selectedMarker.icon.getIntrinsicHeight();
		// needsUpdate is left as it is: a marker moved by a drag still waits to be projected.
		InfoBubble infoBubble = new InfoBubble(selectedMarker,mapView,curYOffset);
		mapView.getOverlayController().setInfoBubble(infoBubble);
		mapView.invalidate();
	}
	
	/**
	 * Identify the long-press enabled marker that contains the screen point
	 * given in {@code realWorldReference}, if any. If so, move it to the drop
	 * position given in the same array, select it (set it as {@link #selectedMarker})
	 * and indicate that through {@link #needsUpdate}.
     *
	 * If confirmed, notify longPressListener
	 */
	public boolean selectAtScreenPoint(float[] realWorldReference, MapView mapView, boolean confirmed) {
		// Without a long-press listener nothing can be moved, so no hit test is made.
		if (longPressListener == null)
			return false;
		
		int curX, curY;
		// realWorldReference holds the screen point to hit in [0] and [1] and the drop point in
		// [2] and [3].
		final int tapX = (int) realWorldReference[0];
		final int tapY = (int) realWorldReference[1];
		
    	final Point mapCenter = mapView.getCenter();
		clickedMarker = null;
        // The bubble is removed before the hit test, so it is gone even when nothing is hit.
        mapView.getOverlayController().setInfoBubble(null);
    	
        int curDistanceSq, minDistanceSq;
        minDistanceSq = Integer.MAX_VALUE;
        for (Marker curMarker : markers.markers) {
        	// Only markers with flag bit 2 can be moved here.
        	if ((curMarker.flags & 2) == 0)
        		continue;
        	
            Point curPoint = curMarker.screenPoint;

            scratchPoints[0] = curPoint.x - mapCenter.x;
            scratchPoints[1] = curPoint.y - mapCenter.y;
            mapView.rotateMatrix.mapPoints(scratchPoints);
            curX = (int) scratchPoints[0];
            curY = (int) scratchPoints[1];

            int curOffsetX = curMarker.icon.getIntrinsicWidth() / 2;
            int curOffsetY = curMarker.icon.getIntrinsicHeight();

            if (tapX >= curX - curOffsetX && tapX < curX + curOffsetX && tapY >= (curY - curOffsetY) && tapY < curY) {
                curDistanceSq = (tapX - curX)*(tapX - curX) + (tapY - curY+curOffsetY / 2)*(tapY - curY+curOffsetY / 2); // If many icons fit, select the one with closest center
                if (curDistanceSq < minDistanceSq) {
                    clickedMarker = curMarker;
                    minDistanceSq = curDistanceSq;
                }
            }
        }
        
        if (clickedMarker != null) { 
        	if (selectedOverlay != null && selectedOverlay.deselectListener != null)
    			selectedOverlay.deselectListener.onDeselect(selectedOverlay, null);
    		int curMapZoom = mapView.getZoomLevel();
	        
	        E7Point newGeoPoint;
	        
	        float[] point = scratchPoints;
			point[0] = realWorldReference[2];
			// The drop point is moved down half an icon height, from the icon's middle used by the
			// hit test to its bottom anchor.
			point[1] = realWorldReference[3] + ((float) clickedMarker.icon.getIntrinsicHeight()) / 2;
			// Undoes the view rotation so the offset is along world axes before the centre is
			// added back.
			mapView.inverseRotateMatrix.mapPoints(point);
			
			int worldX = mapCenter.x + (int) point[0];
			int worldY = mapCenter.y + (int) point[1];
			
			newGeoPoint = MapProviderRegistry.provider.fromPixels(worldX, worldY, curMapZoom);
			// With no geo position the marker stays where it was, yet the call still reports a
			// hit.
			if (newGeoPoint != null) {
				clickedMarker.setPosition(newGeoPoint.longitude, newGeoPoint.latitude);
				selectedMarker = clickedMarker;
				selectedOverlay = this;
				// Forces the next draw to project every marker, picking up the moved position.
				needsUpdate = true;
				// Unconfirmed calls only move and select the marker; the listener hears of it once
				// the drop is confirmed.
				if (confirmed)
					longPressListener.onLongPress(this, selectedMarker, newGeoPoint);
			} 
			mapView.invalidate();
    		return true;
    	}
        return false;
	}

	/**
	 * Computes the bounds of the marker icon in world pixel coordinates
	 * 
	 * @param m
	 * @param bounds receives the result
	 */
	public void getMarkerBounds(Marker m, Rect bounds) {
		int iconWidth = m.icon.getIntrinsicWidth();
		int iconHeight = m.icon.getIntrinsicHeight();
		// Bottom-centre like draw: screenPoint (500, 300) with a 40×60 icon gives left 480, right
		// 520, top 240, bottom 300.
		bounds.left = m.screenPoint.x - iconWidth / 2;
		bounds.right = bounds.left + iconWidth;
		bounds.bottom = m.screenPoint.y;
		bounds.top = bounds.bottom - iconHeight;		
	}
	
	
	
	/**
	 * In this case, we don't set needUpdate
	 */
	void onLongPress(Point longpressWorldReference, MapView mapView) {
    	final Point mapCenter = mapView.getCenter();
		
        // Only the first marker is used; an empty set has none to move.
        if (markers.markers.isEmpty())
        	return;
        // This marker is not moved here; only the new position is passed to the listener.
        Marker curMarker = markers.markers.get(0);
        if (longPressListener == null || (curMarker.flags & 1) == 0)
        	return;
        
		final int tapX = longpressWorldReference.x;
		final int tapY = longpressWorldReference.y;
		
        int curMapZoom = mapView.getZoomLevel();
        
        E7Point newGeoPoint;
        
        float[] point = scratchPoints;
		point[0] = tapX;
		point[1] = tapY;
		mapView.inverseRotateMatrix.mapPoints(point);
		
		int worldX = mapCenter.x + (int) point[0];
		int worldY = mapCenter.y + (int) point[1];
		// An IllegalArgumentException from the conversion is logged and the listener is not
		// called.
		try {
			newGeoPoint = MapProviderRegistry.provider.fromPixels(worldX, worldY, curMapZoom);
			if (newGeoPoint != null)
				longPressListener.onLongPress(this, curMarker, newGeoPoint);
		} catch(IllegalArgumentException aie) {
		    ErrorLogger.logException(aie);
		}
	}

	/**
	 * Callbacks for hits on markers made through onTap.
	 */
	public interface SelectionListener {
		/**
		 * Called when a marker is tapped with selection by single tap.
		 */
		public void onMarkerTap(MarkerOverlay overlay, Marker marker);
		
		/**
		 * Called when a marker becomes selected otherwise.
		 */
		public void onMarkerSelect(MarkerOverlay overlay, Marker marker);
	}

	public interface LongPressListener {
		public void onLongPress(MarkerOverlay overlay, Marker marker, E7Point position);
	}
	
	/**
	 * Every call in this class passes null as the marker.
	 */
	public interface DeselectListener {
		public void onDeselect(MarkerOverlay overlay, Marker marker);
	}
	
	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void setLongPressListener(LongPressListener longpressListener) {
		this.longPressListener = longpressListener;
	}
	
	public void setDeselectListener(DeselectListener deselectListener) {
		this.deselectListener = deselectListener;
	}
	
}
