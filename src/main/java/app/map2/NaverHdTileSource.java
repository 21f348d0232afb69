/*
 * Serves five fixed remote tile layers on the same 3 << zoom by 512-pixel grid, with its own UTM-K
 * forward and inverse series in place of a converter class. Layer tables, the selected layer, the
 * host counter and the service version are static, so every instance shares them. getTileUrl
 * fetches the version string once through UrlTemplateLayer.fetchRemoteValue, then builds the URL
 * from it, the flipped row and the layer's path list. toPoint and getLatLngAt map between degrees
 * and base units, and project and fromPixels scale those to a zoom.
 */
package app.map2;

import android.graphics.Point;

import geo.map.E7Point;
import geo.map.MapProjection;

import java.util.Locale;
import java.util.Map;

public class NaverHdTileSource implements MapProjection {
/**
 * Rows hold display name, zoom text and type label; the last layer has a null label.
 */
private static final String[][] layerTable;
    /**
     * Path lists per layer, indexed like layerTable.
     */
    private static final String[] layerPaths;
    /**
     * Per-layer tile size bounds read for the current layer; the last layer has 0 in both arrays.
     */
    private static final int[] maxTileBytes;
    private static final int[] minTileBytes;
    /**
     * Static, so setLayerIndex on any instance changes every instance.
     */
    private static int currentLayer;
    /**
     * Incremented on each URL to spread requests over four host numbers.
     */
    private static int counter;
    /**
     * Volatile so the double-checked fetch in getTileUrl sees a version set by another thread.
     */
    static volatile String version;

    /**
     * Shifts once by 2π toward (-π, π): 4.0 becomes about -2.28. Inputs beyond ±3π stay out of
     * range.
     */
    private static double normalizeAngle(double v) {
        if (v >= Math.PI) v -= 2.0 * Math.PI;
        else if (v <= -Math.PI) v += 2.0 * Math.PI;
        return v;
    }

    @Override
    public void setLayerIndex(int kind) {
        // Out-of-range indices leave the current layer unchanged.
        if (kind >= 0 && kind < layerTable.length)
            currentLayer = kind;
    }

    @Override
    public int getMaxZoom() {
        return 0;
    }

    @Override
    public String getTileUrl(int x, int y, int z, int kind) {
        if (version == null) {
            // Locks on the static table so one thread fetches at a time; a null or empty result
            // leaves version null, so the next call tries again.
            synchronized (layerTable) {
                if (version == null) {
                    String v = UrlTemplateLayer.fetchRemoteValue("capabilities/last_version", "http://nocache.onetile.map.naver.net/vis?request=getVersion&apiVersion=2.0&output=json&caller=android_NaverMap_4.2.8&addversion=true");
                    if (v == null || v.isEmpty()) return null;
                    version = v;
                }
            }
        }
        // Rows flip to count from the bottom: z = 2 has 12 rows, so y = 0 becomes 11.
        int yy = (3 << z) - 1 - y;
        // counter starts at 3, so the first call gives 4 & 3 = 0 and host 1, then 2, 3, 4, 1 and
        // so on.
        int h = (++counter) & 3;
        // Kinds past the end fall back to layer 0; only layer 1 puts "1" in the path, and the URL
        // carries zoom z + 1.
        int kk = (kind >= layerPaths.length) ? 0 : kind;
        return String.format(Locale.ENGLISH, "http://onetile%d.map.naver.net/hd/%s/0/%s/%d/%d/%d/%s", 1 + h, version, kk == 1 ? "1" : "0", z + 1, x, yy, layerPaths[kk]);
    }

    @Override
    public int getMapId() {
        return 4;
    }

    @Override
    public void fillTileRange(Point tile, Point dst, int zoom) {
        if (zoom > 15) zoom = 15;
        int s = 160 << (15 - (zoom < 0 ? 0 : zoom));
        dst.x = (int) (512L * tile.x / s);
        dst.y = (int) (512L * tile.y / s);
    }

    @Override
    public String getTypeName(int type) {
        // A null label, as on the last layer, and indices past the end both give "Unknown".
        String t = type < layerTable.length ? layerTable[type][2] : null;
        return t != null ? t : "Unknown";
    }

