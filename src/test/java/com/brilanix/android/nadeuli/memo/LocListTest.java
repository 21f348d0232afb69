/*
 * Drives the LocList place screen over locs.db, seeded with three stations whose names, times and
 * insertion order each give a different order. Setup closes the memo and track database singletons
 * and deletes all three database files, so every test starts from the same three rows. names()
 * reads the screen's current list and stored() reads the database sorted by name, so each test can
 * check what is shown and what is saved. The static helpers idle, waitFor, dialog and ok are
 * shared with the other screen tests in this package. Bulk delete, export and import finish off
 * the main thread, so their tests poll with waitFor.
 */
package com.brilanix.android.nadeuli.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.storage.MemoDb;
import app.storage.TrackDatabase;
import model.LocationRecord;

/** LocList: the place list in locs.db, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class LocListTest {
    LocationDatabase db;
    LocList screen;

    @Before
    public void places() {
        // Closed before the files are deleted so the singletons drop their open handles; their
        // next use opens fresh files.
        MemoDb.closeDatabase();
        TrackDatabase.closeDatabase();
        for (String f : new String[] {"locs.db", "Memos.db", "GPSLOG.db"})
            new File(StoragePaths.getDatabasesDir(), f).delete();
        db = new LocationDatabase(RuntimeEnvironment.getApplication());
        ArrayList<ContentValues> rows = new ArrayList<>();
        // ctime 3000/1000/2000 makes time order differ from name order, and ids follow insertion:
        // 서울역, then 부산역, then 대전역.
        rows.add(place("서울역", 126.970606, 37.554648, 3000));
        rows.add(place("부산역", 129.041522, 35.115225, 1000));
        rows.add(place("대전역", 127.434795, 36.332386, 2000));
        db.insertLocations(rows);
    }

    @After
    public void close() {
        MemoDb.closeDatabase();
        TrackDatabase.closeDatabase();
    }

    /**
     * The keys are the locs.db columns the screen reads; desc becomes LocationRecord.name.
     */
    static ContentValues place(String name, double lon, double lat, long time) {
        ContentValues cv = new ContentValues();
        cv.put("lon", lon);
        cv.put("lat", lat);
        cv.put("ctime", time);
        cv.put("desc", name);
        return cv;
    }

    void start() {
        screen = Robolectric.buildActivity(LocList.class).setup().get();
        // A non-null confirm item shows that setup() reached menu creation, which the menu-driven
        // tests need.
        assertTrue(screen.confirmMenuItem != null);
    }

    List<String> names() {
        List<String> n = new ArrayList<>();
        for (LocationRecord r : screen.locations) n.add(r.name);
        return n;
    }

    List<String> stored() {
        List<String> n = new ArrayList<>();
        // A null filter with "desc ASC" returns every stored row by name, whatever sort the screen
        // is in.
        for (LocationRecord r : db.searchLocations(null, "desc ASC")) n.add(r.name);
        return n;
    }

    View row(int i) {
        ListView list = screen.findViewById(R.id.loc_list);
        return list.getAdapter().getView(i, null, list);
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted UI work such as a reload happens
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries at most 100 times with 50 ms sleeps, about 5 s, and idles the main looper each
        // turn so results posted from background threads get handled.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the loop so a timeout fails the test instead of returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog dialog() {
        // Returns the latest dialog shown anywhere in the app, so call it right after the action
        // that opens the wanted dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Enters a bulk mode, checks the given rows and confirms. */
    void checkAndConfirm(int mode, int... rows) {
        // The mode item shows the row checkboxes; the confirm item must be visible once rows are
        // checked.
        shadowOf(screen).clickMenuItem(mode);
        for (int r : rows) ((CheckBox) row(r).findViewById(R.id.loc_check)).setChecked(true);
        assertTrue(screen.confirmMenuItem.isVisible());
        shadowOf(screen).clickMenuItem(R.id.menu_confirm);
    }

    @Test
    public void listFilterSortAndPick() {
        start();
        assertEquals("위치 리스트[3]", screen.getTitle().toString());
        // The opening order is by name; the first sort_name click below reverses it.
        assertEquals(List.of("대전역", "부산역", "서울역"), names());
        shadowOf(screen).clickMenuItem(R.id.menu_sort_name);
        assertEquals(List.of("서울역", "부산역", "대전역"), names());
        shadowOf(screen).clickMenuItem(R.id.menu_sort_time);
        // The first sort_time click puts newest first (3000, 2000, 1000), and the second click
        // turns that to oldest first.
        assertEquals(List.of("서울역", "대전역", "부산역"), names());
        shadowOf(screen).clickMenuItem(R.id.menu_sort_time);
        assertEquals(List.of("부산역", "대전역", "서울역"), names());

        shadowOf(screen).clickMenuItem(R.id.menu_search);
        EditText filter = screen.findViewById(R.id.filter_edit);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // The filter applies as the text changes, with no submit.
        filter.setText("부산");
        assertEquals(List.of("부산역"), names());

        ListView list = screen.findViewById(R.id.loc_list);
        // Tapping a row returns the place and finishes the screen.
        list.performItemClick(row(0), 0, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(129.041522, result.getDoubleExtra("loc_lon", 0), 1e-9);
        assertEquals(35.115225, result.getDoubleExtra("loc_lat", 0), 1e-9);
        assertEquals("부산역", result.getStringExtra("loc_title"));
        assertTrue(result.getIntExtra("loc_id", 0) > 0);
    }

    @Test
    public void backBeforeTheMenuExistsLeaves() {
        // Stops short of visible(), so the menu may not exist yet; back must still finish the
        // screen.
        LocList early = Robolectric.buildActivity(LocList.class).create().start().resume().get();
        early.onBackPressed();
        assertTrue(early.isFinishing());
    }

    @Test
    public void editAndDeleteOneFromTheRowMenu() {
        start();
        // Row 0 is 대전역 in the default name order; in the row menu, item 1 is edit and item 0 is
        // delete.
        row(0).findViewById(R.id.loc_action).performClick();        // 대전역
        shadowOf(dialog()).clickOnItem(1);                          // edit
        AlertDialog edit = dialog();
        edit.findViewById(R.id.radio_dms).performClick();
        // For 127.434795: 0.434795×60 = 26.0877 gives 26 minutes, and 0.0877×60 = 5.262 gives the
        // seconds.
        assertEquals("127,26,5.262", ((EditText) edit.findViewById(R.id.lon_edit)).getText().toString());
        ((EditText) edit.findViewById(R.id.lat_edit)).setText("36,30,36");
        ((EditText) edit.findViewById(R.id.title_edit)).setText("대전");
        // "36,30,36" saves as 36 + 30/60 + 36/3600 = 36.51.
        ok();
        assertEquals(List.of("대전", "부산역", "서울역"), names());
        assertEquals(36.51, screen.locations.get(0).latitude, 1e-9);
        // Longitude goes back through the seconds text rounded to three places, so it matches only
        // to about 1e-7, hence the looser tolerance.
        assertEquals(127.434795, screen.locations.get(0).longitude, 1e-6);

        row(1).findViewById(R.id.loc_action).performClick();        // 부산역
        shadowOf(dialog()).clickOnItem(0);                          // delete
        ok();
        assertEquals(List.of("대전", "서울역"), names());
        // The deletion reaches the database, not just the list.
        assertEquals(List.of("대전", "서울역"), stored());
    }

    @Test
    public void deleteChecked() throws Exception {
        start();
        // Rows 0 and 2 in name order are 대전역 and 서울역, which leaves 부산역.
        checkAndConfirm(R.id.menu_delete, 0, 2);
        ok();
        waitFor(() -> screen.locations.size() == 1);
        assertEquals(List.of("부산역"), stored());
        // checkVisibility back to GONE means the screen left bulk mode after deleting.
        assertEquals(View.GONE, screen.checkVisibility);
    }

    @Test
    public void exportCheckedToCsv() throws Exception {
        start();
        checkAndConfirm(R.id.menu_export, 0, 1);
        // Confirming an export opens a create-document picker with a suggested name of the form
        // loc_ plus six digits, underscore, six digits, .csv.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertTrue(pick.getStringExtra(Intent.EXTRA_TITLE).matches("loc_\\d{6}_\\d{6}\\.csv"));
        File csv = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out.csv");
        // Answering with a file Uri makes the screen write the CSV there; bulk mode ends when
        // writing is done.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        waitFor(() -> screen.checkVisibility == View.GONE);
        // in id order: 부산역 went in before 대전역
        assertEquals(List.of("longitude,latitude,name", "129.041522,35.115225,부산역", "127.434795,36.332386,대전역"),
                Files.readAllLines(csv.toPath()));
    }

    @Test
    public void importCsvSkipsBadLines() throws Exception {
        start();
        shadowOf(screen).clickMenuItem(R.id.menu_import);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The shadow content resolver supplies both the display-name cursor and the file stream
        // for this Uri.
        Uri uri = Uri.parse("content://picker/places.csv");
        RoboCursor name = new RoboCursor();
        name.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][] {{"places.csv"}});
        shadowOf(screen.getContentResolver()).setCursor(uri, name);
        // the last line is how an export writes a place with no name
        String csv = "longitude,latitude,name\r\n127.1,37.2,가평\r\nx,37.3,bad number\r\n127.4,37.5\r\n127.6,37.7,양평\r\n127.8,37.9,\r\n";
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // More than three rows means the import has stored something.
        waitFor(() -> screen.locations.size() > 3);
        // The header is skipped, "x" is not a number, and "127.4,37.5" lacks a name, so those
        // lines are dropped; 가평, 양평 and the empty name are kept, and "" sorts first.
        assertEquals(List.of("", "가평", "대전역", "부산역", "서울역", "양평"), stored());
    }

    @Test
    public void makeWaypointOnlyTrackFromChecked() {
        start();
        checkAndConfirm(R.id.menu_make_track, 1, 2);
        // Asking track -2 sorted by name returns the two waypoints made from rows 1 and 2, 부산역 and
        // 서울역.
        MemoDb.MemoItem[] wpts = MemoDb.loadMemosByTrack(-2, null, "name ASC");
        assertEquals(2, wpts.length);
        assertEquals("부산역", wpts[0].title);
        assertEquals("서울역", wpts[1].title);
        assertEquals(wpts[0].trackId, wpts[1].trackId);
        assertTrue(TrackDatabase.getTrackName(wpts[0].trackId, null).startsWith("Wpt "));
        assertEquals(8, TrackDatabase.getTrackFlags(wpts[0].trackId));
        // After the track is made, a dialog is left showing.
        assertTrue(dialog().isShowing());
    }

    /** Saves the edit dialog for 서울역 with the given fields in the given format; returns the toast or the stored point. */
    String save(double lon, double lat, int format, String lonText, String latText) {
        // Index 2 in the default name order is 서울역, so every call edits the same stored row.
        int id = screen.locations.get(2).id;
        // Opens the edit dialog directly with a callback that reloads the list, so the saved point
        // shows up in screen.locations.
        LocList.showEditDialog(screen, id, lon, lat, "서울역", (x, y, t) -> screen.reloadLocations());
        AlertDialog edit = dialog();
        View radio = edit.findViewById(format);
        // A format that isn't offered for the point yields "no " plus the radio id instead of
        // saving.
        if (radio.getVisibility() != View.VISIBLE) return "no " + format;
        radio.performClick();
        if (lonText != null) ((EditText) edit.findViewById(R.id.lon_edit)).setText(lonText);
        if (latText != null) ((EditText) edit.findViewById(R.id.lat_edit)).setText(latText);
        // Cleared so a toast from an earlier call isn't mistaken for this save's.
        ShadowToast.reset();
        ok();
        if (ShadowToast.getLatestToast() != null) return ShadowToast.getTextOfLatestToast();
        LocationRecord r = screen.locations.get(2);
        // Locale.US keeps '.' as the decimal mark whatever the default locale is.
        return String.format(java.util.Locale.US, "%.5f,%.5f", r.longitude, r.latitude);
    }

    @Test
    public void coordinateParsing() {
        start();
        double lon = 126.970606, lat = 37.554648;
        // Decimal input takes a negative latitude.
        assertEquals("127.50000,-33.25000", save(lon, lat, R.id.radio_decimal, "127.5", "-33.25"));
        // 126,30,0 is 126.5, and 37,30,36 is 37 + 0.5 + 0.01 = 37.51.
        assertEquals("126.50000,37.51000", save(lon, lat, R.id.radio_dms, "126,30,0", "37,30,36"));
        // the grid code is offered inside the box; the code shown for a point saves the centre of its 10 m cell
        String[] grid = save(lon, lat, R.id.radio_grid, null, null).split(",");
        // Saving the grid code shown unchanged lands within 1e-4 degrees of the original point.
        assertEquals(lon, Double.parseDouble(grid[0]), 1e-4);
        assertEquals(lat, Double.parseDouble(grid[1]), 1e-4);
        // A point in Paris lies outside the grid's area, so the grid format isn't offered.
        assertEquals("no " + R.id.radio_grid, save(2.35, 48.85, R.id.radio_grid, "", ""));
        // A malformed grid latitude is rejected with the latitude-format toast.
        assertEquals("위도 값 형식이 맞지 않습니다.", save(lon, lat, R.id.radio_grid, null, "자 5129"));
        // DMS needs three parts; "37,30" is rejected.
        assertEquals("위도 값 형식이 맞지 않습니다.", save(lon, lat, R.id.radio_dms, "126,30,0", "37,30"));
        // A longitude of 181 is out of range and is rejected.
        assertEquals("경도 값 형식이 맞지 않습니다.", save(lon, lat, R.id.radio_decimal, "181", "37"));
    }
}
