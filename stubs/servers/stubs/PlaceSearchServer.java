/*
 * Stand-in for the three place searches GeoNameList asks, which these machines can't reach:
 * the Kakao Local keyword search (GET /v2/local/search/keyword.json?query=), the NGII POI search
 * (GET /openapi/search.json?target=poi&...&keyword=) and GeoNames (GET /searchJSON?maxRows=&...&q=).
 * It holds a list of places, each known to one of the three services, and answers a search with
 * the places of that service whose name or address contains the query, in that service's JSON
 * shape (NGII gives x/y as TM metres in the UTM-K frame: GRS80, 127.5E, 38N, k0 0.9996,
 * FE 1,000,000, FN 2,000,000). Non-ASCII text is sent as \\u escapes. Point
 * GeoNameList.kakaoBaseUrl, ngiiBaseUrl and geoNamesBaseUrl at url().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlaceSearchServer {
    public static final String KAKAO = "kakao", NGII = "ngii", GEONAMES = "geonames";

    private static class Place {
        String service, name, address;
        double lon, lat;
    }

    private final HttpServer server;
    private final List<Place> places = Collections.synchronizedList(new ArrayList<>());
    /** The searches asked so far, in order, as "service:query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public PlaceSearchServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/local/search/keyword.json", ex -> answer(ex, KAKAO, "query"));
        server.createContext("/openapi/search.json", ex -> answer(ex, NGII, "keyword"));
        server.createContext("/searchJSON", ex -> answer(ex, GEONAMES, "q"));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A place that the given service (KAKAO, NGII or GEONAMES) knows; for GeoNames, address is the province. */
    public void addPlace(String service, String name, String address, double lon, double lat) {
        Place p = new Place();
        p.service = service;
        p.name = name;
        p.address = address;
        p.lon = lon;
        p.lat = lat;
        places.add(p);
    }

    private void answer(HttpExchange ex, String service, String queryKey) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0)
                    params.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // No key is asked for. Kakao needs an Authorization header and GeoNames a username
        // parameter, and both refuse requests without them.
        String query = params.getOrDefault(queryKey, "");
        requests.add(service + ":" + query);
        // Kakao always gets at most 15 hits with is_end true, and its page and size parameters are
        // ignored. Kakao's real search pages the hits, 15 per page by default.
        int max = GEONAMES.equals(service) ? Integer.parseInt(params.getOrDefault("maxRows", "100")) : 15;
        StringBuilder items = new StringBuilder();
        int count = 0;
        synchronized (places) {
            for (Place p : places) {
                if (!p.service.equals(service) || query.isEmpty() || count >= max
                        || !(p.name.contains(query) || p.address.contains(query)))
                    continue;
                if (count++ > 0)
                    items.append(',');
                items.append(item(service, p));
            }
        }
        String body;
        if (KAKAO.equals(service))
            body = "{\"meta\":{\"total_count\":" + count + ",\"is_end\":true},\"documents\":[" + items + "]}";
        else if (NGII.equals(service))
            body = "{\"search\":{\"totalCount\":" + count + ",\"contents\":{\"poi\":[" + items + "]}}}";
        else
            body = "{\"totalResultsCount\":" + count + ",\"geonames\":[" + items + "]}";
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String item(String service, Place p) {
        if (KAKAO.equals(service))
            return String.format(Locale.US, "{\"place_name\":%s,\"address_name\":%s,\"road_address_name\":%s,\"x\":\"%.7f\",\"y\":\"%.7f\"}",
                    str(p.name), str(p.address), str(p.address), p.lon, p.lat);
        if (NGII.equals(service)) {
            double[] tm = toTm(p.lon, p.lat);
            return String.format(Locale.US, "{\"name\":%s,\"roadAdres\":%s,\"x\":\"%.2f\",\"y\":\"%.2f\"}",
                    str(p.name), str(p.address), tm[0], tm[1]);
        }
        return String.format(Locale.US, "{\"name\":%s,\"countryName\":%s,\"adminName1\":%s,\"lng\":\"%.7f\",\"lat\":\"%.7f\"}",
                str(p.name), str("대한민국"), str(p.address), p.lon, p.lat);
    }

    /** A JSON string literal, non-ASCII characters escaped. */
    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e)
                b.append(String.format("\\u%04x", (int) c));
            else
                b.append(c);
        }
        return b.append('"').toString();
    }

    /** Transverse Mercator forward (Snyder's series) on GRS80 in the UTM-K frame: {easting, northing} in metres. */
    static double[] toTm(double lon, double lat) {
        double a = 6378137.0, e2 = 0.0066943800229, ep2 = e2 / (1 - e2), k0 = 0.9996;
        double phi = Math.toRadians(lat), phi0 = Math.toRadians(38.0);
        double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        double t = Math.tan(phi) * Math.tan(phi);
        double c = ep2 * Math.cos(phi) * Math.cos(phi);
        double aa = Math.toRadians(lon - 127.5) * Math.cos(phi);
        double m = arc(phi, a, e2), m0 = arc(phi0, a, e2);
        double x = 1000000.0 + k0 * n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120);
        double y = 2000000.0 + k0 * (m - m0 + n * Math.tan(phi) * (aa * aa / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
        return new double[] {x, y};
    }

    private static double arc(double phi, double a, double e2) {
        double e4 = e2 * e2, e6 = e4 * e2;
        return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }
}
