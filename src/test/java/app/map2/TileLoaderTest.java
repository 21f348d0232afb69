/*
 * Tests the tile loading queue against a local tile server, the file-backed tile store, a JDK HTTP
 * server and a raw socket. setUp builds a WGS84 source with one URL template layer pointing at the
 * local server, registers it, prepares the tile cache and the file store, and starts the loader's
 * workers. tearDown stops the server, returns the loader to online mode and clears the cache and
 * store, because these are static and would otherwise carry into the next test. The load helper
 * enqueues one tile and polls until it has a bitmap or its load state is -1, which the tests treat
 * as failure. Further tests cover URL templates with a remote key, layer choice in composite
 * sources, a cache grid slot and downloads whose body is cut short or stalls.
 */
package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.storage.FileMap;
import app.tiles.HttpClient;
import app.tiles.TileCache;
import app.tiles.TileCache2;
import geo.map.MapProviderRegistry;
import geo.map.Tile;
import stubs.TileServer;

/** The tile queue: online tiles over HTTP, failed downloads, offline FileMap tiles and the mode switches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileLoaderTest {
    private TileServer server;
    /**
     * Every Tile made here gets this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        server = new TileServer();
        // The cache is initialised with an activity context and then emptied, so no tile cached by
        // an earlier test answers a load.
        TileCache.initCache(Robolectric.buildActivity(Activity.class).setup().get());
        TileCache.clearCache();
        Wgs84MapSource source = new Wgs84MapSource();
        UrlTemplateLayer layer = new UrlTemplateLayer();
        // The server supplies a semicolon-separated layer line that configure parses field by
        // field.
        layer.configure(server.userMapLine("test").split(";"));
        source.addSource(layer);
        MapProviderRegistry.setProvider(source);
        FileMap.init(RuntimeEnvironment.getApplication());
        FileMap.refreshConfig();
        // Workers start only after the provider and the file store are ready.
        TileLoader.startWorkers();
    }

    @After
    public void tearDown() {
        server.stop();
        // The offline flag is static, so it is reset here for the next test.
        TileLoader.setOffline(false);
        TileCache.clearCache();
        FileMap.closeAll();
    }

    private Tile load(int x, int y, int z) throws InterruptedException {
        // The hash argument is 0 for the tiles built by this helper.
        Tile tile = new Tile(x, y, z, 0, handler);
        TileLoader.enqueueIfIdle(tile);
        // Polls for up to 100 × 50 ms = 5 s and returns early on a bitmap or on load state -1; a
        // tile still pending after that is returned as it is.
        for (int i = 0; i < 100 && tile.getBitmap() == null && tile.loadState != -1; i++) Thread.sleep(50);
        return tile;
    }

    @Test
    public void onlineTileIsDrawnFromTheServer() throws Exception {
        TileLoader.setOffline(false);
        Tile tile = load(3493, 1587, 12);
        assertNotNull(tile.getBitmap());
        // The server colours each tile from its zoom and coordinates, so pixel (100, 100) proves
        // which tile was fetched.
        assertEquals(TileServer.backgroundColor(12, 3493, 1587, 1), tile.getBitmap().getPixel(100, 100));
        // The server records each request path as zoom/x/y.
        assertTrue(server.served.contains("12/3493/1587"));
    }

    @Test
    public void failedDownloadMarksTheTileFailed() throws Exception {
        TileLoader.setOffline(false);
        // With the server stopped before the load, the download cannot connect and the tile ends
        // at -1 with no bitmap.
        server.stop();
        Tile tile = load(3494, 1588, 12);
        assertNull(tile.getBitmap());
        assertEquals(-1, tile.loadState);
    }

    @Test
    public void offlineModeReadsFileMapAndAsksNoNetwork() throws Exception {
        Bitmap saved = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        saved.eraseColor(0xFF123456);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the single colour 0xFF123456 survives the round trip exactly.
        saved.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(FileMap.saveTile(3495, 1589, 12, 0, ByteBuffer.wrap(png.toByteArray())));
        // Flushed so the tile is readable from the store before the loader asks for it.
        FileMap.flushAll();

        TileLoader.setOffline(true);
        assertTrue(TileLoader.isOfflineEnabled());
        assertEquals(0xFF123456, load(3495, 1589, 12).getBitmap().getPixel(10, 10));
        // a tile the file map lacks fails without asking the server
        assertEquals(-1, load(3496, 1589, 12).loadState);
        // Neither the stored tile nor the missing one caused a request to the server.
        assertTrue(server.served.isEmpty());
    }

    @Test
    public void dbModeAsksNoNetworkAndOnlineSwitchesBack() throws Exception {
        // The database reader is closed first, so mode 2 has nothing to read from and the load
        // fails.
        app.storage.MbtilesReader.closeDatabase();
        TileLoader.setOffline(false);
        // setMode(2) alone makes isOfflineEnabled true even though setOffline(false) was just
        // called.
        TileLoader.setMode(2);
        assertTrue(TileLoader.isOfflineEnabled());
        assertEquals(-1, load(3497, 1590, 12).loadState);
        assertTrue(server.served.isEmpty());
        // setOffline(false) after mode 2 turns offline loading off again, and the same tile is now
        // downloaded.
        TileLoader.setOffline(false);
        assertFalse(TileLoader.isOfflineEnabled());
        assertNotNull(load(3497, 1590, 12).getBitmap());
    }

    @Test
    public void tileUrlsKeepAnEncodedKeyAndEachSourceItsOwnLayer() throws Exception {
        // Binds to loopback port 0 so the system picks a free port, read back below through
        // getAddress.
        HttpServer keys = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        keys.createContext("/key", exchange -> {
            // The key in the JSON body contains the encoded slash "%2F".
            byte[] body = "{\"data\":{\"key\":\"a%2Fb\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        keys.start();
        try {
            // The three values are the placeholder, the JSON path to the value and the URL to
            // fetch it from.
            UrlTemplateLayer.registerRemoteValue(new String[]{"$(k)", "data/key", "http://127.0.0.1:" + keys.getAddress().getPort() + "/key"});
            UrlTemplateLayer keyed = new UrlTemplateLayer();
            // configure returns null on success; the "zxy" field fills the three %d slots with
            // zoom, x and y.
            assertNull(keyed.configure("WGS84;256;0;18;true;k;zxy;http://t.test/%d/%d/%d.png?key=$(k)".split(";")));
            // "a%2Fb" appears in the URL exactly as served, neither decoded to a slash nor encoded
            // again.
            assertEquals("http://t.test/12/3493/1587.png?key=a%2Fb", keyed.buildTileUrl(3493, 1587, 12));
        } finally {
            // Remote values are static, so they are cleared even when an assertion above fails.
            keys.stop(0);
            UrlTemplateLayer.clearRemoteValues();
        }

        // two UTM-K user map sources: picking the third layer of one leaves the other on its own
        CompositeTileSource three = new CompositeTileSource(), one = new CompositeTileSource();
        // Layers a, b and c go to one source and d to the other.
        for (String name : new String[]{"a", "b", "c", "d"}) {
            UrlTemplateLayer layer = new UrlTemplateLayer();
            layer.configure(("UTMK;256;0;13;true;" + name + ";zxy;http://t.test/" + name + "/%d/%d/%d.png").split(";"));
            (name.equals("d") ? one : three).addSource(layer);
        }
        // Index 2 is the third layer added, "c"; the other source must still report its own single
        // layer "d".
        three.setLayerIndex(2);
        assertEquals("c", three.getLayerName());
        assertEquals("d", one.getLayerName());
    }

    @Test
    public void tileGridSlotHoldsOnlyItsOwnTile() {
        // tiles 7/0 and 3/124 share a slot of a 4x4 grid and their hash at zoom 12
        TileCache2 grid = TileCache2.obtain(4, 4);
        // With two tiles sharing a slot and a hash, only a lookup that also compares x and y keeps
        // 3/124 from finding 7/0.
        grid.put(new Tile(7, 0, 12, Tile.computeHash(7, 0, 12), handler));
        assertNotNull(grid.get(7, 0, Tile.computeHash(7, 0, 12)));
        assertNull(grid.get(3, 124, Tile.computeHash(3, 124, 12)));
        // The grid comes from obtain, so it is cleared at the end of the test.
        grid.clear();
    }

    @Test
    public void cutOffOrStalledDownloadIsNoTile() throws Exception {
        // Loopback only, on a free port, with a backlog of 2 for the two downloads below.
        try (ServerSocket socket = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                // One pass per download: the first connection closes right after its 10 bytes, and
                // the second stays open 1500 ms, longer than the 500 ms given to the second
                // download.
                for (int i = 0; i < 2; i++) {
                    try (Socket c = socket.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        // Reads the request headers up to the blank line that ends them before
                        // answering.
                        while (!request.readLine().isEmpty()) { }
                        // The header promises 100 bytes but only 10 follow, so the body is always
                        // short.
                        c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes(StandardCharsets.US_ASCII));
                        c.getOutputStream().flush();
                        if (i == 1) Thread.sleep(1500);
                    } catch (Exception ignored) {
                    }
                }
            });
            answer.start();
            String url = "http://127.0.0.1:" + socket.getLocalPort() + "/12/3493/1587.png";
            // the server closes after 10 of the 100 bytes, then it stops sending past the read timeout
            assertNull(HttpClient.downloadBytes(url, 5000, null));
            assertNull(HttpClient.downloadBytes(url, 500, null));
            // Waits for the answering thread to finish both connections before the socket closes.
            answer.join();
        }
    }
}
