/*
 * Exercises NMapViewer's options menu under Robolectric: the activity and request code each item
 * starts, a track loaded from TrackList with its trace alarm and closing, marked points from place
 * results and the location dialog kept across restarts, and the backup, import, sync and
 * screen-share items. It also holds static helpers the other map-screen tests import: start builds
 * a running activity, settle flushes work and draws once, field reads NMapViewer's private fields,
 * menu rebuilds the menu to check visibility, startedService finds the last start of a service,
 * prefs opens the screen's prefs file and makeTrack writes a track to storage. Every test relies
 * on prepare's server and prefs from MapScreenStartTest.prepareStart.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.actions.MapSave;
import com.brilanix.android.nadeuli.actions.TrackMake;
import com.brilanix.android.nadeuli.memo.GeoNameList;
import com.brilanix.android.nadeuli.memo.LocList;
import com.brilanix.android.nadeuli.services.LocTraceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import app.storage.TrackDatabase;
import app.storage.TrackFileStore;
import stubs.TileServer;

/** The map screen's options menu: each item reaches its screen or action, and the results come back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenMenuTest {
    /**
     * Set in prepare and stopped after each test.
     */
    private TileServer tiles;

    @Before
    public void prepare() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
    }

    @After
    public void stopServer() {
        if (tiles != null) tiles.stop();
    }

    static NMapViewer start() {
        // setup runs create, start, postCreate, resume and visible, so the screen is laid out and
        // its start dialogs are up.
        return Robolectric.buildActivity(NMapViewer.class).setup().get();
    }

    /** Lets pending work run and draws the screen once (markers get their screen points when drawn). */
    static void settle(Activity a) throws Exception {
        // A real-time wait for work on other threads, which idling the main looper cannot advance.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        // The decor must already have a size, since createBitmap throws for a zero width or
        // height; drawing runs each view's draw as a real frame would.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // Runs anything the draw posted.
        ShadowLooper.idleMainLooper();
    }

    static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared on NMapViewer itself; inherited ones or a wrong name throw
        // NoSuchFieldException.
        Field f = NMapViewer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Menu menu(NMapViewer a) {
        // The PopupMenu only supplies an empty Menu to fill; its anchor needs statusText to exist.
        Menu m = new android.widget.PopupMenu(a, a.findViewById(R.id.statusText)).getMenu();
        a.onCreateOptionsMenu(m);
        // onPrepareOptionsMenu sets visibility from the current state, which is what callers
        // check.
        a.onPrepareOptionsMenu(m);
        return m;
    }

    /** The last start of the given service, or null. */
    static Intent startedService(Class<?> service) {
        Intent found = null;
        // Each call pops one recorded start, so the loop empties the queue and a later call sees
        // only newer starts.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) found = i;
        return found;
    }

    static SharedPreferences prefs() {
        // The same file prepareStart writes mainmap and zoomLevel into, opened in private mode 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mapviewer.NMapViewer", 0);
    }

    /** A track of n points going north-east from the default centre, stored as the logger stores it. */
    static int makeTrack(int n) {
        // Only the name is set; insertTrack returns the new id, which also keys the track file.
        ContentValues v = new ContentValues();
        v.put("name", "시험 트랙");
        int id = TrackDatabase.insertTrack(v);
        // Each point takes 32 bytes: two ints of coordinates and one of time (12), four floats
        // (16) and one more int (4).
        ByteBuffer b = ByteBuffer.allocate(32 * n);
        for (int i = 0; i < n; i++) {
            // Times are seconds from an hour ago, 60 s apart; both coordinate ints grow by 10000
            // per point, so the track heads north-east.
            b.putInt((int) (System.currentTimeMillis() / 1000) - 3600 + i * 60).putInt(1269783710 + i * 10000)
                    .putInt(375666091 + i * 10000).putFloat(0).putFloat(100).putFloat(0).putFloat(i * 100).putInt(0);
        }
        TrackFileStore.writeTrack(id, b, false);
        return id;
    }

    @Test
    public void itemsOpenTheirScreens() {
        NMapViewer a = start();
        ShadowActivity sa = shadowOf(a);
        // Rows are {menu item id, activity class, request code}; -1 is the code
        // Activity.startActivity passes to startActivityForResult.
        Object[][] table = {
                {R.id.mapSelectMenuItem, MapSelect.class, NMapViewer.REQUEST_MAP_SELECT},
                {R.id.menuLoad, TrackList.class, NMapViewer.REQUEST_TRACK_LIST},
                {R.id.markerMenuItem, LocList.class, NMapViewer.REQUEST_LOCATION},
                {R.id.geoNameMenuItem, GeoNameList.class, NMapViewer.REQUEST_LOCATION},
                {R.id.menuSave, MapSave.class, -1},
                {R.id.menuRoute, TrackMake.class, -1},
                {R.id.menuSettings, ApplicationPreferenceActivity.class, -1},
                {R.id.menu_share, ShareSeting.class, -1},
                {R.id.menu_help, QuickMenuList.class, -1},
                {R.id.menu_about, Infomation.class, -1},
        };
        for (Object[] row : table) {
            // clickMenuItem returns true only when the activity handled the item.
            assertTrue(sa.clickMenuItem((Integer) row[0]));
            // Each row pops its own start, so no reset is needed between items.
            ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
            assertEquals(((Class<?>) row[1]).getName(), started.intent.getComponent().getClassName());
            assertEquals(row[2], started.requestCode);
        }
        sa.clickMenuItem(R.id.menu_camera);
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", sa.getNextStartedActivity().getAction());
        sa.clickMenuItem(R.id.menu_share_query);
        // The share query is a broadcast, not an activity; get(0) takes the first broadcast this
        // test made.
        Intent query = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("NadeuliShareLocSvc", query.getAction());
        assertEquals(81, query.getIntExtra("cmd", 0));
    }

    @Test
    public void trackListResultShowsTrackAndCloseTrackClearsIt() throws Exception {
        NMapViewer a = start();
        Menu m = menu(a);
        // With no track loaded, the close-track and alarm items stay hidden.
        assertFalse(m.findItem(R.id.trackMenuItem).isVisible());
        assertFalse(m.findItem(R.id.alarmMenuItem).isVisible());
        int id = makeTrack(5);
        shadowOf(a).clickMenuItem(R.id.menuLoad);
        // The result goes back through onActivityResult with the request code of the TrackList
        // start.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("trackid", id));
        // The loaded id is kept in call_track, and baseLayer then holds the drawn track.
        assertEquals(id, prefs().getInt("call_track", -1));
        assertNotNull(field(a, "baseLayer"));
        m = menu(a);
        assertTrue(m.findItem(R.id.trackMenuItem).isVisible());
        assertTrue(m.findItem(R.id.alarmMenuItem).isVisible());

        // the trace alarm of the shown track
        shadowOf(a).clickMenuItem(R.id.alarmMenuItem);
        AlertDialog alarm = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the alarm list is chosen before OK; the confirmation starts LocTraceService
        // with the shown track's id.
        shadowOf(alarm).clickOnItem(0);
        alarm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("trace_alm", false));
        Intent trace = startedService(LocTraceService.class);
        assertEquals(id, trace.getIntExtra("trackid", -1));

        // Closing the track writes -1 to call_track, drops the layer and turns the trace alarm off
        // too.
        shadowOf(a).clickMenuItem(R.id.trackMenuItem);
        assertEquals(-1, prefs().getInt("call_track", 0));
        assertNull(field(a, "baseLayer"));
        assertFalse(prefs().getBoolean("trace_alm", true));
        assertFalse(menu(a).findItem(R.id.trackMenuItem).isVisible());
    }

    @Test
    public void placeResultsBecomeTheMarkedPointKeptOverRestart() throws Exception {
        NMapViewer a = start();
        shadowOf(a).clickMenuItem(R.id.markerMenuItem);
        // Degrees come back as doubles and are stored as ints: 127.5 becomes 1275000000 and 36.25
        // becomes 362500000.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("loc_lon", 127.5).putExtra("loc_lat", 36.25).putExtra("loc_title", "산"));
        assertTrue(prefs().getBoolean("loc_valid", false));
        assertEquals(1275000000, prefs().getInt("loc_lon", 0));
        assertEquals(362500000, prefs().getInt("loc_lat", 0));
        assertNotNull(field(a, "alarmPointOverlay"));

        // the location input dialog marks the point typed in
        shadowOf(a).clickMenuItem(R.id.menuShowLocation);
        // The typed texts are read from the dialog's edit fields on OK; 128.75 is stored as
        // 1287500000, the same scale as above.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) input.findViewById(R.id.lat_edit)).setText("35.5");
        ((android.widget.EditText) input.findViewById(R.id.lon_edit)).setText("128.75");
        ((android.widget.EditText) input.findViewById(R.id.title_edit)).setText("계곡");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1287500000, prefs().getInt("loc_lon", 0));

        // a new start shows the saved point again
        a.finish();
        NMapViewer b = start();
        Object marked = field(b, "alarmPointOverlay");
        assertNotNull(marked);
        // markers.markers is the overlay's list; its first marker carries the typed title.
        assertEquals("계곡", ((app.overlay.MarkerOverlay) marked).markers.markers.get(0).title);
    }

    @Test
    public void otherMenuItemsPassTheirResultsOn() throws Exception {
        NMapViewer a = start();
        ShadowActivity sa = shadowOf(a);
        // 기타 메뉴 -> 데이터 백업 복원 -> 데이터 백업
        sa.clickMenuItem(R.id.menu_data_backup);
        // Item 0 of the backup or restore choice is backup; OK then asks for a folder with the
        // document-tree picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(NMapViewer.REQUEST_BACKUP, pick.requestCode);

        // 파일 가져오기: the picked file is offered for import
        sa.clickMenuItem(R.id.menu_file_import);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        pick = sa.getNextStartedActivityForResult();
        assertEquals(NMapViewer.REQUEST_IMPORT, pick.requestCode);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Any picked file leads to a newer dialog than the one before; the path need not exist.
        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///nowhere/a.map")));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != before);

        // 트랙 백업 동기화: Google sign-in for the Drive upload; a cancelled sign-in is reported
        sa.clickMenuItem(R.id.menu_drive_backup);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        pick = sa.getNextStartedActivityForResult();
        assertEquals(NMapViewer.REQUEST_DRIVE, pick.requestCode);
        // Null data with RESULT_CANCELED is what a backed-out sign-in returns; idling lets the
        // report run.
        sa.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        // 화면 공유
        sa.clickMenuItem(R.id.menu_screen_share);
        // Screen share uses a plain start, so it shows in getNextStartedActivity rather than the
        // for-result queue.
        Intent share = sa.getNextStartedActivity();
        assertNotNull(share);
    }
}
