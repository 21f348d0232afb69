/*
 * Drives MapSave, the screen that downloads an area of map tiles, reached from NMapViewer and
 * MapSelect, with Robolectric's native graphics and a local TileServer. The first test sets the
 * area and zoom range, downloads over Wi-Fi into FileMap, then opens the area from MapSelect's
 * offline tab after the server has stopped. The second runs on a cellular connection and checks
 * the title, the Wi-Fi-only refusal, and how results from the place, search, track and saved-area
 * screens move the map centre. Helpers statically imported from MapSelectTest open map selection,
 * click list children, hand results back and clean up.
 */
package com.brilanix.android.nadeuli.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.mapviewer.MapScreenStartTest;
import com.brilanix.android.nadeuli.mapviewer.MapSelect;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.mapviewer.TrackFixtures;
import com.brilanix.maps.android.maps.MapView;
import com.brilanix.maps.android.maps.ZoomControlsOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;


import app.map2.TileLoader;
import app.storage.FileMap;
import download.DownloadManager;
import geo.map.E7Point;
import geo.map.MapProviderRegistry;
import stubs.TileServer;

import static com.brilanix.android.nadeuli.mapviewer.MapSelectTest.*;

/** MapSave: the area, zoom range, info and title; the download into FileMap, shown later with no network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSaveTest {
    /**
     * Each test creates these; a field stays null when a test fails before reaching it, hence the
     * null checks at teardown.
     */
    private TileServer tiles;
    private ActivityController<NMapViewer> map;
    private ActivityController<MapSave> saveScreen;

    @After
    public void stopServer() {
        // Closes MapSave before the map screen, stops the server last, then runs MapSelectTest's
        // cleanUp.
        if (saveScreen != null) saveScreen.pause().stop().destroy();
        if (map != null) map.pause().stop().destroy();
        if (tiles != null) tiles.stop();
        cleanUp();
    }

    /**
     * Gives the active network capabilities with a single transport, so MapSave's connection check
     * sees either Wi-Fi or cellular.
     */
    private static void network(int transport) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Clicks the button, then sets the zoom seek bar. Setting level_min to 11 and level_max to 13
     * produces the "줌 범위 11 - 13" checked in the first test.
     */
    private static void slide(MapSave save, int button, int progress) {
        save.findViewById(button).performClick();
        ((SeekBar) save.findViewById(R.id.zoomSeek)).setProgress(progress);
    }

    /** Opens the screen behind a menu item and hands its answer back. */
    private static void answer(MapSave save, int menuId, Intent data) {
        // The result code -1 is Activity.RESULT_OK; idling runs the result handling before the
        // test reads the map.
        shadowOf(save).clickMenuItem(menuId);
        shadowOf(save).receiveResult(shadowOf(save).getNextStartedActivityForResult().intent, -1, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedAreaIsShownOfflineWithTheStandInStopped() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        network(NetworkCapabilities.TRANSPORT_WIFI);
        map = Robolectric.buildActivity(NMapViewer.class).setup();
        // Removes any saved entry for the current provider before the download.
        FileMap.deleteEntry(MapProviderRegistry.provider.getDescription(), null);

        // map select -> download tab -> the user map opens MapSave
        MapSelect select = openMapSelect(map.get()).get();
        select.findViewById(R.id.download_tab).performClick();
        // The first child of the download group starts MapSave, which is then built from that
        // started intent.
        assertTrue(clickChild(select, group(select, "다운로드 WGS84 지도"), 0));
        saveScreen = Robolectric.buildActivity(MapSave.class, shadowOf(select).getNextStartedActivity()).setup();
        MapSave save = saveScreen.get();
        slide(save, R.id.minimum_square, 10);
        slide(save, R.id.level_min, 11);
        slide(save, R.id.level_max, 13);
        // The description is checked before downloading, to confirm the sliders set the zoom
        // range.
        assertTrue(((TextView) save.findViewById(R.id.descriptiondl)).getText().toString().startsWith("줌 범위 11 - 13, Tiles = "));

        shadowOf(save).clickMenuItem(R.id.download_area);
        // Polls DownloadManager.downloading up to 200 times at 50 ms (10 s), then idles the looper
        // so the work after the download runs.
        for (int i = 0; i < 200 && DownloadManager.downloading; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DownloadManager.downloading);
        FileMap.MapInfo area = FileMap.readMapInfo(MapProviderRegistry.provider, 0);
        // A nonzero timestamp marks the saved area as finished.
        assertTrue("marked finished", area.timestamp != 0);
        assertEquals(11, area.minLevel);
        assertEquals(13, area.maxLevel);
        assertFalse(tiles.served.isEmpty());
        // The server is stopped before the offline view is opened.
        tiles.stop();
        select.onBackPressed();

        // offline tab: the area is shown from FileMap with no server
        select = openMapSelect(map.get()).get();
        select.findViewById(R.id.offline_tab).performClick();
        assertTrue(clickChild(select, group(select, "오프라인 WGS84 지도"), 0));
        returnResult(map.get(), select);
        assertTrue(TileLoader.isOfflineEnabled());
        assertEquals(12, ZoomControlsOverlay.getCurrentZoom());
        // The title is the saved area's name followed by the current zoom in parentheses.
        assertEquals(area.name + " (12)", map.get().getActionBar().getTitle().toString());
        assertTrue(mapPixels(map.get(), standIn(tiles, 1), 1000) >= 1000);
    }

    @Test
    public void titleWifiOnlyAndCentringOnAPlaceASearchATrackOrASavedArea() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        map = Robolectric.buildActivity(NMapViewer.class).setup();
        // Built with no intent, so the screen starts from the map's current position.
        saveScreen = Robolectric.buildActivity(MapSave.class).setup();
        MapSave save = saveScreen.get();
        // the title comes from AddressLookup; with no address found it stays "Unknown"
        for (int i = 0; i < 50 && save.getActionBar().getSubtitle() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Unknown", save.getActionBar().getTitle().toString());
        assertTrue(save.getActionBar().getSubtitle().toString().startsWith("WGS84 지도 줌 레벨="));

        // wifi_only (the default) keeps a cellular connection from downloading
        shadowOf(save).clickMenuItem(R.id.download_area);
        // With wifi_only at its default, the cellular connection starts no download and a dialog
        // explaining why is shown instead.
        assertFalse(DownloadManager.downloading);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Wifi로만"));

        MapView view = save.findViewById(R.id.mapView);
        // Place and search screens answer with loc_lat and loc_lon extras, and the map centre
        // moves to them.
        Intent place = new Intent().putExtra("loc_lat", 37.40).putExtra("loc_lon", 127.10);
        answer(save, R.id.locname_list_open, place);
        assertEquals(37.40, view.getMapViewPosition().getCenterLatLong().latitude, 1e-4);
        Intent found = new Intent().putExtra("loc_lat", 35.10).putExtra("loc_lon", 129.04);
        answer(save, R.id.geopoint_open, found);
        assertEquals(129.04, view.getMapViewPosition().getCenterLatLong().longitude, 1e-4);
        // a track picked in TrackList: centred on the track (127.0, 37.5 .. 37.502)
        TrackFixtures.reset();
        // Per the comment above, the track spans latitudes 37.5 to 37.502, so its centre is
        // 37.501, within 2e-4.
        int track = TrackFixtures.addTrack("산책", null, TrackFixtures.walk(21, 1_700_000_000L));
        answer(save, R.id.tracklist_open, new Intent().putExtra("trackid", track));
        assertEquals(37.501, view.getMapViewPosition().getCenterLatLong().latitude, 2e-4);
        assertEquals(127.0, view.getMapViewPosition().getCenterLatLong().longitude, 2e-4);
        // a saved area (OfflineMap) also brings its size and levels
        MapSave.minMeters = 3000;
        MapSave.maxMeters = 3000;
        MapSave.minLevel = 10;
        MapSave.maxLevel = 14;
        Intent area = new Intent().putExtra("loc_lat", 36.0).putExtra("loc_lon", 128.0);
        answer(save, R.id.open_map_list, area);
        assertEquals(36.0, view.getMapViewPosition().getCenterLatLong().latitude, 1e-4);
        assertTrue(((TextView) save.findViewById(R.id.descriptiondl)).getText().toString().startsWith("줌 범위 10 - 14"));
    }
}
