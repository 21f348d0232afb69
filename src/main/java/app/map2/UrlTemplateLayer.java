/*
 * Holds one tile URL template configured from an eight-field string array and formats tile URLs
 * from it. configure validates the fields and calls parseTemplate, which marks a "$(...)"
 * placeholder for later lookup in the static remoteValues registry and turns a "{a,b}" list into a
 * %s. On first use, buildTileUrl fetches the placeholder's value from JSON via fetchRemoteValue
 * and writes it into the template, then formats zoom, x and y in the configured order.
 * registerRemoteValue must run before configure for a template with a placeholder, or configure
 * fails.
 */
package app.map2;

import app.tiles.HttpClient;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlTemplateLayer {
/**
 * Static registry shared by all layers, keyed by the full "$(name)" text; it is also the lock for
 * lookups.
 */
private static final HashMap remoteValues = new HashMap();
    String keyName;
    /**
     * 7, 8 or 9, one for each accepted coordinate system name.
     */
    public  int coordSystem;
    int tileSize;
    int minZoom;
    int maxZoom;
    boolean allowDownload;
    String layerName;
    private String urlTemplate;
    private String[] argNames;

    /**
     * Added to the requested zoom: 0 for WGS84, 1 otherwise.
     */
    int zoomMode = 0;
    String zoomText;


    /**
     * Round-robin position into argNames.
     */
    private int rotationIndex = 0;


    /**
     * 0 to 3 for zxy, zyx, xyz and yxz.
     */
    private int argOrder;

    /**
     * Set while the template still holds a placeholder; volatile for the double-checked test in
     * buildTileUrl.
     */
    volatile boolean pendingLookup = false;
    /**
     * Absolute difference of min and max zoom.
     */
    int zoomRange;

    public static void registerRemoteValue(String[] data) {
        // data holds key, JSON path and URL; a repeated key replaces the earlier entry.
        RemoteValue rv = new RemoteValue(data[1], data[2]);
        remoteValues.put(data[0], rv);
    }

    public static void clearRemoteValues() {
        remoteValues.clear();
    }

    public static String fetchRemoteValue(String path, String jsonUrl) {
        // A failed download gives null, while every later failure gives an empty string, so
        // callers can tell the two apart.
        String text = HttpClient.downloadString(jsonUrl, 5_000, null);
 if (text == null) return null;
        String[] keys = path.split("/");
        try {
            Object node = new JSONObject(text);
            int numKeys = keys.length;
            boolean found = false;
            // Each key steps into an object, or into the first array element that has it; found is
            // set only once the last key resolves. Path "a/b" on {"a":[{"c":1},{"b":"v"}]} gives
            // "v".
            for (int i = 0; i < numKeys; i++) {
                String key = keys[i];
                if (node instanceof JSONObject) {
                    JSONObject obj = (JSONObject) node;
                    if (!obj.has(key))
                        break;
                    node = obj.get(key);
                } else if (node instanceof JSONArray) {
                    JSONArray arr = (JSONArray) node;
                    int len = arr.length();
                    int j;
                    for (j = 0; j < len; j++) {
                        // A non-object element throws JSONException, which ends in an empty
                        // result.
                        JSONObject obj = arr.getJSONObject(j);
                        if (obj.has(key)) {
                            node = obj.get(key);
                            break;
                        }
                    }
                    if (j == len) break;
                } else
                    break;
                found = (i + 1 == numKeys);
            }
            // A resolved value that is not a string, such as a number, also yields an empty
            // string.
            if (!found || !(node instanceof String)) return "";
            return (String) node;
        } catch (JSONException je) {
     }
        return "";
    }

    private boolean parseTemplate(int order, String tpl) {
        // The first ")" in the whole template must come after the "(" of "$("; the key keeps both
        // delimiters.
        int o = tpl.indexOf("$("), c = tpl.indexOf(")");
        if (o >= 0 && c >= 0 && c > o + 1) {
            String rn = tpl.substring(o, c + 1);
            keyName = rn;
            RemoteValue rv = (RemoteValue) remoteValues.get(rn);
            // An unregistered key fails parsing, which configure reports as a URL error.
            if (rv == null)
                return false;
            pendingLookup = true;
        }
        int a = tpl.indexOf("{");
        int b = tpl.indexOf("}");
        // "{a,b,c}" yields argNames a, b, c and is replaced by %s; the rest of the template must
        // hold three format specifiers for the numbers buildTileUrl passes.
        if (a >= 0 && b >= 0 && b > a + 1) {
            String s2 = tpl.substring(a + 1, b);
            argNames = s2.split(",");
            tpl = tpl.replaceFirst("[{]" + s2 + "[}]", "%s");
        } else
            argNames = null;
        urlTemplate = tpl;
        argOrder = order;
        return true;
    }


    public String buildTileUrl(int x, int y, int z) {
        // A null fetch returns null and retries on the next call; an empty one drops the key, so
        // this and later calls return null. The cached value is shared by every layer using that
        // key.
        if (pendingLookup) {
            synchronized (remoteValues) {
                if (pendingLookup) {
                    RemoteValue rv = (RemoteValue) remoteValues.get(keyName);
                    if (rv == null) return null;
                    if (rv.cached == null) {
                        String val = fetchRemoteValue(rv.path, rv.url);
                        if (val == null) {
                            return null;
                        } else if (val.isEmpty()) {
                            remoteValues.remove(keyName);
                            return null;
                        }
                        rv.cached = val;
                    }
                    // A "%" in the value is doubled, since the template is a format string.
                    urlTemplate = urlTemplate.replace(keyName, rv.cached.replace("%", "%%"));
                    // Cleared only after the template is filled, so later calls skip the lock.
                    pendingLookup = false;
                }
            }
        }

        int z2;
        // A minZoom above maxZoom reverses the scale: min 19, max 6 and z = 2 give 17. Otherwise
        // zoomMode shifts z, so UTMK with z = 3 gives 4.
        if (minZoom > maxZoom)
            z2 = minZoom - z;
        else
            z2 = zoomMode + z;

        switch (argOrder) {
            default:
                return null;

            case 0: // zxy
                if (argNames != null) {
                    // Rotates through argNames: with a, b, c, successive calls use a, b, c, a.
                    String arg = argNames[rotationIndex % argNames.length];
                    rotationIndex++;
                    return String.format(Locale.ENGLISH, urlTemplate, arg, z2, x, y);
                }
                return String.format(Locale.ENGLISH, urlTemplate, z2, x, y);
            case 1: // zyx
                if (argNames != null) {
                    String arg = argNames[rotationIndex % argNames.length];
                    rotationIndex++;
                    return String.format(Locale.ENGLISH, urlTemplate, arg, z2, y, x);
                }
                return String.format(Locale.ENGLISH, urlTemplate, z2, y, x);
            case 2: // xyz
                if (argNames != null) {
                    String arg = argNames[rotationIndex % argNames.length];
                    rotationIndex++;
                    return String.format(Locale.ENGLISH, urlTemplate, arg, x, y, z2);
                }
                return String.format(Locale.ENGLISH, urlTemplate, x, y, z2);
            case 3: // yxz
                if (argNames != null) {
                    String arg = argNames[rotationIndex % argNames.length];
                    rotationIndex++;
                    return String.format(Locale.ENGLISH, urlTemplate, arg, y, x, z2);
                }
                return String.format(Locale.ENGLISH, urlTemplate, y, x, z2);

        }
    }

    public String configure(String[] data) {
        // Fields are coordinate system, tile size, min zoom, max zoom, download flag, name, axis
        // order and template. Returns null on success or an error message; fields set before a
        // failure keep their values.
        if (data[0].equalsIgnoreCase("WCONG"))
            coordSystem = 8;
        else if (data[0].equalsIgnoreCase("WGS84"))
            coordSystem = 9;
        else if (data[0].equalsIgnoreCase("UTMK"))
            coordSystem = 7;
        else return "좌표계 오류";

        switch (data[1]) {
            case "256":
                tileSize = 256;
                break;
            case "512":
                tileSize = 512;
                break;
            default:
                return "Tile 크기 오류";
        }

        try {
            // Both zooms must parse and lie in 0..21.
            minZoom = Integer.parseInt(data[2]);
            if (minZoom < 0 || minZoom > 21) return "min zoom 범위 오류";
        } catch (NumberFormatException nfe) {
            return "min zoom 오류";
        }

        try {
            maxZoom = Integer.parseInt(data[3]);
            if (maxZoom < 0 || maxZoom > 21) return "max zoom 범위 오류";
        } catch (NumberFormatException nfe) {
            return "max zoom 오류";
        }

        if (data[4].equalsIgnoreCase("true"))
            allowDownload = true;
        else if (data[4].equalsIgnoreCase("false"))
            allowDownload = false;
        else
            return "다운로드 가능 유무 오류";
        layerName = data[5];

        int order;
        if (data[6].equalsIgnoreCase("zxy"))
            order = 0;
        else if (data[6].equalsIgnoreCase("zyx"))
            order = 1;
        else if (data[6].equalsIgnoreCase("xyz"))
            order = 2;
        else if (data[6].equalsIgnoreCase("yxz"))
            order = 3;
        else
            return "xyz 종류 오류";

        if (!parseTemplate(order, data[7]))
            return "URL 형식 오류";

        // Min 19 and max 6 give 13.
        zoomRange = maxZoom - minZoom;
        if (zoomRange < 0) zoomRange = -zoomRange;

        // WGS84 shows the real zoom bounds; other systems show 0 up to the range.
        if (coordSystem == 9) {
            this.zoomText = "zoom " + minZoom + " ~ " + maxZoom;
            zoomMode = 0;
        } else {
            this.zoomText = "zoom 0 ~ " + zoomRange;
            zoomMode = 1;
        }

        return null;
    }

    static class RemoteValue {
        /**
         * Filled by the first successful fetch in buildTileUrl, then reused.
         */
        public String cached;
        public String path;
        public String url;


        public RemoteValue(String path, String url) {
            this.path = path;
            this.url = url;
        }
    }
}
