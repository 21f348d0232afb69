/*
 * Drives the MemoEdit screen for new and existing memos. Setup closes the memo database and
 * deletes Memos.db, then grants fine location permission. lastFix plants a GPS last-known fix of a
 * chosen age, and newMemo passes a point together with the useGps flag. The tests show that a 5 s
 * old fix replaces the given point while a 31 s old one does not, that a title is required, and
 * that a blocked database fails the save without losing text. An existing memo opened by id can be
 * shared, shown on the map, deleted, and then reports not found.
 */
package com.brilanix.android.nadeuli.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.storage.MemoDb;
import app.storage.MemoDbTest;

/** MemoEdit: a new memo at the GPS fix or the given point, open, save, delete, share, show on the map. */
@RunWith(RobolectricTestRunner.class)
public class MemoEditTest {
    @Before
    public void fresh() {
        MemoDb.closeDatabase();
        new File(StoragePaths.getDatabasesDir(), "Memos.db").delete();
        // Without this grant the screen could not read the planted fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void close() {
        MemoDb.closeDatabase();
    }

    static void lastFix(long ageMs) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(127.1);
        fix.setLatitude(37.3);
        fix.setAltitude(120);
        // The time is set to now minus the age, so the screen's freshness check sees exactly that
        // age.
        fix.setTime(System.currentTimeMillis() - ageMs);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static MemoEdit start(Intent intent) {
        return Robolectric.buildActivity(MemoEdit.class, intent).setup().get();
    }

    static Intent newMemo() {
        // alt is a float extra, and useGps lets the screen use a recent fix in place of lon, lat
        // and alt.
        return new Intent().putExtra("lon", 126.5).putExtra("lat", 36.5).putExtra("alt", 40f).putExtra("useGps", true);
    }

    static String info(MemoEdit screen) {
        return ((TextView) screen.findViewById(R.id.memoInfo)).getText().toString();
    }

    @Test
    public void newMemoAtARecentFixIsSavedAndShownOnTheMap() {
        lastFix(5000);
        MemoEdit screen = start(newMemo());
        // The message argument prints the full text on failure; the fix's point and altitude have
        // replaced the given ones.
        assertTrue(info(screen), info(screen).endsWith("위도: 37.300000, 경도: 127.100000\n고도: 120 m"));
        EditText title = screen.findViewById(R.id.memoTitle);
        // The hint names which source gave the coordinates.
        assertEquals("제목(GPS 좌표)", title.getHint().toString());
        title.setText("샘터");
        ((EditText) screen.findViewById(R.id.memoContent)).setText("물이 맑다");
        // The window title follows the title field as it is typed.
        assertEquals("Memo - 샘터", screen.getTitle().toString());
        shadowOf(screen).clickMenuItem(R.id.menuSave);

        assertEquals("저장 되었습니다.", ShadowToast.getTextOfLatestToast());
        // Track -1 holds memos that belong to no track.
        MemoDb.MemoItem[] saved = MemoDb.loadMemosByTrack(-1, null, null);
        assertEquals(1, saved.length);
        assertEquals("샘터", saved[0].title);
        assertEquals("물이 맑다", saved[0].content);
        assertEquals(37.3, saved[0].lat, 1e-9);
        assertEquals(120f, saved[0].alt, 1e-3);   // less the geoid undulation, which the zero grid makes 0
        // Saving opens the map viewer at the new memo, then finishes the screen.
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(NMapViewer.class.getName(), map.getComponent().getClassName());
        assertEquals(saved[0].id, map.getIntExtra("memo", -1));
        assertEquals(127.1, map.getDoubleExtra("memo_lon", 0), 1e-9);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anOldFixLeavesTheGivenPointAndATitleIsNeeded() {
        lastFix(31000);
        MemoEdit screen = start(newMemo());
        // A fix 31 s old is not used, so the given point and altitude stay.
        assertTrue(info(screen), info(screen).endsWith("위도: 36.500000, 경도: 126.500000\n고도: 40 m"));
        assertEquals("제목(화면 중심 좌표)", ((EditText) screen.findViewById(R.id.memoTitle)).getHint().toString());
        shadowOf(screen).clickMenuItem(R.id.menuSave);
        assertEquals("첫 라인이 제목입니다. 제목을 입력하여 주십시오.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Nothing was stored.
        assertNull(MemoDb.loadMemosByTrack(-2, null, null));
    }

    @Test
    public void aFailedSaveKeepsTheScreenAndTheText() {
        MemoEdit screen = start(newMemo());
        ((EditText) screen.findViewById(R.id.memoTitle)).setText("샘터");
        // the memo store can't be opened: a folder stands where the database file goes
        MemoDb.closeDatabase();
        // A folder at the database path makes the reopen after closing fail.
        new File(StoragePaths.getDatabasesDir(), "Memos.db").mkdirs();
        shadowOf(screen).clickMenuItem(R.id.menuSave);
        assertEquals("저장에 실패 했습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("샘터", ((EditText) screen.findViewById(R.id.memoTitle)).getText().toString());
    }

    @Test
    public void openShareShowOnTheMapAndDelete() {
        // MemoDbTest.add stores the memo at latitude 37.5, longitude 127.0 and altitude 0, as the
        // share text and map intent show.
        int id = MemoDbTest.add(-1, "주차", "B2 기둥 옆", 0);
        MemoEdit screen = start(new Intent().putExtra("id", id));
        assertEquals("주차", ((EditText) screen.findViewById(R.id.memoTitle)).getText().toString());
        assertEquals("B2 기둥 옆", ((EditText) screen.findViewById(R.id.memoContent)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.menuShare);
        // Sharing starts a chooser; the ACTION_SEND intent sits inside it under EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("주차", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text ends with the coordinates, the altitude and then the content.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("위도: 37.500000, 경도: 127.000000\n고도: 0 m\nB2 기둥 옆"));

        shadowOf(screen).clickMenuItem(R.id.menuMap);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals("주차", map.getStringExtra("memo_title"));
        assertEquals(37.5, map.getDoubleExtra("memo_lat", 0), 1e-9);
        assertTrue(screen.isFinishing());

        // A new instance is needed because showing the map finished the last one.
        screen = start(new Intent().putExtra("id", id));
        shadowOf(screen).clickMenuItem(R.id.menuDelete);
        // Deleting waits for the confirmation dialog's positive button.
        LocListTest.ok();
        assertNull(MemoDb.findMemo(id));
        assertTrue(screen.isFinishing());

        screen = start(new Intent().putExtra("id", id));
        // An unknown id makes the screen show a toast and finish.
        assertEquals("Not Found WayPoint", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
