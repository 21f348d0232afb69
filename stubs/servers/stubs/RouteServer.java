/*
 * Stand-in for the routing and elevation services the route maker (TrackMake) asks, which these
 * machines can't reach:
 *  - BRouter's web API (brouter.de/brouter?lonlats=lon,lat|lon,lat&...&format=geojson&timode=1):
 *    a GeoJSON LineString along the straight path through the requested points, sampled about every
 *    SAMPLE_METRES, heights from the grid, and voice hints in BRouter's [index, command, exit,
 *    distance, angle] form (a beeline hint, command 16, where each leg starts);
 *  - Bing Maps Elevation List (REST/v1/Elevation/List?points=lat,lon,lat,lon...):
 *    resourceSets[0].resources[0].elevations[], one whole metre per point; like the service's front end,
 *    it answers 404 to a query string over BING_MAX_QUERY characters (a GET carries about 85 points);
 *  - the KOFPI ArcGIS DEM layer query (MapServer/0/query?geometry={"x":..,"y":..,"spatialReference":
 *    {"wkid":102100}}&inSR=102100&outFields=alt_valu): features[].attributes.alt_valu.
 * Heights come from the SRTM .hgt grid it is given (big-endian 16-bit samples, rows north to south,
 * file named after its south-west corner, e.g. N37E126.hgt), interpolated between samples.
 * A plain socket server, because BRouter's lonlats carry a raw '|' that the JDK's HttpServer rejects.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteServer {
    public static final String BROUTER_PATH = "/brouter";
    public static final String BING_PATH = "/REST/v1/Elevation/List";
    public static final String KOFPI_PATH = "/arcgis/rest/services/kofpi/dem_altitude10m/MapServer/0/query";
    /** Distance between the points of a route leg, in metres. */
    public static final double SAMPLE_METRES = 100;
    /** Longest Bing query string answered; a longer one gets 404, as from the service. */
    public static final int BING_MAX_QUERY = 2048;
    /** Routing requests answered before the rate limit header reaches 0. */
    public static final int RATE_LIMIT = 1000;
    private static final double EARTH_RADIUS = 6378137;

    private final ServerSocket socket;
    private final Thread acceptor;
    private final short[] grid;
    private final int size;
    private final int south;
    private final int west;
    /** The path of each request answered, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public RouteServer(File hgt) throws IOException {
        Matcher m = Pattern.compile("([NS])(\\d+)([EW])(\\d+)").matcher(hgt.getName().toUpperCase(Locale.ROOT));
        if (!m.find()) throw new IOException("not an .hgt name: " + hgt.getName());
        south = (m.group(1).equals("S") ? -1 : 1) * Integer.parseInt(m.group(2));
        west = (m.group(3).equals("W") ? -1 : 1) * Integer.parseInt(m.group(4));
        byte[] data = Files.readAllBytes(hgt.toPath());
        size = (int) Math.round(Math.sqrt(data.length / 2.0));
        if (size < 2 || size * size * 2 != data.length) throw new IOException("not a square .hgt grid: " + data.length + " bytes");
        grid = new short[size * size];
        ByteBuffer.wrap(data).asShortBuffer().get(grid);
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(this::serve, "route-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String brouterUrl() {
        return "http://127.0.0.1:" + port() + BROUTER_PATH;
    }

    public String bingElevationUrl() {
        return "http://127.0.0.1:" + port() + BING_PATH;
    }

    public String kofpiAltitudeUrl() {
        return "http://127.0.0.1:" + port() + KOFPI_PATH;
    }

    public void stop() {
        try {
            socket.close();
            acceptor.join(5000);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** Height in metres at lat/lon, interpolated in the grid; null outside it or on a void sample. */
    public Double height(double lat, double lon) {
        double row = (south + 1 - lat) * (size - 1);
        double col = (lon - west) * (size - 1);
        if (row < 0 || col < 0 || row > size - 1 || col > size - 1) return null;
        int r = Math.min((int) row, size - 2), c = Math.min((int) col, size - 2);
        double fr = row - r, fc = col - c;
        int a = grid[r * size + c], b = grid[r * size + c + 1], d = grid[(r + 1) * size + c], e = grid[(r + 1) * size + c + 1];
        if (a == Short.MIN_VALUE || b == Short.MIN_VALUE || d == Short.MIN_VALUE || e == Short.MIN_VALUE) return null;
        return (a * (1 - fc) + b * fc) * (1 - fr) + (d * (1 - fc) + e * fc) * fr;
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(5000);
                handle(client);
            } catch (IOException ignored) {
                // closed by stop(), or a client that went away
            }
        }
    }

    private void handle(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String requestLine = readLine(in);
        while (true) {
            String header = readLine(in);
            if (header == null || header.isEmpty()) break;
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        int status = 404;
        String body = "not found";
        String extraHeaders = "";
        // Only GET is answered. Any other method gets 404 here, including the POST that the Bing
        // Elevation API accepts for long point lists.
        if (parts.length >= 2 && parts[0].equals("GET")) {
            String target = parts[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = query(q < 0 ? "" : target.substring(q + 1));
            requests.add(path);
            try {
                if (path.equals(BROUTER_PATH)) {
                    // The profile parameter only names the track here, and the format parameter is
                    // never read, so the answer is always GeoJSON along straight lines; BRouter
                    // routes by the profile's rules and can also answer in GPX or KML.
                    body = route(params);
                    extraHeaders = "X-RateLimit-Remaining: " + Math.max(0, RATE_LIMIT - requests.stream().filter(BROUTER_PATH::equals).count()) + "\r\n";
                    status = 200;
                } else if (path.equals(BING_PATH) && target.length() - q - 1 > BING_MAX_QUERY) {
                    body = "query string too long";
                } else if (path.equals(BING_PATH)) {
                    body = bing(params);
                    status = 200;
                } else if (path.equals(KOFPI_PATH)) {
                    body = arcgis(params);
                    status = 200;
                }
            } catch (IllegalArgumentException e) {
                status = 400;
                body = e.getMessage();
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 400 ? " Bad Request" : " Not Found") + "\r\n"
                + "Content-Type: " + (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n" + extraHeaders + "Connection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') line.write(ch);
        }
        return ch == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            // '+' and %XX decode; a raw '|' stays as it is
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** BRouter GeoJSON for the straight legs through lonlats. */
    private String route(Map<String, String> params) {
        String lonlats = params.get("lonlats");
        if (lonlats == null) throw new IllegalArgumentException("lonlats parameter not set");
        String[] stops = lonlats.split("\\|");
        if (stops.length < 2) throw new IllegalArgumentException("we need two lat/lon points at least!");
        double[][] points = new double[stops.length][];
        for (int i = 0; i < stops.length; i++) {
            String[] ll = stops[i].split(",");
            try {
                points[i] = new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("lonlats bad: " + stops[i]);
            }
        }
        StringBuilder coords = new StringBuilder();
        StringBuilder hints = new StringBuilder();
        int count = 0;
        double length = 0;
        double previousBearing = Double.NaN;
        for (int leg = 0; leg + 1 < points.length; leg++) {
            double[] from = points[leg], to = points[leg + 1];
            double distance = distance(from[1], from[0], to[1], to[0]);
            double bearing = bearing(from[1], from[0], to[1], to[0]);
            int angle = Double.isNaN(previousBearing) ? 0 : (int) Math.round(((bearing - previousBearing) % 360 + 540) % 360 - 180);
            if (hints.length() > 0) hints.append(',');
            hints.append(String.format(Locale.ROOT, "[%d,16,0,%.0f,%d]", Math.max(0, count - 1), distance, angle));
            int steps = Math.max(1, (int) Math.ceil(distance / SAMPLE_METRES));
            for (int s = leg == 0 ? 0 : 1; s <= steps; s++) {
                double lon = from[0] + (to[0] - from[0]) * s / steps;
                double lat = from[1] + (to[1] - from[1]) * s / steps;
                Double h = height(lat, lon);
                if (coords.length() > 0) coords.append(',');
                coords.append(String.format(Locale.ROOT, "[%.6f,%.6f,%.1f]", lon, lat, h == null ? 0 : h));
                count++;
            }
            length += distance;
            previousBearing = bearing;
        }
        boolean withHints = params.containsKey("timode") && !"0".equals(params.get("timode"));
        return "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{"
                + "\"creator\":\"BRouter stand-in\",\"name\":\"brouter_" + params.getOrDefault("profile", "trekking") + "_0\","
                + "\"track-length\":\"" + Math.round(length) + "\""
                + (withHints ? ",\"voicehints\":[" + hints + "]" : "")
                + "},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + coords + "]}}]}";
    }

    /** Bing Elevation List answer for points=lat,lon,lat,lon... (0 where the grid has no height). */
    private String bing(Map<String, String> params) {
        // No key parameter is checked, and the answer always reports ValidCredentials, while Bing
        // Maps refuses a request that lacks a valid key.
        String points = params.get("points");
        if (points == null || points.isEmpty()) throw new IllegalArgumentException("{\"statusCode\":400,\"errorDetails\":[\"points is required\"]}");
        String[] values = points.split(",");
        if (values.length % 2 != 0) throw new IllegalArgumentException("{\"statusCode\":400,\"errorDetails\":[\"points must be lat,lon pairs\"]}");
        StringBuilder elevations = new StringBuilder();
        for (int i = 0; i < values.length; i += 2) {
            Double h;
            try {
                h = height(Double.parseDouble(values[i]), Double.parseDouble(values[i + 1]));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("{\"statusCode\":400,\"errorDetails\":[\"bad point " + values[i] + "\"]}");
            }
            if (i > 0) elevations.append(',');
            elevations.append(h == null ? 0 : Math.round(h));
        }
        return "{\"authenticationResultCode\":\"ValidCredentials\",\"resourceSets\":[{\"estimatedTotal\":1,\"resources\":[{"
                + "\"elevations\":[" + elevations + "],\"zoomLevel\":14}]}],\"statusCode\":200,\"statusDescription\":\"OK\"}";
    }

    /** ArcGIS query answer: the DEM cell value at the point, no features outside the grid, an error for a bad geometry. */
    private String arcgis(Map<String, String> params) {
        // The f and outFields parameters are not read, so the answer is always JSON carrying
        // alt_valu. An ArcGIS server answers in HTML unless f=json is asked for.
        String geometry = params.getOrDefault("geometry", "");
        Matcher x = Pattern.compile("\"x\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(geometry);
        Matcher y = Pattern.compile("\"y\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(geometry);
        Matcher wkid = Pattern.compile("\"wkid\"\\s*:\\s*(\\d+)").matcher(geometry);
        String sr = wkid.find() ? wkid.group(1) : params.getOrDefault("inSR", "");
        if (!geometry.trim().startsWith("{") || !x.find() || !y.find() || !(sr.equals("102100") || sr.equals("3857") || sr.equals("4326"))) {
            return "{\"error\":{\"code\":400,\"message\":\"Unable to complete operation.\",\"details\":[\"Invalid or missing input parameters.\"]}}";
        }
        double px = Double.parseDouble(x.group(1)), py = Double.parseDouble(y.group(1));
        double lon = sr.equals("4326") ? px : Math.toDegrees(px / EARTH_RADIUS);
        double lat = sr.equals("4326") ? py : Math.toDegrees(2 * Math.atan(Math.exp(py / EARTH_RADIUS))) - 90;
        Double h = height(lat, lon);
        String features = h == null ? "" : String.format(Locale.ROOT,
                "{\"attributes\":{\"alt_valu\":%.2f},\"geometry\":{\"x\":%s,\"y\":%s}}", h, x.group(1), y.group(1));
        return "{\"displayFieldName\":\"alt_valu\",\"geometryType\":\"esriGeometryPoint\","
                + "\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857},"
                + "\"fields\":[{\"name\":\"alt_valu\",\"type\":\"esriFieldTypeDouble\",\"alias\":\"alt_valu\"}],"
                + "\"features\":[" + features + "]}";
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        return Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)));
    }
}