    @Override
    public int getTileY(int y, int zoom) {
        // Converts a pixel to a tile row clamped to 0..(3 << zoom) - 1.
        int a = y / 512;
        if (a < 0) a = 0;
        int t = 3 << zoom;
        if (a >= t) a = t - 1;
        return a;
    }

    @Override
    public int getLayerIndex() {
        return currentLayer;
    }

    @Override
    public int getZoomScale(int p) {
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
        // Same clamping as getTileY for columns: zoom 0 has 3 columns, so x = 2000 gives 3 and is
        // clamped to 2.
        int a = x / 512;
        if (a < 0) a = 0;
        int t = 3 << zoom;
        if (a >= t) a = t - 1;
        return a;
    }

    @Override
    public E7Point getLatLngAt(int x, int y) {
        // UTM-K inverse projection: iterate the footpoint latitude, then apply the series expansion
        double xMeters = (x + 901120) / 10.0 - 1000000.0;
        // Base units become meters through the same offsets and tenth scale as CompositeTileSource
        // uses; mu seeds the latitude iteration.
        double mu = (((27657599 - y) / 10.0 - 2000000.0) / 0.9996 + 4207498.002949141) / 6378137.0;
        int i = 0;
        double phi = mu;
        // Fixed-point iteration on phi; after nine passes without converging, null is returned.
        while (true) {
            double diff = (Math.sin(phi * 2.0) * 0.0025146070728513568 + mu - Math.sin(phi * 4.0) * 2.6390466202446326E-6
                    + Math.sin(phi * 6.0) * 3.4180461368018286E-9) / 0.9983242984445804 - phi;
            phi += diff;
            // The negated tests also treat a NaN difference as converged, so it exits instead of
            // looping.
            if (!(diff > 1.0E-10) && !(diff < -1.0E-10)) {
                double sinPhi = Math.sin(phi);
                double cosPhi = Math.cos(phi);
                double tanPhi = Math.tan(phi);
                double c1 = cosPhi * cosPhi * 0.006739496775496568;
                double c1Sq = c1 * c1;
                double t1 = tanPhi * tanPhi;
                double t1Sq = t1 * t1;
                double den = 1.0 - sinPhi * sinPhi * 0.006694380022918163;
                double n1 = 6378137.0 / Math.sqrt(den);
                double d = xMeters / (0.9996 * n1);
                double dSq = d * d;
                double c1Sq3 = c1Sq * 3.0;
                // Longitude adds back the constant toPoint subtracts and is wrapped by
                // normalizeAngle; both results are converted from radians to degrees.
                double lng = normalizeAngle(d * (1.0 - dSq / 6.0 * (t1 * 2.0 + 1.0 + c1
                        - dSq / 20.0 * (5.0 - c1 * 2.0 + t1 * 28.0 - c1Sq3 + 0.053915974203972546 + t1Sq * 24.0))) / cosPhi
                        + 2.2252947962927703);
                return new E7Point((phi - n1 * tanPhi * dSq / (0.9933056199770819 * n1 / den) * (0.5 - dSq / 24.0 * (t1 * 3.0
                        + 5.0 + 10.0 * c1 - 4.0 * c1Sq - 0.06065547097946911
                        - dSq / 30.0 * (90.0 * t1 + 61.0 + 298.0 * c1 + 45.0 * t1Sq - 1.6983531874251352 - c1Sq3))))
                        * 57.29577951308232, lng * 57.29577951308232);
            }
            if (i >= 8) return null;
            i++;
        }
    }

    @Override
    public double getResolution(double lat, int zoom) {
        // Ignores latitude and halves with each zoom, so zoom 3 gives 128.
        return 1024.0 / (1 << zoom);
    }

    @Override
    public String getName() {
        return "네이버HD 지도";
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
        // Bound for the current layer only; 0 for the last layer.
        return maxTileBytes[currentLayer];
    }

    @Override
    public String getCopyright() {
        // Null until getTileUrl has fetched the version.
        return version;
    }

