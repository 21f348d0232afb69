/*
 * Drives the MemoList screen over two plain memos on track -1 and two waypoints on tracks 5 and 6,
 * each with a different time. Waypoints stay hidden until the inc_wp preference is set, by menu or
 * in advance. The tests cover sort toggles and search, a tap that opens NMapViewer and the viewer
 * centring there, the trackid and idlist filters, and the row menu. Bulk mode is entered by a menu
 * item, rows are checked, and ID_ACTION_DO_IT plus a confirmation either copies them into locs.db
 * or deletes them. Native graphics mode lets the map viewer draw in the one test that starts it.
 */
package com.brilanix.android.nadeuli.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.mapviewer.MapScreenStartTest;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.mapviewer.TrackList;
import com.brilanix.android.nadeuli.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.storage.MemoDb;
import app.storage.MemoDbTest;
import app.storage.TrackDatabase;
import model.LocationRecord;
import stubs.TileServer;

/** MemoList: memos, waypoints, search, sort, show on the map, edit, delete and copy, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoListTest {
    MemoList screen;
    TileServer tiles;
    /**
     * Ids of 산책 and 갈림길, used to build intents and check results.
     */
    int walk, wpt;

    @Before
    public void memos() {
        MemoDb.closeDatabase();
        TrackDatabase.closeDatabase();
        for (String f : new String[] {"locs.db", "Memos.db", "GPSLOG.db"})
            new File(StoragePaths.getDatabasesDir(), f).delete();
        // Times 2000, 3000, 1000 and 4000 give each row its own place in time order.
        walk = MemoDbTest.add(-1, "산책", "공원 한 바퀴", 2000);
        MemoDbTest.add(-1, "약속", "역 앞", 3000);
        wpt = MemoDbTest.add(5, "갈림길", "", 1000);
        MemoDbTest.add(6, "정상", "", 4000);
    }

    @After
    public void close() {
        MemoDb.closeDatabase();
        TrackDatabase.closeDatabase();
        // Only the map test starts a tile server.
        if (tiles != null) tiles.stop();
    }

    void start(Intent intent) {
        screen = Robolectric.buildActivity(MemoList.class, intent).setup().get();
    }

    List<String> titles() {
        ListView list = screen.findViewById(R.id.result);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            t.add(((TextView) row(i).findViewById(R.id.item_title)).getText().toString());
        return t;
    }

    View row(int i) {
        ListView list = screen.findViewById(R.id.result);
        return list.getAdapter().getView(i, null, list);
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
    }

    @Test
    public void searchSortAndShowOnTheMap() throws Exception {
        start(new Intent());
        // A count of 2 shows that waypoints are left out by default.
        assertEquals("메모 리스트[2]", screen.getTitle().toString());
        assertEquals(List.of("약속", "산책"), titles());
        menu(R.id.sort_time);
        // The first sort_time click gives oldest first (2000 before 3000); sort_name gives
        // ascending names first, and a second click reverses them.
        assertEquals(List.of("산책", "약속"), titles());
        menu(R.id.sort_name);
        assertEquals(List.of("산책", "약속"), titles());
        menu(R.id.sort_name);
        assertEquals(List.of("약속", "산책"), titles());
        menu(R.id.search);
        EditText search = screen.findViewById(R.id.search_edittext);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The search matches content: 공원 appears only in 산책's text.
        search.setText("공원");
        assertEquals(List.of("산책"), titles());

        ((ListView) screen.findViewById(R.id.result)).performItemClick(null, 0, 0);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(NMapViewer.class.getName(), map.getComponent().getClassName());
        // Tapping a memo opens the map with its id and title and finishes the list.
        assertEquals(walk, map.getIntExtra("memo", 0));
        assertEquals("산책", map.getStringExtra("memo_title"));
        assertTrue(screen.isFinishing());

        // the map screen centres on the memo
        tiles = MapScreenStartTest.prepareStart(12);
        NMapViewer viewer = Robolectric.buildActivity(NMapViewer.class, map).setup().get();
        TextView centre = viewer.findViewById(R.id.coordinateText);
        // The viewer loads off the main thread, so wait until the centre text shows the memo's
        // latitude.
        LocListTest.waitFor(() -> centre.getText().toString().contains("37.5"));
        assertTrue(centre.getText().toString(), centre.getText().toString().contains("127.0"));
    }

    @Test
    public void waypointsOfATrackAnIdListAndWithMemos() {
        // trackid shows that track's waypoints only, and the title becomes 웨이포인트 with the count.
        start(new Intent().putExtra("trackid", 5));
        assertEquals(List.of("갈림길"), titles());
        assertEquals("웨이포인트[1]", screen.getTitle().toString());
        // idlist takes comma-separated ids and may mix memos with waypoints.
        start(new Intent().putExtra("idlist", walk + "," + wpt));
        assertEquals(List.of("산책", "갈림길"), titles());

        start(new Intent());
        // Turning waypoints on also saves inc_wp, so later visits keep it.
        menu(R.id.ID_INC_WP);
        // Here the order is newest first: 4000, 3000, 2000, 1000.
        assertEquals(List.of("정상", "약속", "산책", "갈림길"), titles());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("inc_wp", false));
        menu(R.id.sort_time);
        menu(R.id.sort_time);
        assertEquals(List.of("약속", "산책", "갈림길", "정상"), titles());   // memos first, then by track

        menu(R.id.ID_MENU_SHOW);
        // The show item asks TrackList for a track; the returned trackid filters the list.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TrackList.class.getName(), pick.getComponent().getClassName());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("trackid", 6));
        assertEquals(List.of("정상"), titles());
    }

    @Test
    public void rowMenuEditsAndDeletes() {
        start(new Intent());
        row(1).findViewById(R.id.item_action).performClick();      // 산책
        shadowOf(LocListTest.dialog()).clickOnItem(1);              // edit
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(MemoEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(walk, edit.getIntExtra("id", -1));
        // The edit intent carries the memo id and NoIntent set to true.
        assertTrue(edit.getBooleanExtra("NoIntent", false));

        row(1).findViewById(R.id.item_action).performClick();
        shadowOf(LocListTest.dialog()).clickOnItem(0);              // delete
        LocListTest.ok();
        assertEquals(List.of("약속"), titles());
        assertEquals(null, MemoDb.findMemo(walk));
    }

    @Test
    public void deleteCheckedAndCopyCheckedToPlaces() {
        // inc_wp is set before start so the list opens with all four rows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("inc_wp", true).apply();
        start(new Intent());
        menu(R.id.ID_ACTION_COPY);
        ((CheckBox) row(0).findViewById(R.id.item_check)).setChecked(true);   // 정상
        ((CheckBox) row(2).findViewById(R.id.item_check)).setChecked(true);   // 산책
        // The copy needs the confirmation; it adds places and leaves the memos, so four rows
        // remain.
        menu(R.id.ID_ACTION_DO_IT);
        LocListTest.ok();
        List<String> places = new ArrayList<>();
        for (LocationRecord r : new LocationDatabase(screen).searchLocations(null, "desc ASC")) places.add(r.name);
        // Both checked rows are now places, read back sorted by name.
        assertEquals(List.of("산책", "정상"), places);
        assertEquals(4, titles().size());

        // Back leaves check mode and clears the checks
        menu(R.id.ID_ACTION_DELETE);
        ((CheckBox) row(0).findViewById(R.id.item_check)).setChecked(true);
        // Back while in check mode leaves the mode and keeps the screen open.
        screen.onBackPressed();
        assertTrue(!screen.isFinishing());
        menu(R.id.ID_ACTION_DELETE);
        assertTrue(!((CheckBox) row(0).findViewById(R.id.item_check)).isChecked());

        menu(R.id.ID_ACTION_DELETE);
        ((CheckBox) row(1).findViewById(R.id.item_check)).setChecked(true);   // 약속
        ((CheckBox) row(3).findViewById(R.id.item_check)).setChecked(true);   // 갈림길
        menu(R.id.ID_ACTION_DO_IT);
        LocListTest.ok();
        // 약속 and 갈림길 are gone, and the other two keep their order.
        assertEquals(List.of("정상", "산책"), titles());
    }
}
