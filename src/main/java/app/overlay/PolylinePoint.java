package app.overlay;

import android.graphics.Point;

/** 
 * We store polyline segments in points containing world coordinates.
  */
public class PolylinePoint extends ProjectedPoint {
	/**
	 * If true, the point starts a new line segment
	 */
	boolean startsSegment;
	
	/**
	 * Constructor.
	 * 
	 * @param geoPoint
	 * @param startsSegment
	 */
	PolylinePoint(Point geoPoint, boolean startsSegment) {
		// startsSegment is left mutable so removePoints can move a segment break onto a surviving
		// point.
		super(geoPoint);
		this.startsSegment = startsSegment;
	}
}
