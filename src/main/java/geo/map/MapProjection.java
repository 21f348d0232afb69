package geo.map;

import android.graphics.Point;

import java.util.Map;

/**
 * Abstraction over a tiled map source: tile URLs, zoom range, sizes and coordinate conversion.
 */
public interface MapProjection {

    String getLayerName();

    String getTileUrl(int x, int y, int alpha, int sourceIndex);

    int getMaxZoom();

    String[][] getLayerTable();

    Map getRequestHeaders(int type);

    int getMinLevel();

    int getMaxTileBytes();

    int getLayerIndex();

    int getMinTileBytes();

    double getResolution(double latitude, int zoomLevel);

    int getTileY(int pixelY, int zoomLevel);

    /**
     * Converts a latitude and longitude to a pixel point.
     */
    Point toPoint(double latitude, double longitude);

    int getTileX(int pixelX, int zoomLevel);

    int getZoomScale(int zoomLevel);

    int getMapId();

    int getMaxLevel();

    Point project(double latitude, double longitude, int padding);

    int getWorldSize(int zoomLevel);

    /**
     * Returns the coordinate at the given tile position.
     */
    E7Point getLatLngAt(int tileX, int tileY);

    void fillTileRange(Point visiblePixels, Point tilePixels, int padding);

    E7Point fromPixels(int x, int y, int padding);

    String getDescription();

    String getTypeName(int i);

    String getCopyright();

    String getName();

    /**
     * The layer is pushed into the projection as state rather than passed per call.
     */
    void setLayerIndex(int index);
}
