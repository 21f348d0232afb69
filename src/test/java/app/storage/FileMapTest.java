/*
 * Tests the file-backed offline map store on the OpenStreetMap source's first layer. It covers
 * area records with their names, sizes, origins, timestamps and combined zoom range, and tile
 * storage whose index files are split into 32-tile blocks. setUp sets the provider, initialises
 * the store and deletes this source's entry before refreshConfig, so each test starts with no
 * records; tearDown closes every open file. Records are addressed by their position, and removing
 * one moves the later ones down.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.map2.OpenStreetMapSource;
import geo.map.E7Point;
import geo.map.MapProviderRegistry;

/** FileMap's area records (mapinfo.dat) and its tile index files. */
@RunWith(RobolectricTestRunner.class)
public class FileMapTest {
    private final OpenStreetMapSource osm = new OpenStreetMapSource();

    @Before
    public void setUp() {
        MapProviderRegistry.setProvider(osm);
        osm.setLayerIndex(0);
        FileMap.init(RuntimeEnvironment.getApplication());
        // Deleted by the source's description with a null second argument, clearing records left
        // by earlier runs.
        FileMap.deleteEntry(osm.getDescription(), null);
        FileMap.refreshConfig();
    }

    @After
    public void tearDown() {
        FileMap.closeAll();
    }

    @Test
    public void recordsKeepTheirOrderNamesAndTheTotalZoomRange() {
        // addMapRecord returns the new record's position: 0 for the first, 1 for the second.
        assertEquals(0, FileMap.addMapRecord(new E7Point(37.5, 127.0), 2000, 1000, 12, 14, "남산"));
        assertEquals(1, FileMap.addMapRecord(new E7Point(37.6, 127.1), 4000, 4000, 10, 16, "가평"));

        FileMap.MapInfo first = FileMap.readMapInfo(osm, 0);
        assertEquals("남산", first.name);
        assertEquals(2000, first.width);
        assertEquals(1000, first.height);
        assertEquals(37.5, first.originLatitude, 1e-9);
        assertEquals(127.0, first.originLongitude, 1e-9);
        // A timestamp of 0 means the record is not yet marked finished.
        assertEquals(0, first.timestamp);
        // the total range covers every record of the same layer
        assertEquals(10, first.totalMinLevel);
        assertEquals(16, first.totalMaxLevel);

        // rows come in record order (MapSelect uses the row position as the record index)
        Map<String, String> title = new HashMap<>();
        List<Map<String, String>> rows = FileMap.listMaps(osm, title);
        assertEquals("남산", rows.get(0).get("submap"));
        assertEquals("가평", rows.get(1).get("submap"));
        // The unfinished record's description ends in "failed".
        assertTrue(rows.get(0).get("desc").endsWith("failed"));

        // a null name marks the download finished, a name renames
        assertTrue(FileMap.setMapName(osm, 0, null));
        assertTrue(FileMap.readMapInfo(osm, 0).timestamp != 0);
        assertTrue(FileMap.setMapName(osm, 1, "청평"));
        assertEquals("청평", FileMap.readMapInfo(osm, 1).name);
        // Only positions 0 and 1 exist, so position 2 reads as null.
        assertNull(FileMap.readMapInfo(osm, 2));
    }

    @Test
    public void tilesAreIndexedPerBlockAndRemovedWithTheirOnlyArea() {
        E7Point centre = new E7Point(37.5, 127.0);
        // Both areas hold only zoom 13, and the second lies about 0.3 degrees east, clear of the
        // first.
        FileMap.addMapRecord(centre, 2000, 2000, 13, 13, "a");
        FileMap.addMapRecord(new E7Point(37.6, 127.3), 2000, 2000, 13, 13, "b");
        // The rectangle's bounds are inclusive, hence the <= in both loops.
        Rect r = FileMap.getTileRect(osm, 127.0, 37.5, 2000, 2000, 13);
        byte[] data = {1, 2, 3, 4, 5};
        for (int y = r.top; y <= r.bottom; y++)
            for (int x = r.left; x <= r.right; x++)
                assertTrue(FileMap.saveTile(x, y, 13, 0, ByteBuffer.wrap(data)));
        // a tile in the next 32-tile block goes to another index file
        assertTrue(FileMap.saveTile(r.left + 32, r.top, 13, 0, ByteBuffer.wrap(new byte[]{9})));
        FileMap.flushAll();
        // Flushed and closed, so the reads below reopen the index files from disk.
        FileMap.closeAll();

        assertTrue(FileMap.hasTile(r.left, r.top, 13, 0));
        // The same x and y at zoom 12 is absent: tiles are indexed per zoom.
        assertFalse(FileMap.hasTile(r.left, r.top, 12, 0));
        assertArrayEquals(data, FileMap.readTile(r.right, r.bottom, 13, 0).array());
        assertArrayEquals(new byte[]{9}, FileMap.readTile(r.left + 32, r.top, 13, 0).array());

        // Removing area 0 also removes its tiles, because no other area covers them.
        assertTrue(FileMap.removeMap(osm, 0, false));
        assertFalse(FileMap.hasTile(r.left, r.top, 13, 0));
        assertNull(FileMap.readTile(r.right, r.bottom, 13, 0));
        // Record "b" has moved down to position 0.
        assertEquals("b", FileMap.readMapInfo(osm, 0).name);
    }
}
