/*
 * Interface for a tiled map source: it names layers and their table, builds tile URLs and request
 * headers, reports zoom, level and tile-byte limits, and converts between longitude/latitude,
 * pixel positions and tile indices for a zoom level. Longitude comes before latitude in the
 * conversion methods here, while E7Point's constructor takes latitude first.
 */
package geo.map;

import android.graphics.Point;

import java.util.Map;

public interface MapProjection {

    String getLayerName();

    String getTileUrl(int x, int y, int zoomLevel, int layerIndex);

    int getMaxZoom();

    String[][] getLayerTable();

    Map getRequestHeaders(int type);

    int getMinLevel();

    int getMaxTileBytes();

    int getLayerIndex();

    int getMinTileBytes();

    double getResolution(double latitude, int zoomLevel);

    int getTileY(int pixelY, int zoomLevel);

    Point toPoint(double longitude, double latitude);

    int getTileX(int pixelX, int zoomLevel);

    int getZoomScale(int meters);

    int getMapId();

    int getMaxLevel();

    Point project(double longitude, double latitude, int zoomLevel);

    int getWorldSize(int zoomLevel);

    E7Point getLatLngAt(int tileX, int tileY);

    void fillTileRange(Point visiblePixels, Point tilePixels, int zoomLevel);

    E7Point fromPixels(int x, int y, int zoomLevel);

    String getDescription();

    String getTypeName(int i);

    String getCopyright();

    String getName();

    /**
     * The layer is pushed into the projection as state rather than passed per call.
     */
    void setLayerIndex(int index);
}
