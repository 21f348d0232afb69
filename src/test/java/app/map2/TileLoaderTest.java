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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import app.storage.FileMap;
import app.tiles.TileCache;
import geo.map.MapProviderRegistry;
import geo.map.Tile;
import stubs.TileServer;

/** The tile queue: online tiles over HTTP, failed downloads, offline FileMap tiles and the mode switches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileLoaderTest {
    private TileServer server;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        server = new TileServer();
        TileCache.initCache(Robolectric.buildActivity(Activity.class).setup().get());
        TileCache.clearCache();
        Wgs84MapSource source = new Wgs84MapSource();
        UrlTemplateLayer layer = new UrlTemplateLayer();
        layer.configure(server.userMapLine("test").split(";"));
        source.addSource(layer);
        MapProviderRegistry.setProvider(source);
        FileMap.init(RuntimeEnvironment.getApplication());
        FileMap.refreshConfig();
        TileLoader.startWorkers();
    }

    @After
    public void tearDown() {
        server.stop();
        TileLoader.setOffline(false);
        TileCache.clearCache();
        FileMap.closeAll();
    }

    private Tile load(int x, int y, int z) throws InterruptedException {
        Tile tile = new Tile(x, y, z, 0, handler);
        TileLoader.enqueueIfIdle(tile);
        for (int i = 0; i < 100 && tile.getBitmap() == null && tile.loadState != -1; i++) Thread.sleep(50);
        return tile;
    }

    @Test
    public void onlineTileIsDrawnFromTheServer() throws Exception {
        TileLoader.setOffline(false);
        Tile tile = load(3493, 1587, 12);
        assertNotNull(tile.getBitmap());
        assertEquals(TileServer.backgroundColor(12, 3493, 1587, 1), tile.getBitmap().getPixel(100, 100));
        assertTrue(server.served.contains("12/3493/1587"));
    }

    @Test
    public void failedDownloadMarksTheTileFailed() throws Exception {
        TileLoader.setOffline(false);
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
        saved.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(FileMap.saveTile(3495, 1589, 12, 0, ByteBuffer.wrap(png.toByteArray())));
        FileMap.flushAll();

        TileLoader.setOffline(true);
        assertTrue(TileLoader.isOfflineEnabled());
        assertEquals(0xFF123456, load(3495, 1589, 12).getBitmap().getPixel(10, 10));
        // a tile the file map lacks fails without asking the server
        assertEquals(-1, load(3496, 1589, 12).loadState);
        assertTrue(server.served.isEmpty());
    }

    @Test
    public void dbModeAsksNoNetworkAndOnlineSwitchesBack() throws Exception {
        app.storage.MbtilesReader.closeDatabase();
        TileLoader.setOffline(false);
        TileLoader.setMode(2);
        assertTrue(TileLoader.isOfflineEnabled());
        assertEquals(-1, load(3497, 1590, 12).loadState);
        assertTrue(server.served.isEmpty());
        TileLoader.setOffline(false);
        assertFalse(TileLoader.isOfflineEnabled());
        assertNotNull(load(3497, 1590, 12).getBitmap());
    }
}
