package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.brilanix.maps.android.maps.MapView;
import com.brilanix.maps.android.maps.ZoomControlsOverlay;

import java.util.Iterator;

/** 
 * Draws the segments of a PolylineData object.
 */

public class PolylineOverlay extends Overlay {
	/**
	 * Polyline data in world coordinates. To be converted at draw time. One per overlay
	 */
	public final PolylineData polyline;
	
	private final Paint linePaint;

	/**
	 * When set, the screen points are projected again on the next draw.
	 */
	private boolean dirty = true;
	private int lastZoom = 0;
	
	
	private final Path path;
	private final Point scratchPoint = new Point();
	
	/**
	 * Constructor
	 */
	public PolylineOverlay(PolylineData polyline) {
		this.polyline = polyline;
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3);
		linePaint.setColor(0xCC0F88FD);
		path = new Path();
		touchable = false;
		enabled = true;
	}
	
	private void drawPolyline(Canvas c, MapView mapView) {
		// Fewer than two points cannot form a line.
		if (polyline.points.size() < 2)
			return;
		Point oXY = mapView.getCenter();
		int zoom = ZoomControlsOverlay.getCurrentZoom();
		
		// A zoom change makes cached screen points stale, so they are projected again.
		if (lastZoom != zoom) {
			lastZoom = zoom;
			dirty = true;
		}
		
		path.reset();
		
		if (dirty) {
			int count = 0;
			for (Iterator it = polyline.points.iterator(); it.hasNext(); ) {
				
				PolylinePoint p = (PolylinePoint) it.next();
				
	            // project(zoom) refreshes the point's screenPoint, which the non-dirty branch
	            // reuses.
	            Point pt = p.project(zoom);
	            
				if (p.startsSegment || count == 0) {
					// Finish old and begin new segment at next point
					if (count > 1)
						c.drawPath(path, linePaint);
					path.reset();
					// Offsets are relative to the map centre, so the canvas is expected to be
					// translated to the centre.
					scratchPoint.set(pt.x - oXY.x,  pt.y - oXY.y);
					path.moveTo(scratchPoint.x, scratchPoint.y);
					count = 0;
				}
				else {
					scratchPoint.set(pt.x - oXY.x,  pt.y - oXY.y);
					path.lineTo(scratchPoint.x, scratchPoint.y);
				}
				count++;
			}
			// Flushes the last segment, which no later start point closes.
			if (count > 1)
				c.drawPath(path, linePaint);
			
			dirty = false;
		}
		else {
			// Reuses screen points from the last projection; only the centre offset is applied
			// again.
			int count = 0;
			for (Iterator it = polyline.points.iterator(); it.hasNext(); ) {
				
				PolylinePoint p = (PolylinePoint) it.next();
	            Point pt = p.screenPoint;
	            
				if (p.startsSegment || count == 0) {
					if (count > 1)
						c.drawPath(path, linePaint);
					path.reset();
					scratchPoint.set(pt.x - oXY.x,  pt.y - oXY.y);
					path.moveTo(scratchPoint.x, scratchPoint.y);
					count = 0;
				}
				else {
					scratchPoint.set(pt.x - oXY.x,  pt.y - oXY.y);
					path.lineTo(scratchPoint.x, scratchPoint.y);
				}
				count++;
			}
			if (count > 1)
				c.drawPath(path, linePaint);
		}
	}
	
	/**
	 * Set the line color
	 * @param color_argb
	 */
	public void setLineColor(int color_argb) {
		linePaint.setColor(color_argb);
	}

	/**
	 * Set the line width
	 * @param lineWidth
	 */
	public void setLineWidth(float lineWidth) {
		linePaint.setStrokeWidth(lineWidth);
	}

	@Override
	public void draw(Canvas c, MapView mapView) {
		// Nothing is drawn while the map animates.
		if (mapView.isAnimating())
			return;
		drawPolyline(c, mapView);
	}

	/**
	 * Make sure path is updated if screen size changes
	 */
	@Override
	public void onSizeChanged(int viewWidth, int viewHeight) {
		dirty = true;
	}
}
