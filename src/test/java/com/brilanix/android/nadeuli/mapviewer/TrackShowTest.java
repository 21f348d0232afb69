/*
 * Shows fixture tracks on the map screen and checks what the viewer builds from them: the line,
 * memo markers, elevation profile, map fit, photo markers, and the state after closing. Each test
 * empties the stores and starts a tile server through MapScreenStartTest.prepareStart. showTrack
 * then walks the real path: menu, TrackList result, wait for the profile, draw. Private NMapViewer
 * fields are read through field. FakeMediaStore answers MediaStore image queries from an in-memory
 * SQLite table filled by the test. TrackEditTest reuses showTrack, draw, tap and field.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.brilanix.android.nadeuli.R;
import com.brilanix.maps.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.overlay.Marker;
import app.overlay.MarkerOverlay;
import app.storage.PhotoDatabase;
import geo.map.E7Point;
import stubs.TileServer;

/** A track picked in the list shown on the map (line, waypoints, elevation profile, fit, photos) and closed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackShowTest {
    /**
     * Epoch seconds for the first track point; photo and memo times are built from it in
     * milliseconds.
     */
    static final long START = 1700000000L;
    private TileServer tiles;

    @Before
    public void start() throws Exception {
        TrackFixtures.reset();
        tiles = MapScreenStartTest.prepareStart(12);
    }

    @After
    public void stop() {
        // The null check covers a failure in prepareStart before tiles was assigned.
        if (tiles != null) tiles.stop();
    }

    @Test
    public void pickedTrackIsShownAndClosed() throws Exception {
        // walk(20) runs from latitude 37.5 to 37.5019 over 190 s.
        int id = TrackFixtures.addTrack("산책", null, TrackFixtures.walk(20, START));
        TrackFixtures.addWaypoint(id, "약수터", 127.0, 37.5010, START * 1000);
        NMapViewer viewer = showTrack(id);

        // The base polyline holds one point per track point.
        assertEquals(20, ((app.overlay.PolylineOverlay) field(viewer, "baseLayer")).polyline.points.size());
        assertEquals("약수터", ((MarkerOverlay) field(viewer, "trackMemoOverlay")).markers.markers.get(0).title);
        View profile = viewer.findViewById(R.id.infoLayout);
        assertEquals(View.VISIBLE, profile.getVisibility());
        ElevationProfileView trackView = (ElevationProfileView) field(viewer, "trackView");
        assertNotNull(trackView.profileData.buffer);
        MapView map = viewer.findViewById(100);
        assertTrue(map.getZoomLevel() > 12);
        E7Point c = map.getMapViewPosition().getCenterLatLong();
        // The fitted center is the midpoint of the track, (37.5 + 37.5019) / 2 = 37.50095. The
        // zoom ends above 12.
        assertEquals(37.50095, c.latitude, 0.0002);
        assertEquals(127.0, c.longitude, 0.0002);

        // The track menu item closes the shown track: it drops the layer and profile fields, hides
        // the profile, and stores -1 under "call_track".
        shadowOf(viewer).clickMenuItem(R.id.trackMenuItem);
        assertNull(field(viewer, "baseLayer"));
        assertNull(field(viewer, "trackView"));
        assertEquals(View.GONE, profile.getVisibility());
        assertEquals(-1, viewer.getPreferences(0).getInt("call_track", 0));
    }

    @Test
    public void photosTakenDuringTheTrackAreMarkedAndOpen() throws Exception {
        // The provider's static db must be set before the provider is registered and queried.
        SQLiteDatabase media = FakeMediaStore.db = SQLiteDatabase.create(null);
        media.execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY, _display_name TEXT, datetaken INTEGER)");
        // The track spans START to START + 190 s. Only this photo, at 52 s, falls inside it; the
        // others are a day after and 600 s before.
        media.execSQL("INSERT INTO images VALUES(11, 'IMG_in.jpg', ?)", new Object[]{(START + 52) * 1000});
        media.execSQL("INSERT INTO images VALUES(12, 'IMG_after.jpg', ?)", new Object[]{(START + 86400) * 1000});
        media.execSQL("INSERT INTO images VALUES(13, 'IMG_before.jpg', ?)", new Object[]{(START - 600) * 1000});
        // Registered under MediaStore.AUTHORITY, so the viewer's MediaStore image queries reach
        // FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        int id = TrackFixtures.addTrack("사진 산책", null, TrackFixtures.walk(20, START));
        NMapViewer viewer = showTrack(id);

        MarkerOverlay photos = (MarkerOverlay) field(viewer, "photoOverlay");
        assertEquals(1, photos.markers.markers.size());
        Marker m = photos.markers.markers.get(0);
        // The subtitle carries the image _id from the fake table.
        assertEquals("11", m.subtitle);
        // at the track point nearest in time (50 s after the start: the sixth point)
        assertEquals(geo.map.MapProviderRegistry.provider.toPoint(127.0, 37.5005), m.geoPoint);
        // The matched photo is also stored for the track, with its name and time in milliseconds.
        PhotoDatabase.PhotoRecord[] recorded = PhotoDatabase.getPhotosByTrack(id);
        assertEquals(1, recorded.length);
        assertEquals("IMG_in.jpg", recorded[0].name);
        assertEquals((START + 52) * 1000, recorded[0].time);

        // a tap on the photo opens it
        MapView map = viewer.findViewById(100);
        // Converts the marker's map point to view coordinates around the map center. It is moved
        // up by half the intrinsic height of IconCache entry 0. A hold of 0 ms makes a plain tap.
        Point p = m.screenPoint, c = map.getCenter();
        tap(map, map.getWidth() / 2f + p.x - c.x, map.getHeight() / 2f + p.y - c.y - IconCache.get(0).getIntrinsicHeight() / 2f, 0);
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The view intent points at the external images URI ending in _id 11.
        assertEquals(Uri.parse("content://media/external/images/media/11"), open.getData());
    }

    /** The map screen's track list item, the pick returned by TrackList, the map drawn. */
    static NMapViewer showTrack(int id) throws Exception {
        NMapViewer viewer = Robolectric.buildActivity(NMapViewer.class).setup().get();
        // menuLoad must start TrackList for a result; that result is then delivered by hand with
        // the track id.
        shadowOf(viewer).clickMenuItem(R.id.menuLoad);
        ShadowActivity.IntentForResult list = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(TrackList.class.getName(), list.intent.getComponent().getClassName());
        shadowOf(viewer).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("trackid", id));
        ElevationProfileView profile = (ElevationProfileView) field(viewer, "trackView");
        // Polls up to 100 times at 20 ms, about 2 s, for the profile buffer. Sleeping lets work
        // off the main looper advance, and idling runs what it posts. The loop ends without
        // failing if the buffer never fills.
        for (int i = 0; i < 100 && profile.profileData.buffer == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        draw(viewer);
        return viewer;
    }

    static void draw(Activity a) {
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        // Draws the whole decor view into a bitmap of its own size, so the overlays run their
        // drawing code as on a screen.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger on the map at (x, y) for holdMs (a long press from 1 s on). */
    static void tap(MapView map, float x, float y, long holdMs) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for holdMs moves the looper's clock on and runs any due callbacks, such as a
        // long-press timer, while the finger is down.
        ShadowLooper.idleMainLooper(holdMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        long u = SystemClock.uptimeMillis();
        // The UP event keeps the DOWN time t as its down time, so the gesture counts as one press
        // lasting from t to u.
        map.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static Object field(Object o, String name) throws Exception {
        // The field is always looked up on NMapViewer.class, so o must be an NMapViewer;
        // setAccessible opens private fields.
        Field f = NMapViewer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** MediaStore's images table as the test fills it; queries run as SQL on it. */
    public static class FakeMediaStore extends ContentProvider {
        static SQLiteDatabase db;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and runs the projection, selection, arguments and order directly on
            // the images table. The other operations return null or 0.
            return db.query("images", projection, selection, args, null, null, order);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
