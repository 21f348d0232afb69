package app.overlay;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import geo.map.MapProviderRegistry;

/**
 * Data object for polylines, used with PolylineOverlay.
 * Points are stored in world coordinates and may form several segments.
 */

public class PolylineData {
	public final Rect bounds = new Rect();
	
	private final Point origin = new Point();
	
	/**
	 * Initial capacity of the points list; zero or less uses the default capacity.
	 */
	private final int capacity;
	
	/**
	 * Points of the polyline, in world coordinates. Created by clear().
	 */
	public List points;
	
	/**
	 * current start is the point that starts the current polyline.
	 */
	private PolylinePoint currentStart;
	
	/**
	 * Set when the data is cleared
	 */
	public boolean changed;
	
	
	private final Point scratchPoint = new Point();
	
	public PolylineData(int capacity) {
		this.capacity = capacity;
	}
	
	/**
	 * Add a point, projecting into world coordinates with current projection 
	 * 
	 * @param lon
	 * @param lat
	 * @param startsSegment if true, this point starts a new segment
	 */
	public void addPoint(double lon, double lat, boolean startsSegment) {
		// Projects with whatever provider is registered at call time; points added under a
		// different provider are not reprojected.
		Point worldCoords = MapProviderRegistry.provider.toPoint(lon, lat);
		int x = worldCoords.x;
		int y = worldCoords.y;
		// A fresh Point is stored so later changes to the projection result cannot move this
		// point.
		PolylinePoint p = new PolylinePoint(new Point(x, y), startsSegment);
		points.add(p);
		// Only addPoint widens the bounds; points from appendPoint and beginSegment are not
		// counted in them.
		bounds.bottom = Math.max(bounds.bottom, y); 
		bounds.top = Math.min(bounds.top,  y);
		bounds.left = Math.min(bounds.left, x); 
		bounds.right = Math.max(bounds.right, x);
	}

	
	/**
	 * Add a point that continues the current segment, projecting into world
	 * coordinates with current projection.
	 * 
	 * @param lon
	 * @param lat
	 */
	public void appendPoint(double lon, double lat) {
		Point worldCoords = MapProviderRegistry.provider.toPoint(lon, lat);
		int x = worldCoords.x;
		int y = worldCoords.y;
		PolylinePoint p = new PolylinePoint(new Point(x, y), false);
		points.add(p);
	}

	/** 
	 * Begin a segment; the start point is remembered so that it can be cancelled.
	 * @param lon
	 * @param lat
	 */
	public void beginSegment(double lon, double lat) {
		// The start point is added as a continuation, not as a segment start, so it joins the line
		// drawn before it.
		Point worldCoords = MapProviderRegistry.provider.toPoint(lon, lat);
		int x = worldCoords.x;
		int y = worldCoords.y;
		PolylinePoint p = new PolylinePoint(new Point(x, y), false);
		currentStart = p;
		points.add(p);
	}

	/**
	 * Cancel the current segment by removing its remembered start point.
	 */
	public void cancelSegment() {
		// Without a begun segment nothing is removed, so a second cancel is a no-op.
		if (currentStart == null)
			return;
		points.remove(currentStart);
		currentStart = null;
	}
	
	/**
	 * Clear the data of the polyline
	 */
	public void clear() {
		// Bounds are reset to an inverted box so the first added point sets left and top; right
		// and bottom start at 0, so they only grow from there.
		bounds.setEmpty();
		// One extra slot over the capacity leaves room for a begun segment point that may later be
		// cancelled.
		if (capacity > 0)
			points = new ArrayList(capacity+1);
		else
			points = new ArrayList();
		origin.set(0, 0);
		currentStart = null;
		changed = true;
		bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
	}

	/**
	 * Remove (unlink) points that correspond to pt1 or pt2, together with
	 * all points lying between them.
	 */
	public void removePoints(Point pt1, Point pt2) {
		// Points are matched by exact world coordinates, so the first point equal to either end
		// starts the removal and the next match ends it.
		boolean followingStartsNew = false; // whether following point (if any) starts a new segment
		boolean seenFirst = false;
		for (Iterator it = points.iterator(); it.hasNext(); ) {
			PolylinePoint p = (PolylinePoint) it.next();
			if (seenFirst) {
				// A segment break inside the removed range must survive, otherwise the line would
				// join across the gap.
				if (p.startsSegment)
					followingStartsNew = true;
				if ((p.geoPoint.x == pt1.x && p.geoPoint.y == pt1.y) || 
					(p.geoPoint.x == pt2.x && p.geoPoint.y == pt2.y)) {
					// found the second end point
					it.remove();
					// If following point starts a new segment, we need to propagate that
					if (followingStartsNew && it.hasNext()) {
						// Marking the next surviving point as a start keeps a break that began on
						// a removed point.
						PolylinePoint p2 = (PolylinePoint) it.next();
						p2.startsSegment = true;
					}			
					// If the second end is never found, every point after the first end is
					// removed.
					break;
				}
				// points between the two end points are removed as well
				it.remove();
			} else if ((p.geoPoint.x == pt1.x && p.geoPoint.y == pt1.y) || 
					   (p.geoPoint.x == pt2.x && p.geoPoint.y == pt2.y)) {
				if (p.startsSegment)
					followingStartsNew = true;
				it.remove();
				// Two different points were given
				if (pt1.x != pt2.x || pt1.y != pt2.y) {
					seenFirst = true;
				}
				else {
					// If following point starts a new segment, we need to propagate that
					if (followingStartsNew && it.hasNext()) {
						PolylinePoint p2 = (PolylinePoint) it.next();
						p2.startsSegment = true;
					}
					break;
				}			
			}
		}
	}
}
