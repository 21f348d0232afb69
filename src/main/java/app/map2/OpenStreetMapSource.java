/*
 * Supplies two fixed street-map layers to BaseMapSource and builds each tile URL from the layer's
 * scheme, a host prefix picked from x and y, the layer's host path, and zoom/x/y.
 */
package app.map2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OpenStreetMapSource extends BaseMapSource {
    private static final String[][] hosts;
    private static final String[] hostPaths;
    private static final String[] schemes;
    private static final int[] minTileBytes;
    private static final int[] maxZooms;
    private static final String[][] layers;
    private static final int[] maxTileBytes;

    public OpenStreetMapSource() {
        super(layers, minTileBytes, maxTileBytes);
    }

    @Override
    public String getTileUrl(int x, int y, int zoom, int kind) {
        if (kind < 0 || kind >= hostPaths.length) return null;
        // Spreads tiles over three host prefixes: x = 5, y = 7 gives 12 % 3 = 0, the "a." prefix.
        // A negative sum gives a negative remainder and so null.
        int hi = (x + y) % 3;
        if (hi < 0) return null;
        return String.format(Locale.ENGLISH, "%s://%s%s/%d/%d/%d.png", schemes[kind], hosts[kind][hi], hostPaths[kind], zoom, x, y);
    }

    @Override
    public int getMapId() {
        return 3;
    }

    @Override
    public String getName() {
        return "OpenStreetMap";
    }

    @Override
    public Map getRequestHeaders(int type) {
        // Only the first layer gets a User-Agent header.
        if (type != 0) return null;
        Map m = new HashMap();
        m.put("User-Agent", "com.example.android.nadeuli/2609");
        return m;
    }

    @Override
    public int getMaxLevel() {
        // currentIndex comes from the superclass; an index past the table falls back to 19.
        return currentIndex < maxZooms.length ? maxZooms[currentIndex] : 19;
    }

    @Override
    public String getDescription() {
        return "OSM";
    }

    static {
        // Every array is indexed by layer, in the same order as the rows of layers.
        hosts = new String[][]{{"a.", "b.", "c."}, {"a.", "b.", "c."}};
        hostPaths = new String[]{"tile.openstreetmap.org", "tile.opencyclemap.org/cycle"};
        schemes = new String[]{"https", "http"};
        minTileBytes = new int[]{840, 840};
        maxZooms = new int[]{19, 18};
        String[][] table = new String[2][3];
        table[0] = new String[] { "OSM Mapnik", "zoom 0-19", "Mapnik" };
        table[1] = new String[] { "OSM Cyclemap", "zoom 0-18", "Cyclemap" };
        layers = table;
        maxTileBytes = new int[]{12300, 12300};
    }
}
