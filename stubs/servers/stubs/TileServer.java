/*
 * Stand-in for the online map tile servers, which these machines can't reach. It answers
 * GET /{z}/{x}/{y}[.png][?layer=2] with a 256x256 PNG it draws for that tile: a background colour
 * taken from the tile's position and layer and the tile's z/x/y written on it, so neighbouring
 * tiles and the two layers differ.
 * The app reaches it through a user map line in usermap.txt (see userMapLine).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class TileServer {
    /** 3x5 pixel glyphs for 0-9 and '/', one row of three bits per entry. */
    private static final int[][] GLYPHS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
            {1, 1, 2, 4, 4}};
    public static final int TEXT_COLOR = 0xFF000000;

    private final HttpServer server;
    /** The tiles served so far, as "z/x/y", or "z/x/y?layer=2" for the second layer. */
    public final Set<String> served = ConcurrentHashMap.newKeySet();

    public TileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().replace(".png", "").split("/");
            String query = exchange.getRequestURI().getQuery();
            int layer = "layer=2".equals(query) ? 2 : 1;
            byte[] body;
            int status = 200;
            try {
                // x and y are not checked against 2^z, so a tile outside the zoom level's range is
                // drawn, where a real tile server has no such tile.
                body = drawTile(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), layer);
                served.add(parts[1] + "/" + parts[2] + "/" + parts[3] + (layer == 1 ? "" : "?layer=2"));
            } catch (RuntimeException e) {
                status = 404;
                body = new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The usermap.txt line (WGS84, 256 px tiles, zoom 0-18, downloadable) that points at this server. */
    public String userMapLine(String name) {
        return "WGS84;256;0;18;true;" + name + ";zxy;http://127.0.0.1:" + port() + "/%d/%d/%d.png";
    }

    /** The background colour the server gives tile x/y at zoom z of layer 1 or 2. */
    public static int backgroundColor(int z, int x, int y, int layer) {
        int shade = (((x + y) & 1) == 0 ? 0xC0 : 0x90) - (layer - 1) * 0x80;
        return 0xFF000000 | (shade << 16) | ((0x60 + (z * 8) % 0x80) << 8) | (0xE0 - (x * 16 + y * 32) % 0x60);
    }

    static byte[] drawTile(int z, int x, int y, int layer) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        int bg = backgroundColor(z, x, y, layer);
        for (int py = 0; py < 256; py++)
            for (int px = 0; px < 256; px++)
                img.setRGB(px, py, (px == 0 || py == 0) ? TEXT_COLOR : bg);
        String text = z + "/" + x + "/" + y;
        int scale = 4, cx = 16;
        for (char c : text.toCharArray()) {
            int[] glyph = GLYPHS[c == '/' ? 10 : c - '0'];
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 3; col++)
                    if ((glyph[row] >> (2 - col) & 1) != 0)
                        fill(img, cx + col * scale, 112 + row * scale, scale);
            cx += 4 * scale;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void fill(BufferedImage img, int x0, int y0, int size) {
        for (int y = y0; y < y0 + size && y < 256; y++)
            for (int x = x0; x < x0 + size && x < 256; x++)
                img.setRGB(x, y, TEXT_COLOR);
    }

    public void stop() {
        server.stop(0);
    }
}
