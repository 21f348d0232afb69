/*
 * Serves tiles from a list of URL-template layers on a grid that is 3 << zoom tiles of 512 pixels
 * wide at each zoom. addSource fills the list and rebuilds a name, zoom-text and download table
 * from it. setLayerIndex picks the current source, and getTileUrl hands a flipped row to the
 * source chosen by kind. Coordinate methods convert between latitude/longitude and base units
 * through GeoConverter's TM conversion with fixed offsets, and scale to a zoom by 160 << (15 -
 * zoom) over 512. addSource must run first, since the list and table are created there.
 */
package app.map2;

import android.graphics.Point;

import geo.map.DoublePoint;
import geo.map.E7Point;
import geo.map.MapProjection;

import java.util.ArrayList;
import java.util.Map;

/**
 * Groups up to 16 UrlTemplateLayers on the UTM-K grid. Each instance keeps its own selected index.
 */
public class CompositeTileSource implements MapProjection {
    private ArrayList sources;
    private UrlTemplateLayer current;
    /**
     * Rows follow the order of sources: layer name, zoom text, and the layer name again only when
     * downloads are allowed, else null.
     */
    private String[][] layerTable;
    int currentIndex = 0;

    public void addSource(UrlTemplateLayer val) {
        // The first source also becomes current, so getMaxLevel works before any setLayerIndex
        // call.
        if (sources == null) {
            sources = new ArrayList();
            current=val;
        }
        // A seventeenth or later source is dropped without notice.
        if (sources.size() >= 16)
            return;


        sources.add(val);
        // The table is rebuilt whole on every add, so a third add yields a fresh 3-row table.
        this.layerTable = new String[sources.size()][3];

        int i = 0;
        for (UrlTemplateLayer src : (ArrayList<UrlTemplateLayer>) sources) {
            layerTable[i][0] = src.layerName;
            layerTable[i][1] = src.zoomText;
            if (src.allowDownload) {
                layerTable[i][2] = layerTable[i][0];
            } else
                layerTable[i][2] = null;
            i++;
        }
    }

    @Override
    public void setLayerIndex(int kind) {
        // Out-of-range indices fall back to the first source instead of being ignored.
        if (kind >= 0 && kind < layerTable.length)
            currentIndex = kind;
        else
            currentIndex = 0;
        current = (UrlTemplateLayer) sources.get(currentIndex);
    }

    @Override
    public int getMaxZoom() {
        return 0;
    }

    @Override
    public String getTileUrl(int x, int y, int z, int kind) {
        if (sources == null || kind >= sources.size()) return null;
        // kind picks the source directly, not currentIndex. Rows count from the bottom: at z = 2
        // there are 12 rows, so y = 0 becomes 11.
        return ((UrlTemplateLayer) sources.get(kind))
                .buildTileUrl(x, (3 << z) - 1 - y, z);
    }

    @Override
    public int getMapId() {
        return 7;
    }

    @Override
    public void fillTileRange(Point tile, Point dst, int zoom) {
        // Zoom is clamped to 0..15. At zoom 15, s is 160, so tile.x = 320 gives 512 * 320 / 160 =
        // 1024; the 512L keeps the product in long.
        if (zoom > 15) zoom = 15;
        int s = 160 << (15 - (zoom < 0 ? 0 : zoom));
        dst.x = (int) (512L * tile.x / s);
        dst.y = (int) (512L * tile.y / s);
    }

    @Override
    public String getTypeName(int type) {
        // Non-downloadable layers yield null from column 2; only indices past the end give
        // "Unknown".
        return type < layerTable.length ? layerTable[type][2] : "Unknown";
    }

    @Override
    public int getTileY(int y, int zoom) {
        // Pixel to tile row, clamped to 0..(3 << zoom) - 1: zoom 1 has 6 rows, so y = 4000 gives 7
        // and is clamped to 5.
        int a = y / 512;
        if (a < 0) a = 0;
        int t = 3 << zoom;
        if (a >= t) a = t - 1;
        return a;
    }

