package com.brilanix.android.nadeuli.actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.mapviewer.MapScreenStartTest;
import com.brilanix.android.nadeuli.mapviewer.MapSelect;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.mapviewer.TrackList;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.maps.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Scanner;

import app.overlay.PolylineOverlay;
import app.storage.MemoDb;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;
import geo.map.E7Point;
import stubs.RouteServer;
import stubs.TileServer;

/**
 * The route maker as a user drives it: the map dragged under the centre cross, the menu's route and
 * straight points, against the routing and elevation stand-in (heights from a generated .hgt grid).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackMakeTest {
    /**
     * This start lies inside the N37E126 grid, so every height in the tests comes from gridHeight.
     */
    static final double START_LAT = 37.56, START_LON = 126.97;
    /**
     * These are read at class load, before start() points the URLs at RouteServer, so stop() can
     * put back the values they had.
     */
    static final String[] DEFAULT_URLS = {TrackMake.brouterUrl, TrackMake.bingElevationUrl, TrackMake.kofpiAltitudeUrl};
    TileServer tiles;
    RouteServer routes;
    TrackMake a;
    NMapViewer viewer;
    ActivityController<TrackMake> controller;

    /** Height of the generated grid N37E126.hgt: 50 m + 1 m per row southwards + 2 m per column eastwards. */
    static double gridHeight(double lat, double lon) {
        return 50 + (38 - lat) * 120 + 2 * (lon - 126) * 120;
    }

    @Before
    public void start() throws Exception {
        tiles = MapScreenStartTest.prepareStart(15);
        // ByteBuffer writes big-endian shorts row by row from the north, the .hgt layout. The
        // highest value, 50 + 120 + 240 = 410, fits in a short.
        ByteBuffer hgt = ByteBuffer.allocate(121 * 121 * 2);
        for (int row = 0; row < 121; row++)
            for (int col = 0; col < 121; col++) hgt.putShort((short) (50 + row + 2 * col));
        File file = new File(StoragePaths.ensureDirectory("hgt"), "N37E126.hgt");
        Files.write(file.toPath(), hgt.array());
        routes = new RouteServer(file);
        // The statics must be replaced before TrackMake is opened, so every request goes to
        // RouteServer.
        TrackMake.brouterUrl = routes.brouterUrl();
        TrackMake.bingElevationUrl = routes.bingElevationUrl();
        TrackMake.kofpiAltitudeUrl = routes.kofpiAltitudeUrl();
    }

    @After
    public void stop() {
        routes.stop();
        tiles.stop();
        TrackMake.brouterUrl = DEFAULT_URLS[0];
        TrackMake.bingElevationUrl = DEFAULT_URLS[1];
        TrackMake.kofpiAltitudeUrl = DEFAULT_URLS[2];
    }

    /** Opens the route maker from the map screen's menu, as the user does (the map screen sets up the user map). */
    TrackMake open() {
        // The map screen is reused when a test opens the route maker a second time.
        if (viewer == null) viewer = Robolectric.buildActivity(NMapViewer.class).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.menuRoute);
        controller = Robolectric.buildActivity(TrackMake.class, shadowOf(viewer).getNextStartedActivity()).setup();
        a = controller.get();
        Dialog caution = ShadowDialog.getLatestDialog();
        if (caution != null) caution.dismiss();
        // Centring on START makes the first route point START itself.
        map().getMapViewPosition().setCenter(new E7Point(START_LAT, START_LON));
        idle();
        return a;
    }

    MapView map() {
        return a.findViewById(R.id.map_view);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the map by dx, dy pixels with one finger. */
    void drag(float dx, float dy) {
        MapView map = map();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, two moves of half the distance each, then up, 10 ms apart, so the map registers a
        // drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** Long press at the centre of the map view, where the icon of a marker on the centre sits. */
    void pressCentreMarker() throws InterruptedException {
        MapView map = map();
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        // It draws at least once and waits at most 40 × 50 ms. The press must not land before the
        // animation ends.
        for (int i = 0; i < 40 && (i == 0 || map.animating); i++) { // until the 250 ms zoom animation is over
            map.draw(canvas);
            Thread.sleep(50);
            idle();
        }
        map.draw(canvas);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 8;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two seconds between down and up makes the touch a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Picks a menu item and waits until the progress dialog it may open is closed. */
    void menu(int id) throws InterruptedException {
        shadowOf(a).clickMenuItem(id);
        Dialog progress = ShadowDialog.getLatestDialog();
        // This waits at most 600 × 25 ms = 15 s. If the item opened no dialog, the latest one is
        // already closed and the loop ends at once.
        for (int i = 0; i < 600 && progress != null && progress.isShowing(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** Drags the map by dx, dy and adds the centre as a route (or straight) point. */
    void point(int menuId, float dx, float dy) throws InterruptedException {
        drag(dx, dy);
        menu(menuId);
    }

    Location centre() {
        Location l = new Location("test");
        l.setLatitude(map().getMapViewPosition().getCenterLatLong().latitude);
        l.setLongitude(map().getMapViewPosition().getCenterLatLong().longitude);
        return l;
    }

    static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    static ArrayList<Location> segment(TrackMake a, int i) {
        return (ArrayList<Location>) a.segments.get(i);
    }

    static ArrayList<TrackMake.RoutePoint> hints(TrackMake a, int i) {
        return (ArrayList<TrackMake.RoutePoint>) a.routePoints.get(i);
    }

    /** Job 1: start, a routed point (sampled path, heights, voice hint as waypoint), a straight point. */
    @Test
    public void routeAndStraightPointsFollowTheTaps() throws Exception {
        open();
        menu(R.id.menu_add_route_point);
        // The first route point only sets the start, with its height; no leg is made yet.
        assertEquals(gridHeight(START_LAT, START_LON), a.lastLocation.getAltitude(), 0.5);
        assertTrue(a.segments.isEmpty());

        point(R.id.menu_add_route_point, -200, -150);
        Location end = centre();
        ArrayList<Location> path = segment(a, 0);
        Location from = a.startLocation;
        // For example, a 250 m leg with SAMPLE_METRES of 100 gives 3 steps and 4 locations, the
        // start included.
        int steps = (int) Math.ceil(from.distanceTo(end) / RouteServer.SAMPLE_METRES);
        assertTrue(steps > 1);
        assertEquals(steps + 1, path.size());
        assertEquals(end.getLatitude(), path.get(steps).getLatitude(), 1e-6);
        assertEquals(gridHeight(end.getLatitude(), end.getLongitude()), path.get(steps).getAltitude(), 0.1);
        // The speed field of a path location holds its distance from the start of the leg.
        assertEquals(from.distanceTo(end), path.get(steps).getSpeed(), 1);
        assertEquals("직진", hints(a, 0).get(0).title);
        // The voice hint sits at path index 0, the start of the leg.
        assertEquals(0, hints(a, 0).get(0).index);

        point(R.id.menu_add_straight_point, 100, 0);
        Location straight = centre();
        // A straight leg holds only its two ends. Its height is rounded to whole metres.
        assertEquals(2, segment(a, 1).size());
        assertEquals(Math.round(gridHeight(straight.getLatitude(), straight.getLongitude())), segment(a, 1).get(1).getAltitude(), 0);
        assertTrue(hints(a, 1).isEmpty());
        assertEquals(from.distanceTo(end) + end.distanceTo(straight), a.totalDistance, 2);
        assertEquals(String.format("거리 : %.2f km", a.totalDistance / 1000f), a.getActionBar().getSubtitle());
        assertTrue(((TextView) a.findViewById(R.id.coordinate_text)).getText().toString().contains("고도"));
        // The elevation service answered, so KOFPI was never asked.
        assertFalse(routes.requests.contains(RouteServer.KOFPI_PATH));
    }

    /** Job 2: undo drops the last leg, clear asks first, Back with points asks before leaving. */
    @Test
    public void undoClearAndBack() throws Exception {
        // the BRouter app answers the bind with no binder: routes go to the web service, and the
        // connection is still given back when the screen closes
        Intent bind = new Intent().setClassName("btools.routingapp", "btools.routingapp.BRouterService");
        // A null binder: TrackMake gets no service but still holds a connection to unbind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), null);
        open();
        assertNull(a.brouterService);
        menu(R.id.menu_add_route_point);
        point(R.id.menu_add_route_point, -200, 0);
        float firstLeg = a.totalDistance;
        point(R.id.menu_add_straight_point, 0, -200);
        menu(R.id.menu_undo);
        assertEquals(1, a.segments.size());
        assertEquals(firstLeg, a.totalDistance, 0.01);
        // assertSame: lastLocation must be the very object at the end of the remaining leg, not a
        // copy.
        assertSame(segment(a, 0).get(segment(a, 0).size() - 1), a.lastLocation);

        menu(R.id.menu_clear);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, a.segments.size());
        menu(R.id.menu_clear);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.segments.isEmpty());
        assertNull(a.lastLocation);

        menu(R.id.menu_add_route_point);
        point(R.id.menu_add_straight_point, 0, 100);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        controller.destroy();
        // Destroying the screen gives back the connection even though no binder came.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    /** Rule: undo right after the start point takes the start back; the next tap starts again. */
    @Test
    public void undoAtTheStartPointStartsOver() throws Exception {
        open();
        menu(R.id.menu_add_route_point);
        menu(R.id.menu_undo);
        assertNull(a.lastLocation);
        // With no start left, the coordinate text is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.coordinate_text).getVisibility());
        int asked = routes.requests.size();
        point(R.id.menu_add_route_point, 150, 0);
        // The next route point only asks for its height (one request) and becomes the new start.
        assertEquals(RouteServer.BING_PATH, routes.requests.get(asked));
        assertEquals(asked + 1, routes.requests.size());
        assertTrue(a.segments.isEmpty());
        assertEquals(centre().getLongitude(), a.startLocation.getLongitude(), 1e-9);
    }

    /** Job 3: a named waypoint added near the route; a press on its marker renames it, then deletes it. */
    @Test
    public void waypointsAddRenameDelete() throws Exception {
        open();
        menu(R.id.menu_add_route_point);
        point(R.id.menu_add_route_point, -200, 0);
        a.findViewById(R.id.add_waypoint_button).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("쉼터");
        answer(DialogInterface.BUTTON_POSITIVE);
        TrackMake.RoutePoint added = hints(a, 0).get(1);
        assertEquals("쉼터", added.title);
        // The waypoint takes the index of the path point it was added at, here the end of the leg.
        assertEquals(segment(a, 0).size() - 1, added.index);

        // the map moved back to the start, where the route's "직진" hint sits
        map().getMapViewPosition().setCenter(new E7Point(hints(a, 0).get(0).latitude, hints(a, 0).get(0).longitude));
        pressCentreMarker();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText title = (EditText) shadowOf(rename).getView();
        assertEquals("직진", title.getText().toString());
        title.setText("출발");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("출발", hints(a, 0).get(0).title);

        pressCentreMarker();
        // The neutral button deletes, so the added waypoint moves to index 0.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, hints(a, 0).size());
        assertEquals("쉼터", hints(a, 0).get(0).title);

        // away from the route, the button only tells the user to move closer
        drag(0, -300);
        a.findViewById(R.id.add_waypoint_button).performClick();
        // Far from the route, the dialog has no text field, only a message.
        assertNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
    }

    /** Job 4: save makes a "Navi" track with its points file, waypoints and counts; a loaded Navi track is updated in place. */
    @Test
    public void saveNewTrackThenUpdateLoadedNaviTrack() throws Exception {
        open();
        menu(R.id.menu_add_route_point);
        point(R.id.menu_add_route_point, -200, -100);
        point(R.id.menu_add_straight_point, 0, 150);
        // Adjoining legs share their junction location, so it is counted once.
        int points = segment(a, 0).size() + segment(a, 1).size() - 1;
        Location last = a.lastLocation;
        menu(R.id.menu_save);
        assertTrue(a.isFinishing());

        TrackList.TrackEntry[] saved = TrackDatabase.queryTracks("name LIKE 'Navi %'", null, null);
        assertEquals(1, saved.length);
        TrackList.TrackEntry track = saved[0];
        assertTrue(track.name, track.name.matches("Navi \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        assertEquals("만든 루트", track.group);
        // This is the Navi flag value; the plain route saves 8, which lacks the 16 bit.
        assertEquals(24, TrackDatabase.getTrackFlags(track.trackId));
        ByteBuffer file = TrackFileStore.readTrack(track.trackId);
        // The file may hold more records than the legs' locations, but pointCount matches it
        // exactly.
        assertTrue(file.capacity() / 32 >= points);
        assertEquals(track.pointCount, file.capacity() / 32);
        // The int at offset 28 of the first record is 3 here; recordedTrack writes 1 there.
        assertEquals(3, file.getInt(28));
        int end = file.capacity() - 32;
        // The longitude is stored truncated by the int cast, not rounded.
        assertEquals((int) (last.getLongitude() * 1e7), file.getInt(end + 4));
        assertEquals((float) last.getAltitude(), file.getFloat(end + 20), 0);
        MemoDb.MemoItem[] memos = MemoDb.getMemos(track.trackId);
        assertEquals(1, memos.length);
        assertEquals(1, track.waypointCount);
        assertEquals("직진", memos[0].title);
        // A route hint is stored with time 0.
        assertEquals(0, memos[0].time);
        assertEquals(START_LAT, memos[0].lat, 1e-6);

        // loaded again: the route's hints come back for editing and saving replaces them in place
        open();
        menu(R.id.menu_load_track);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(TrackList.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("trackid", track.trackId));
        // A Navi track loads for editing (loadedFromTrack); the recorded track with flags 0 below
        // does not.
        assertTrue(a.loadedFromTrack);
        assertEquals("직진", hints(a, 0).get(0).title);
        hints(a, 0).get(0).title = "출발";
        menu(R.id.menu_save);
        // Saving the loaded track updates it, so there is still one Navi track and one waypoint.
        assertEquals(1, TrackDatabase.queryTracks("name LIKE 'Navi %'", null, null).length);
        assertEquals("출발", MemoDb.getMemos(track.trackId)[0].title);
        assertEquals(1, MemoDb.getMemos(track.trackId).length);
    }

    /** Rule: with voice hints off a route brings no waypoints and saves as a plain "Route" track. */
    @Test
    public void voiceHintsOffSavesPlainRoute() throws Exception {
        open();
        menu(R.id.menu_voice_hints);
        menu(R.id.menu_add_route_point);
        point(R.id.menu_add_route_point, -150, 0);
        assertTrue(hints(a, 0).isEmpty());
        menu(R.id.menu_save);
        TrackList.TrackEntry[] saved = TrackDatabase.queryTracks("name LIKE 'Route %'", null, null);
        assertEquals(1, saved.length);
        assertEquals(8, TrackDatabase.getTrackFlags(saved[0].trackId));
        assertEquals(0, saved[0].waypointCount);
    }

    /** Job 5: a recorded track loaded from the track list gets its missing altitudes from the elevation service. */
    @Test
    public void loadTrackAndAddAltitudes() throws Exception {
        double[][] fixes = {{37.561, 126.971}, {37.562, 126.973}, {37.564, 126.974}};
        int id = recordedTrack(0, fixes);

        open();
        load(id);
        // The track has altitude 0 everywhere, so the menu offers to add altitudes.
        assertTrue(a.missingAltitudeMenuItem.isVisible());
        assertFalse(a.loadedFromTrack);

        menu(R.id.menu_add_altitude);
        assertFalse(a.missingAltitudeMenuItem.isVisible());
        ByteBuffer file = TrackFileStore.readTrack(id);
        for (int i = 0; i < fixes.length; i++)
            assertEquals(Math.round(gridHeight(fixes[i][0], fixes[i][1])), file.getFloat(i * 32 + 20), 0);
    }

    /** A track file of the given fixes (lat, lon; no altitude), with its record and waypoints. */
    static int recordedTrack(int flags, double[][] fixes, String... waypoints) {
        ContentValues values = new ContentValues();
        values.put("name", "기록");
        values.put("flags", flags);
        int id = TrackDatabase.insertTrack(values);
        ByteBuffer file = ByteBuffer.allocate(fixes.length * 32);
        for (int i = 0; i < fixes.length; i++) {
            // lon at offset 4 and lat at 8, as ints in units of 1e-7 degree. Offset 28 is 1 only
            // on the first record.
            file.putInt(i * 32 + 4, (int) (fixes[i][1] * 1e7));
            file.putInt(i * 32 + 8, (int) (fixes[i][0] * 1e7));
            file.putInt(i * 32 + 28, i == 0 ? 1 : 0);
        }
        // Absolute puts leave the position at 0, so it is moved past the last record.
        file.position(file.capacity());
        TrackFileStore.writeTrack(id, file, false);
        ArrayList<ContentValues> memos = new ArrayList<>();
        for (String title : waypoints) {
            ContentValues memo = new ContentValues();
            memo.put("track", id);
            memo.put("name", title);
            memo.put("lat", fixes[0][0]);
            memo.put("lon", fixes[0][1]);
            memo.put("ctime", 0L);
            memos.add(memo);
        }
        // The insert runs only when there are waypoints.
        if (!memos.isEmpty()) MemoDb.insertMemos(memos);
        return id;
    }

    void load(int id) throws InterruptedException {
        menu(R.id.menu_load_track);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("trackid", id));
    }

    /** Rule: a second Navi track loaded replaces the first one's leg and waypoints; saving writes only its own. */
    @Test
    public void secondLoadedTrackReplacesTheFirst() throws Exception {
        // Flags 24 make both tracks load as Navi tracks.
        int first = recordedTrack(24, new double[][]{{37.561, 126.971}, {37.562, 126.973}}, "첫째");
        int second = recordedTrack(24, new double[][]{{37.571, 126.981}, {37.572, 126.983}}, "둘째");
        open();
        load(first);
        load(second);
        // The second load replaced the first leg rather than adding to it.
        assertEquals(1, a.segments.size());
        menu(R.id.menu_save);
        MemoDb.MemoItem[] memos = MemoDb.getMemos(second);
        assertEquals(1, memos.length);
        assertEquals("둘째", memos[0].title);
    }

    /** Rule: a long recorded track gets every altitude, though one request carries only so many points. */
    @Test
    public void longTrackGetsEveryAltitude() throws Exception {
        double[][] fixes = new double[150][];
        // All 150 fixes, from 37.5 to 37.649 and from 126.9 to 126.9745, lie inside the N37E126
        // grid.
        for (int i = 0; i < fixes.length; i++) fixes[i] = new double[]{37.5 + i * 0.001, 126.9 + i * 0.0005};
        int id = recordedTrack(0, fixes);
        open();
        load(id);
        menu(R.id.menu_add_altitude);
        assertFalse(a.missingAltitudeMenuItem.isVisible());
        ByteBuffer file = TrackFileStore.readTrack(id);
        for (int i = 0; i < fixes.length; i++)
            assertEquals(Math.round(gridHeight(fixes[i][0], fixes[i][1])), file.getFloat(i * 32 + 20), 0);
    }

    /** Job 6: another map picked from the route maker; the route is drawn again and undo still removes its leg. */
    @Test
    public void mapSelectRedrawsTheRoute() throws Exception {
        open();
        menu(R.id.menu_add_route_point);
        point(R.id.menu_add_route_point, -150, 0);
        point(R.id.menu_add_straight_point, 0, -150);
        menu(R.id.menu_map_select);
        Intent select = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MapSelect.class.getName(), select.getComponent().getClassName());
        shadowOf(a).receiveResult(select, Activity.RESULT_OK, new Intent());
        // Picking a map redraws one layer per leg: two legs, two layers.
        assertEquals(2, a.routeLayers.size());
        assertTrue(map().getOverlayController().topOverlays.containsAll(a.routeLayers));

        menu(R.id.menu_undo);
        // After undo, one polyline is left on the map.
        long drawn = map().getOverlayController().topOverlays.stream().filter(o -> o instanceof PolylineOverlay).count();
        assertEquals(1, drawn);
    }

    /** Rule: the elevation service is asked twice, then the KOFPI DEM layer answers. */
    @Test
    public void elevationFallsBackToKofpi() throws Exception {
        // Same server, unknown path: the requests are recorded but get no elevation.
        TrackMake.bingElevationUrl = "http://127.0.0.1:" + routes.port() + "/gone";
        open();
        menu(R.id.menu_add_route_point);
        // Three requests: two to /gone, then KOFPI, which gives the grid height.
        assertEquals(3, routes.requests.size());
        assertEquals("/gone", routes.requests.get(1));
        assertEquals(RouteServer.KOFPI_PATH, routes.requests.get(2));
        assertEquals(gridHeight(START_LAT, START_LON), a.lastLocation.getAltitude(), 0.01);
    }

    /** Rule: with the BRouter app bound and chosen, routes come from it; unchecked, from the web service. */
    @Test
    public void boundBRouterAppRoutesWhenChosen() throws Exception {
        ArrayList<Bundle> asked = new ArrayList<>();
        BRouterRemote.Stub app = new BRouterRemote.Stub() {
            @Override
            public String getTrackFromParams(Bundle params) {
                asked.add(params);
                // The app's answer is the RouteServer route for the same lonlats, with timode=1.
                try (Scanner in = new Scanner(new URL(routes.brouterUrl() + "?timode=1&lonlats=" + params.getString("lonlats")).openStream(), "UTF-8")) {
                    return in.useDelimiter("\\A").next();
                } catch (Exception e) {
                    return null;
                }
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("btools.routingapp", "btools.routingapp.BRouterService"), app);
        open();
        // Once the app is bound, using it is chosen by default.
        assertTrue(a.brouterToggleItem.isChecked());
        menu(R.id.menu_add_route_point);
        point(R.id.menu_add_route_point, -150, 0);
        // One call per routed leg, with the trekking profile.
        assertEquals(1, asked.size());
        assertEquals("trekking", asked.get(0).getString("profile"));
        assertEquals(1, a.segments.size());

        menu(R.id.menu_use_brouter);
        point(R.id.menu_add_route_point, 0, 150);
        // Unchecked, the second leg goes to the web service and the app is not called again, but
        // voice hints still come.
        assertEquals(1, asked.size());
        assertEquals(2, a.segments.size());
        assertFalse(hints(a, 1).isEmpty());
    }
}