    @Override
    public E7Point fromPixels(int x, int y, int z) {
        // f is 160 << (15 - z); scaling by f / 512 undoes project's scaling before getLatLngAt
        // converts.
        long f = 160 << 15 - z;
        return getLatLngAt((int) (x * f / 512L), (int) (y * f / 512L));
    }

    @Override
    public int getWorldSize(int zoom) {
        return (3 << zoom) * 512;
    }

    @Override
    public Point toPoint(double lng, double lat) {
        // UTM-K forward projection, shifted into the map's pixel grid
        double phi = 0.017453292519943295 * lat;
        // Longitude is offset by the constant getLatLngAt adds back and wrapped into (-π, π).
        double dLambda = normalizeAngle(lng * 0.017453292519943295 - 2.2252947962927703);
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double a = dLambda * cosPhi;
        double aSq = a * a;
        double c = cosPhi * cosPhi * 0.006739496775496568;
        double tanPhi = Math.tan(phi);
        double t = tanPhi * tanPhi;
        double n = 6378137.0 / Math.sqrt(1.0 - sinPhi * sinPhi * 0.006694380022918163);
        double m = (0.9983242984445804 * phi - Math.sin(2.0 * phi) * 0.0025146070728513568
                + Math.sin(phi * 4.0) * 2.6390466202446326E-6
                - Math.sin(phi * 6.0) * 3.4180461368018286E-9) * 6378137.0;
        double tSq = t * t;
        // The x offsets net to -901119.5 and y becomes 27657599.5 minus ten times the northing,
        // reversing getLatLngAt; the 0.5 makes the int cast round positive values to nearest.
        return new Point((int) ((n * 0.9996 * a * (aSq / 6.0
                * (1.0 - t + c + aSq / 20.0 * (5.0 - 18.0 * t + tSq + 72.0 * c - 0.39089081297880096)) + 1.0) + 1000000.0)
                * 10.0 + 3.400000005E08 - 3.4090112E08),
                (int) (15728639.0 - (((m - 4207498.002949141 + n * tanPhi * (aSq * (aSq / 24.0 * (5.0 - t + 9.0 * c
                        + c * c * 4.0 + aSq / 30.0 * (61.0 - t * 58.0 + tSq + c * 600.0 - 2.2240339359138677)) + 0.5)))
                        * 0.9996 + 2000000.0) * 10.0 + 1.3E08 - 1.419289605E08)));
    }

    @Override
    public Map getRequestHeaders(int type) {
        return null;
    }

    @Override
    public String getLayerName() {
        return layerTable[currentLayer][0];
    }

    @Override
    public int getMaxLevel() {
        // Fixed at 13, matching the zoom text in layerTable.
        return 13;
    }

    @Override
    public Point project(double longitude, double latitude, int zoom) {
        Point pt = toPoint(longitude, latitude);
        if (pt == null) return null;
        // At zoom 15, f is 160, so a base x of 1600 lands on pixel 512 * 1600 / 160 = 5120.
        int f = 160 << 15 - zoom;
        pt.x = (int) (512L * pt.x / f);
        pt.y = (int) (512L * pt.y / f);
        return pt;
    }

    @Override
    public String getDescription() {
        return "NaverMapHd";
    }

    @Override
    public int getMinTileBytes() {
        return minTileBytes[currentLayer];
    }

    static {
        layerTable = new String[][]{{"네이버HD 지도", "zoom 0-13", "일반"}, {"네이버HD 위성", "zoom 0-13", "위성"}, {"네이버HD 자전거", "zoom 0-13", "일+자"}, {"네이버HD 지적도", "zoom 0-13", "지적도"}, {"네이버HD 교통", "zoom 0-13", null}};
        layerPaths = new String[]{"bl_vc_bg/ol_vc_an", "bl_st_bg/ol_st_rd/ol_st_an", "bl_vc_bg/ol_vc_an/ol_bc_hb", "bl_vc_bg/ol_vc_an/ol_lp_cn", "bl_vc_bg/ol_tr_rt/ol_vc_an"};
        maxTileBytes = new int[]{82820, 138500, 82820, 58290, 0};
        minTileBytes = new int[]{17080, 41500, 17080, 8890, 0};
        currentLayer = 0;
        version = null;
        counter = 3;
    }
}