    @Override
    public int getLayerIndex() {
        return currentIndex;
    }

    @Override
    public int getZoomScale(int p) {
        // Returns 13 minus the bit length of p, floored at 0: p = 0 gives 13, p = 5 (three bits)
        // gives 10, and any p from 8192 up gives 0.
        int i = 13, s = 1;
        while (i >= 0 && p >= s) {
            i--;
            s <<= 1;
        }
        if (i < 0) i = 0;
        return i;
    }

    @Override
    public int getTileX(int x, int zoom) {
        // Same clamping as getTileY, applied to columns.
        int a = x / 512;
        if (a < 0) a = 0;
        int t = 3 << zoom;
        if (a >= t) a = t - 1;
        return a;
    }

    @Override
    public E7Point getLatLngAt(int x, int y) {
        // One base unit is a tenth of a TM unit; x is offset and y mirrored about a fixed origin
        // before conversion.
        double tmx = (x + 901120) / 10.0;
        double tmy = (27657599 - y) / 10.0;
        return GeoConverter.tmToLatLng(tmx, tmy);
    }

    @Override
    public double getResolution(double lat, int zoom) {
        // Ignores latitude and halves with each zoom, so zoom 3 gives 128.
        return 1024.0 / (1 << zoom);
    }

    @Override
    public String getName() {
        return "UTMK 지도";
    }

    @Override
    public String[][] getLayerTable() {
        return layerTable;
    }

    @Override
    public int getMinLevel() {
        return 0;
    }

    @Override
    public int getMaxTileBytes() {
        return 0;
    }

    @Override
    public String getCopyright() {
        return "V1.0";
    }

    @Override
    public E7Point fromPixels(int x, int y, int zoom) {
        // Shift binds looser than minus, so f is 160 << (15 - zoom); multiplying by f / 512 undoes
        // the scaling in fillTileRange before the same TM conversion as getLatLngAt.
        long f = 160 << 15 - zoom;
        double tmx = ((int) (x * f / 512L) + 901120) / 10.0;
        double tmy = (27657599 - (int) (y * f / 512L)) / 10.0;
        return GeoConverter.tmToLatLng(tmx, tmy);
    }

    @Override
    public int getWorldSize(int zoom) {
        // At zoom 0 the world is 3 * 512 = 1536 pixels wide.
        return (3 << zoom) * 512;
    }

    @Override
    public Point toPoint(double lng, double lat) {
        DoublePoint tm = GeoConverter.latLngToTm(lng, lat);
        // The constants net to tm.x * 10 - 901119.5 and 27657599.5 - tm.y * 10, the reverse of
        // getLatLngAt plus 0.5, so the int cast rounds positive values to nearest.
        double x = tm.x * 10.0 + 340000000.5 - 340901120.0;
        double y = 15728639 - (tm.y * 10.0 + 130000000 - 141928960.5);
        return new Point((int) x, (int) y);
    }

    @Override
    public Map getRequestHeaders(int type) {
        return null;
    }

    @Override
    public String getLayerName() {
        return layerTable[currentIndex][0];
    }

    @Override
    public int getMaxLevel() {
        // The absolute gap between the current source's min and max zoom.
        return current.zoomRange;
    }

    @Override
    public Point project(double lng, double lat, int z) {
        DoublePoint tm = GeoConverter.latLngToTm(lng, lat);
        tm.x = tm.x * 10.0 + 340000000.5 - 340901120.0;
        tm.y = 15728639 - (tm.y * 10.0 + 130000000 - 141928960.5);
        // Same base-unit conversion as toPoint, where the long cast rounds as the int cast does
        // there, then scaled to zoom z as in fillTileRange.
        long zz = 160 << 15 - z;
        long dx = (int) (0L + (long) tm.x * 512L / zz);
        long dy = (int) (0L + (long) tm.y * 512L / zz);
        return new Point((int) dx, (int) dy);
    }

    @Override
    public String getDescription() {
        return "UTMK_MAP";
    }

    @Override
    public int getMinTileBytes() {
        return 0;
    }
}
