package app.overlay;

import android.graphics.Point;

import geo.map.MapProviderRegistry;

/**
 * Geography point moved to X,Y projection for drawing.
 */
public abstract class ProjectedPoint {

    public final Point geoPoint;
    public final Point screenPoint;

    /**
     * The given point is kept as is, not copied; screenPoint is reused on each project call.
     */
    ProjectedPoint(Point point) {

        this.geoPoint = point;
        this.screenPoint = new Point();
    }

    /**
     * Calculate current projection for the points.
     * @param zoom  zoom level
     */
    Point project(int zoom) {

        MapProviderRegistry.provider.fillTileRange(geoPoint, screenPoint, zoom);
        return screenPoint;
    }
}
