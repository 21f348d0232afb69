/*
 * Drives the map-select screen end to end under Robolectric. startMap writes usermap.txt and
 * starts NMapViewer, and openMapSelect follows the menu's start-for-result into MapSelect. Rows
 * are picked with group and clickChild, or through the context menu with longPressChoose, and
 * returnResult feeds the pick back so the map screen switches maps. mapPixels then screenshots the
 * window and counts matching pixels inside the map view; standIn matches the colours TileServer
 * served for a layer, and the MBTiles test matches one fixed colour. Tile cache, offline mode, map
 * centre and folders are static and outlive a test, so stopServer runs cleanUp after each one.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.maps.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.IntPredicate;

import app.storage.FileMap;
import geo.map.E7Point;
import geo.map.MapProviderRegistry;
import stubs.TileServer;

/** MapSelect as the map screen's menu opens it: online, download and offline tabs, user maps, MBTiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSelectTest {
    /**
     * Set by each test through MapScreenStartTest.prepareStart; it stays null in a test that never
     * starts a server, which is why stopServer checks it.
     */
    private TileServer tiles;

    @After
    public void stopServer() {
        if (tiles != null) tiles.stop();
        // Runs after failing tests too, so a failed test still hands a reset state to the next
        // one.
        cleanUp();
    }

    /** Leaves no cached tiles, offline mode or vector renderer behind for the next test. */
    public static void cleanUp() {
        // Each call below resets static state that a test process keeps between tests, so it has
        // to be undone here rather than inside a test.
        app.tiles.TileCache.clearCache();
        app.map2.TileLoader.setOffline(false);
        // Readers and open map files are closed before the map entry and the .mbtiles files below
        // are deleted.
        app.map2.OfflineMapFiles.closeReader();
        FileMap.closeAll();
        // the maps folder outlives the test: FileMap tiles would be read before the next test's server
        FileMap.deleteEntry("WGS84_MAP", null);
        // Removes the valid and the broken MBTiles file that mbtilesFileIsListedAndShown creates;
        // baseDir can still be null when no map screen has set it.
        if (FileMap.baseDir != null) new File(FileMap.baseDir, "seoul.mbtiles").delete();
        if (FileMap.baseDir != null) new File(FileMap.baseDir, "broken.mbtiles").delete();
        // the map centre is static: back to a fresh process's, so the next screen reports its own
        com.brilanix.maps.android.maps.MapViewPosition.centerLatLong.latitude = 0;
        com.brilanix.maps.android.maps.MapViewPosition.centerLatLong.longitude = 0;
        freshFolders(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** The folders the app fixes once per process, as this test's fresh process finds them (each test has its own storage). */
    public static void freshFolders(android.content.Context context) {
        // Has OfflineMapFiles fix its folders again from this context, whose storage belongs to
        // the current test.
        app.map2.OfflineMapFiles.init(context);
        try {
            // androidx FileProvider keeps the folders it first saw, per authority
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaving the old roots
            // in place.
            throw new AssertionError(e);
        }
    }

    /** The map screen on the stand-in's user map, with usermap.txt holding these lines after the stand-in's. */
    public static ActivityController<NMapViewer> startMap(TileServer server, String... moreLines) throws Exception {
        // The server's own line stays the file's first line; each extra line is terminated with a
        // newline.
        StringBuilder text = new StringBuilder(server.userMapLine("테스트 지도")).append('\n');
        for (String line : moreLines) text.append(line).append('\n');
        File usermap = new File(StoragePaths.ensureDirectory("maps"), "usermap.txt");
        // Written as UTF-8 because the map and layer names are Korean.
        Files.write(usermap.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // Moves the modification time forward by a random 0 to 1,000,000 ms, so this write almost
        // surely carries a time no earlier write in the run had.
        usermap.setLastModified(System.currentTimeMillis() + (long) (Math.random() * 1e6));
        // setup() runs create, start and resume and makes the activity visible before returning
        // the controller.
        return Robolectric.buildActivity(NMapViewer.class).setup();
    }

    /** The map menu's map-select item: MapSelect, started for its result. */
    public static ActivityController<MapSelect> openMapSelect(NMapViewer map) {
        shadowOf(map).clickMenuItem(R.id.mapSelectMenuItem);
        // Robolectric only records the started intent; building MapSelect from that exact intent
        // gives it whatever extras the map screen put in.
        Intent started = shadowOf(map).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MapSelect.class, started).setup();
    }

    /** Hands MapSelect's result back to the map screen. */
    public static void returnResult(NMapViewer map, MapSelect select) {
        ShadowActivity s = shadowOf(select);
        // Result code and data come straight from what MapSelect set; the request intent names
        // MapSelect so it pairs with the map screen's pending request.
        shadowOf(map).receiveResult(new Intent(map, MapSelect.class), s.getResultCode(), s.getResultIntent());
        // Runs the work the map screen posted to the main looper while handling the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each group the adapter returns is a Map whose "map" key holds its title. A missing title
     * throws, so a bare call asserts the group is listed.
     */
    public static int group(MapSelect select, String title) {
        ExpandableListAdapter a = ((ExpandableListView) select.findViewById(R.id.map_list)).getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            if (title.equals(((Map<?, ?>) a.getGroup(g)).get("map"))) return g;
        throw new AssertionError("no group " + title);
    }

    public static boolean clickChild(MapSelect select, int group, int child) {
        ExpandableListView list = select.findViewById(R.id.map_list);
        // Expanding first gives the child a row in the flat list; the packed position turns
        // (group, child) into the flat index performItemClick takes. Returns whether a click
        // listener handled the tap.
        list.expandGroup(group);
        return list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    /** Waits, past the map view's delayed redraw, until it shows at least `min` pixels that pass the test. */
    public static int mapPixels(Activity activity, IntPredicate test, int min) throws InterruptedException {
        MapView map = activity.findViewById(100);
        View root = activity.getWindow().getDecorView();
        int count = 0;
        // Polls at most 100 times, about 10 s of real time and 15 s of looper time, stopping as
        // soon as min is reached; the last count is returned even when it stays below min, so
        // callers assert on it.
        for (int i = 0; i < 100 && count < min; i++) {
            // The real sleep lets tile loading on other threads progress; idleFor then runs the
            // main looper's delayed redraws.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // The whole window is drawn into the bitmap; only the map view's rectangle, clipped to
            // the bitmap, is counted below.
            root.draw(new Canvas(shot));
            int[] at = new int[2];
            map.getLocationInWindow(at);
            count = 0;
            // Samples every second row and column, so a count of 1000 takes about 4000 matching
            // pixels.
            for (int y = Math.max(0, at[1]); y < Math.min(shot.getHeight(), at[1] + map.getHeight()); y += 2)
                for (int x = Math.max(0, at[0]); x < Math.min(shot.getWidth(), at[0] + map.getWidth()); x += 2)
                    if (test.test(shot.getPixel(x, y))) count++;
        }
        return count;
    }

    /** A pixel with the background colour of a tile the stand-in served for this layer (1 or 2). */
    public static IntPredicate standIn(TileServer server, int layer) {
        // A colour matches when any tile the server has recorded so far, of the asked layer, has
        // it as its background colour.
        return c -> server.served.stream().anyMatch(tile -> {
            // An entry such as 12/3493/1587?layer=2 splits into four parts, so it counts as layer
            // 2, while one without the query gives three parts, layer 1; z, x and y are the first
            // three parts.
            String[] p = tile.split("/|\\?layer=");
            return (p.length > 3 ? 2 : 1) == layer
                    && c == TileServer.backgroundColor(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), layer);
        });
    }

    @Test
    public void onlineLayerIsShownKeptAndBackRestoresIt() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        // A second layer on the same server, told apart by its ?layer=2 query, so its tiles get
        // the layer-2 colours standIn looks for.
        String second = tiles.userMapLine("둘째 층").replace(".png", ".png?layer=2");
        // WCONG and UTMK lines give those groups entries to list; 보기 층 and 카카오 층 differ only in
        // their fifth field.
        ActivityController<NMapViewer> map = startMap(tiles, second,
                "WCONG;256;1;13;false;보기 층;zxy;http://127.0.0.1:" + tiles.port() + "/%d/%d/%d.png",
                "WCONG;256;1;13;true;카카오 층;zxy;http://127.0.0.1:" + tiles.port() + "/%d/%d/%d.png",
                "UTMK;256;6;19;false;국토 층;zxy;http://127.0.0.1:" + tiles.port() + "/%d/%d/%d.png");
        ActivityController<MapSelect> select = openMapSelect(map.get());
        // every kind of user map line is listed like a built-in map
        group(select.get(), "온라인 WCONG 지도");
        group(select.get(), "온라인 UTMK 지도");
        // Child 1 of the WGS84 group is 둘째 층, as the title check below shows; RESULT_OK means
        // MapSelect set a result on the tap.
        assertTrue(clickChild(select.get(), group(select.get(), "온라인 WGS84 지도"), 1));
        assertEquals(Activity.RESULT_OK, shadowOf(select.get()).getResultCode());
        returnResult(map.get(), select.get());
        assertTrue(map.get().getActionBar().getTitle().toString().startsWith("둘째 층"));
        // At least 1000 sampled map pixels must carry a colour the server used for layer-2 tiles,
        // so the picked layer is what is drawn.
        assertTrue(mapPixels(map.get(), standIn(tiles, 2), 1000) >= 1000);

        // kept: the next start shows the same layer
        map.pause().stop().destroy();
        // A new screen, built without rewriting usermap.txt, must come back to the layer the first
        // one was showing.
        map = Robolectric.buildActivity(NMapViewer.class).setup();
        assertTrue(map.get().getActionBar().getTitle().toString().startsWith("둘째 층"));

        // a download-tab pick switches the map to the layer tapped (the list leaves out 보기 층,
        // which can't be downloaded) and opens MapSave; Back restores the choice
        select = openMapSelect(map.get());
        select.get().findViewById(R.id.download_tab).performClick();
        // Child 0 is 카카오 층 because 보기 층 is left out of this list.
        assertTrue(clickChild(select.get(), group(select.get(), "다운로드 WCONG 지도"), 0));
        assertEquals("카카오 층", MapProviderRegistry.provider.getLayerName());
        assertEquals("com.brilanix.android.nadeuli.actions.MapSave",
                shadowOf(select.get()).getNextStartedActivity().getComponent().getClassName());
        // While MapSave is open the provider reports map id 8.
        assertEquals(8, MapProviderRegistry.provider.getMapId());
        select.get().onBackPressed();
        // Back returns map id 9 and layer index 1, the layer child 1 picked at the start.
        assertEquals(9, MapProviderRegistry.provider.getMapId());
        assertEquals(1, MapProviderRegistry.provider.getLayerIndex());
    }

    @Test
    public void offlineLongPressMenuRenamesResumesAndDeletesTheRecordItNames() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        ActivityController<NMapViewer> map = Robolectric.buildActivity(NMapViewer.class).setup();
        // Drops any area records the current map already has, so the two added below are the only
        // ones, at indexes 0 and 1.
        FileMap.deleteEntry(MapProviderRegistry.provider.getDescription(), null);
        FileMap.addMapRecord(new E7Point(37.56, 126.97), 2000, 2000, 12, 13, "나중");
        FileMap.addMapRecord(new E7Point(37.57, 126.98), 2000, 2000, 12, 13, "가장먼저");
        ActivityController<MapSelect> select = openMapSelect(map.get());
        select.get().findViewById(R.id.offline_tab).performClick();
        // The rows of this group follow the record indexes FileMap.readMapInfo takes, which every
        // assert below relies on.
        int g = group(select.get(), "오프라인 WGS84 지도");

        longPressChoose(select.get(), g, 1, "이름변경");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name_edit)).setText("새 이름");
        // Confirming the rename dialog stores the new name on record 1, the row that was
        // long-pressed.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("새 이름", FileMap.readMapInfo(MapProviderRegistry.provider, 1).name);

        // 제목만 삭제 on row 0 removes only that record; later records shift down, so the renamed one
        // becomes index 0.
        longPressChoose(select.get(), g, 0, "제목만 삭제");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The removal finishes off the main thread, so this polls up to 5 s until index 1 is gone.
        for (int i = 0; i < 50 && FileMap.readMapInfo(MapProviderRegistry.provider, 1) != null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("새 이름", FileMap.readMapInfo(MapProviderRegistry.provider, 0).name);
        assertNull(FileMap.readMapInfo(MapProviderRegistry.provider, 1));

        // resume the unfinished download: the stand-in's tiles are fetched and the area marked finished
        int served = tiles.served.size();
        longPressChoose(select.get(), g, 0, "이어받기");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // not on wifi (Robolectric's default network): confirmed once more
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 10 s for the download flag to drop, then idles so the work posted at the end
        // of the download runs.
        for (int i = 0; i < 200 && download.DownloadManager.downloading; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // A nonzero timestamp marks the area as downloaded.
        assertTrue(FileMap.readMapInfo(MapProviderRegistry.provider, 0).timestamp != 0);
        assertTrue(tiles.served.size() > served);

        // delete: the last area goes with its tiles (the map's folder)
        longPressChoose(select.get(), g, 0, "삭제");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // baseDir ends with a slash, so the map's description is appended directly to form its
        // folder.
        File folder = new File(FileMap.baseDir + MapProviderRegistry.provider.getDescription());
        // The folder is removed off the main thread; poll up to 5 s.
        for (int i = 0; i < 50 && folder.exists(); i++) Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!folder.exists());
        assertNull(FileMap.readMapInfo(MapProviderRegistry.provider, 0));
    }

    /** Long-presses a child row and picks the context-menu item with that title. */
    static void longPressChoose(MapSelect select, int group, int child, String title) {
        ExpandableListView list = select.findViewById(R.id.map_list);
        list.expandGroup(group);
        // Lets the expansion reach the list before it is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // A list that was never laid out has no child views for getChildAt; the fixed 1080 by 1800
        // size gives it room for the rows these tests touch.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt takes an on-screen index, so the flat position is offset by the first visible
        // row; the context menu then appears as an AlertDialog.
        assertTrue(list.showContextMenuForChild(list.getChildAt(flat - list.getFirstVisiblePosition())));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item titles are compared by toString; if none matches, the test fails with the title it
        // looked for.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void mbtilesFileIsListedAndShown() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        ActivityController<NMapViewer> map = Robolectric.buildActivity(NMapViewer.class).setup();
        // Placed in baseDir, the folder the offline tab lists; a file left by an earlier run is
        // deleted first.
        File file = new File(FileMap.baseDir, "seoul.mbtiles");
        file.delete();
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // One solid colour for every tile lets mapPixels recognise the file's tiles by exact
        // value; PNG is lossless, so the colour survives compression.
        tile.eraseColor(0xFF20A040);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            // bounds holds west, south, east and north edges in degrees, as MBTiles metadata does.
            db.execSQL("INSERT INTO metadata VALUES ('bounds', '126.9,37.5,127.05,37.62')");
            // Five by five tiles per zoom around tile 3493,1587 of zoom 12, shifted to each level:
            // at zoom 11 the centre is 1746,793 and the columns run 1744 to 1748.
            for (int z = 11; z <= 13; z++)
                for (int x = (3493 >> (12 - z)) - 2; x <= (3493 >> (12 - z)) + 2; x++)
                    for (int y = (1587 >> (12 - z)) - 2; y <= (1587 >> (12 - z)) + 2; y++) {
                        ContentValues v = new ContentValues();
                        v.put("zoom_level", z);
                        v.put("tile_column", x);
                        // MBTiles counts rows from the south edge, so y is flipped: at zoom 12, y
                        // 1587 becomes row 4095 - 1587 = 2508.
                        v.put("tile_row", (1 << z) - 1 - y);
                        v.put("tile_data", png.toByteArray());
                        db.insert("tiles", null, v);
                    }
        }
        // a file that is no database is left out of the list
        Files.write(new File(FileMap.baseDir, "broken.mbtiles").toPath(), "not a database".getBytes(StandardCharsets.UTF_8));
        // Only after both files exist does MapSelect open and read the folder.
        ActivityController<MapSelect> select = openMapSelect(map.get());
        select.get().findViewById(R.id.offline_tab).performClick();
        // Exactly one child: seoul.mbtiles, with broken.mbtiles left out.
        assertEquals(1, ((ExpandableListView) select.get().findViewById(R.id.map_list)).getExpandableListAdapter().getChildrenCount(group(select.get(), "오프라인 DB 지도")));
        assertTrue(clickChild(select.get(), group(select.get(), "오프라인 DB 지도"), 0));
        returnResult(map.get(), select.get());
        // The provider reports map id 6 once the MBTiles file is chosen.
        assertEquals(6, MapProviderRegistry.provider.getMapId());
        assertTrue(map.get().getActionBar().getTitle().toString().startsWith("seoul.mbtiles (12)"));
        // The map must show the file's green tile colour on at least 1000 sampled pixels.
        assertTrue(mapPixels(map.get(), c -> c == 0xFF20A040, 1000) >= 1000);
    }
}
