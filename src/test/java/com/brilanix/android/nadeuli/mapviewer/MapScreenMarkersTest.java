/*
 * Drives NMapViewer under Robolectric to check the markers it places: a point opened from a URI
 * whose long-press dialog sets and then removes a location alarm, a memo marker whose long press
 * opens MemoEdit, and photo markers read from a test ContentProvider when the screen comes back
 * from the camera. Each test uses MapScreenStartTest.prepareStart for permissions, the logger
 * binding and the map prefs, and MapScreenMenuTest's helpers to settle the screen and to read
 * private fields, prefs and started services. Markers get their screen points only when drawn, so
 * settle has to run before longPressCentre.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static com.brilanix.android.nadeuli.mapviewer.MapScreenMenuTest.field;
import static com.brilanix.android.nadeuli.mapviewer.MapScreenMenuTest.prefs;
import static com.brilanix.android.nadeuli.mapviewer.MapScreenMenuTest.settle;
import static com.brilanix.android.nadeuli.mapviewer.MapScreenMenuTest.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.memo.MemoEdit;
import com.brilanix.android.nadeuli.services.LocAlarmService;
import com.brilanix.maps.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import app.overlay.Marker;
import app.overlay.MarkerOverlay;
import stubs.TileServer;

/** Markers on the map screen: the marked point's dialog, memo markers, photos after the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenMarkersTest {
    /**
     * Started fresh for each test in prepare and stopped in stopServer.
     */
    private TileServer tiles;

    @Before
    public void prepare() throws Exception {
        // Zoom 12 goes into the saved zoomLevel preference that the activity starts with.
        tiles = MapScreenStartTest.prepareStart(12);
    }

    @After
    public void stopServer() {
        // Null when prepareStart threw before returning, so there is nothing to stop.
        if (tiles != null) tiles.stop();
    }

    /** A finger held on the map just above its centre, where a marker standing on the centre shows its icon. */
    static void longPressCentre(MapView map) {
        // DOWN and UP share the down time t, so the UP ends the same gesture.
        long t = SystemClock.uptimeMillis();
        // Float division keeps half pixels; the -6 moves the press up onto the icon of a marker
        // anchored at the centre.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 6;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper past tap timeout plus long-press timeout plus 100 ms lets the
        // long-press callback fire while the finger is still down; with timeouts of 100 and 400 ms
        // it would idle 600 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        // The UP takes the advanced uptime as its event time, so it lands after the long press.
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the long press and the UP posted, such as showing the dialog.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void markedPointFromUriSetsItsAlarmAndIsDeleted() throws Exception {
        // Longitude, latitude and msg in the URI make the marked point; the map centres on it, as
        // the latitude check shows.
        Intent open = new Intent().setData(Uri.parse("nadeuli://map?longitude=127.01&latitude=37.55&msg=만남"));
        NMapViewer a = Robolectric.buildActivity(NMapViewer.class, open).setup().get();
        MapView map = a.findViewById(100);
        assertEquals(37.55, map.getMapViewPosition().getCenterLatLong().latitude, 1e-6);
        // Draws once so the marker has its screen point before it is pressed.
        settle(a);

        longPressCentre(map);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the alarm toggle; its label depends on whether the alarm is on.
        assertEquals("알람 설정", menu.getListView().getAdapter().getItem(1));
        shadowOf(menu).clickOnItem(1);
        assertTrue(prefs().getBoolean("loc_alm", false));
        // The last LocAlarmService start carries the point's longitude as lon and its msg as
        // title.
        Intent alarm = startedService(LocAlarmService.class);
        assertEquals(127.01, alarm.getDoubleExtra("lon", 0), 1e-9);
        assertEquals("만남", alarm.getStringExtra("title"));

        // The same press now offers item 1 as the clearing label, since loc_alm is set.
        longPressCentre(map);
        menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("알람 해제", menu.getListView().getAdapter().getItem(1));
        // Item 0 deletes the point: loc_valid and loc_alm go false and the overlay field becomes
        // null.
        shadowOf(menu).clickOnItem(0);
        assertFalse(prefs().getBoolean("loc_valid", true));
        assertFalse(prefs().getBoolean("loc_alm", true));
        assertNull(field(a, "alarmPointOverlay"));
    }

    @Test
    public void memoMarkerFromMemoListOpensTheMemo() throws Exception {
        // Started without extras; the memo arrives later through newIntent, as for a screen
        // already running.
        ActivityController<NMapViewer> c = Robolectric.buildActivity(NMapViewer.class).setup();
        NMapViewer a = c.get();
        // Memo id 42 with its title and coordinates; the map recentres on memo_lon and memo_lat.
        c.newIntent(new Intent().putExtra("memo", 42).putExtra("memo_title", "샘터").putExtra("memo_lon", 127.2).putExtra("memo_lat", 37.3));
        MapView map = a.findViewById(100);
        assertEquals(127.2, map.getMapViewPosition().getCenterLatLong().longitude, 1e-6);
        settle(a);
        // The memo marker's long press starts MemoEdit straight away, passing the memo id as extra
        // id.
        longPressCentre(map);
        Intent memo = shadowOf(a).getNextStartedActivity();
        assertEquals(MemoEdit.class.getName(), memo.getComponent().getClassName());
        assertEquals(42, memo.getIntExtra("id", -1));
    }

    /** The phone's photos: rows whose DATE_TAKEN lies between the two selection arguments. */
    public static class Photos extends ContentProvider {
        /**
         * Rows of {id, DATE_TAKEN in ms}; static so a test can set them before the provider is
         * registered.
         */
        static long[][] rows = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // addRow needs exactly as many values as the projection has columns, so callers must
            // ask for three columns: id, display name and time.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Both bounds are inclusive and parsed as longs, so null or short args throw; bounds
            // 1000 and 2000 keep a row at 2000 but not one at 2001.
            for (long[] r : rows)
                if (r[1] >= Long.parseLong(args[0]) && r[1] <= Long.parseLong(args[1]))
                    cursor.addRow(new Object[]{r[0], "IMG_" + r[0] + ".jpg", r[1]});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void photosTakenWithTheCameraArePlacedOnTheShownTrack() throws Exception {
        // Five points one minute apart, the first an hour ago.
        int id = MapScreenMenuTest.makeTrack(5);
        // The track's start in seconds, matching makeTrack's first point time.
        long start = System.currentTimeMillis() / 1000 - 3600;
        // Photo 501 is taken 130 s after the start, between the third and fourth points; 502's
        // time is outside the track's span, so only 501 should be placed.
        Photos.rows = new long[][]{{501, (start + 130) * 1000}, {502, 946684800000L}};
        // Registers Photos under the authority media, where the screen's photo query goes.
        Robolectric.setupContentProvider(Photos.class, "media");
        ActivityController<NMapViewer> c = Robolectric.buildActivity(NMapViewer.class).setup();
        NMapViewer a = c.get();
        shadowOf(a).clickMenuItem(R.id.menuLoad);
        // Returning the track id as TrackList's result makes it the shown track the photos are
        // matched to.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("trackid", id));

        shadowOf(a).clickMenuItem(R.id.menu_camera);
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", shadowOf(a).getNextStartedActivity().getAction());
        // Leaving for the camera and coming back runs the restart path; the photo overlay is
        // filled on that return.
        c.pause().stop().restart().start().resume();
        MarkerOverlay photos = (MarkerOverlay) field(a, "photoOverlay");
        // Each marker's subtitle is the photo id and its title the file name from the cursor.
        List<Marker> placed = photos.markers.markers;
        assertEquals(1, placed.size());
        assertEquals("501", placed.get(0).subtitle);
        assertEquals("IMG_501.jpg", placed.get(0).title);
    }
}
