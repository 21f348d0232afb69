package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Point;

import com.brilanix.maps.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;

import app.overlay.PolylineOverlay;
import app.storage.MemoDb;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;
import geo.map.MapProviderRegistry;
import stubs.TileServer;

/** Track editing on the map: start, pick the start and end of a stretch, remove it, save "<name> Chg". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackEditTest {
    private TileServer tiles;
    private NMapViewer viewer;
    private MapView map;

    @Before
    public void start() throws Exception {
        // Each test starts with empty stores and no tracks left from earlier tests.
        TrackFixtures.reset();
        tiles = MapScreenStartTest.prepareStart(12);
    }

    @After
    public void stop() {
        // Null when prepareStart threw before returning.
        if (tiles != null) tiles.stop();
    }

    @Test
    public void removeStretchAndSaveCopy() throws Exception {
        int id = TrackFixtures.addTrack("산책", "산행", TrackFixtures.walk(20, 1700000000L));
        // The waypoint is at point 15 (37.5015, 150 s in), inside the kept part, so the copy must
        // carry it.
        TrackFixtures.addWaypoint(id, "약수터", 127.0, 37.5015, 1700000150000L);
        viewer = TrackShowTest.showTrack(id);
        map = viewer.findViewById(100);

        // the edit marker sits on the first point: long press on it
        pressMarkerAt(0, "트랙 편집", 0);
        moveMarkerTo(5);
        pressMarkerAt(5, "TP 삭제 시작점", 0);
        moveMarkerTo(9);
        pressMarkerAt(9, "TP 삭제 종료점", 0);
        // Points 5 to 9 are removed, both ends included, so 20 - 5 = 15 are left.
        assertEquals(15, ((PolylineOverlay) TrackShowTest.field(viewer, "baseLayer")).polyline.points.size());
        pressMarkerAt(9, "트랙 저장", 1);

        TrackList.TrackEntry[] copies = TrackDatabase.queryTracks("name=?", new String[]{"산책 Chg"}, null);
        assertEquals(1, copies.length);
        assertEquals("산행", copies[0].group);
        ByteBuffer edited = TrackFileStore.readTrack(copies[0].trackId);
        // 15 records of 32 bytes each.
        assertEquals(15 * 32, edited.capacity());
        // points 0-4 and 10-19 stay
        assertEquals(375004000, edited.getInt(4 * 32 + 8));
        // Record 5 is the old point 10: 37.5010 × 1e7.
        assertEquals(375010000, edited.getInt(5 * 32 + 8));
        assertEquals("약수터", MemoDb.getMemos(copies[0].trackId)[0].title);
        // the original track is unchanged
        assertEquals(20 * 32, TrackFileStore.readTrack(id).capacity());
    }

    private Point screenOf(int point) {
        // Track point i lies at latitude 37.5 + i × 0.0001, as walk() builds it. The projected
        // pixel is shifted by the map centre to get view coordinates.
        Point p = MapProviderRegistry.provider.project(127.0, 37.5 + point * 0.0001, map.getZoomLevel());
        Point c = map.getCenter();
        return new Point(map.getWidth() / 2 + p.x - c.x, map.getHeight() / 2 + p.y - c.y);
    }

    /** A long press on the map next to the track point: the edit marker moves there. */
    private void moveMarkerTo(int point) {
        Point s = screenOf(point);
        // The 2 px offset lands next to the point rather than on the marker, so the press moves
        // the marker instead of opening its menu. 1500 ms is past the long-press threshold.
        TrackShowTest.tap(map, s.x + 2, s.y + 2, 1500);
        TrackShowTest.draw(viewer);
    }

    /** A long press on the edit marker standing on the track point, then the menu item. */
    private void pressMarkerAt(int point, String expected, int item) {
        Point s = screenOf(point);
        // Raised by half the icon's height so the press falls on the marker icon, not only on the
        // track point.
        TrackShowTest.tap(map, s.x, s.y - IconCache.get(7).getIntrinsicHeight() / 2f, 1500);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item text is checked before the click, so a reordered menu fails here rather than
        // running the wrong action.
        assertEquals(expected, String.valueOf(menu.getListView().getAdapter().getItem(item)));
        shadowOf(menu).clickOnItem(item);
        TrackShowTest.draw(viewer);
    }
}
