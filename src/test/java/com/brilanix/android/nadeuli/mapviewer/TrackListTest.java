/*
 * Drives the TrackList activity over two fixture tracks: one with no group, shown under
 * TrackDatabase.DEFAULT_GROUP, and one in "산행" with a waypoint. Each test starts from emptied
 * stores. It picks a row, or opens a row's context menu through trackMenu and answers the dialogs
 * that follow. After each action it checks both the database and the rebuilt list. findEditText
 * digs the text field out of a dialog's view tree.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.actions.Statistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

import app.storage.MemoDb;
import app.storage.PhotoDatabase;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;

/** The track list: groups, a pick, and the per-track menu (통계, 이름 변경, 트랙 이동, 삭제). */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
    /**
     * Ids returned by TrackDatabase.insertTrack in tracks(), used to check results and menu
     * targets.
     */
    private int walkId, hikeId;

    @Before
    public void tracks() {
        // Closes the static database handles and deletes their files, so each test sees only the
        // two tracks added here.
        TrackFixtures.reset();
        walkId = TrackFixtures.addTrack("산책", null, TrackFixtures.walk(5, 1700000000L));
        hikeId = TrackFixtures.addTrack("북한산", "산행", TrackFixtures.walk(8, 1700100000L));
        // refreshTrack in addWaypoint updates the hike's row, which the list later reads as
        // waypointCount 1.
        TrackFixtures.addWaypoint(hikeId, "정상", 127.0, 37.5005, 1700100040000L);
    }

    @Test
    public void pickReturnsTrackIdFromItsGroup() {
        TrackList list = Robolectric.buildActivity(TrackList.class).setup().get();
        ExpandableListView view = list.findViewById(R.id.track_list);
        // Groups come out as the default group first, then "산행".
        assertEquals(2, view.getExpandableListAdapter().getGroupCount());
        assertEquals(TrackDatabase.DEFAULT_GROUP, view.getExpandableListAdapter().getGroup(0));
        assertEquals("산행", view.getExpandableListAdapter().getGroup(1));
        TrackList.TrackEntry hike = (TrackList.TrackEntry) view.getExpandableListAdapter().getChild(1, 0);
        assertEquals(8, hike.pointCount);
        assertEquals(1, hike.waypointCount);

        // Converts the (group 1, child 0) pair to a row index of the expandable list. The click
        // passes hikeId as the row id.
        int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        view.performItemClick(view.getChildAt(flat), flat, hikeId);
        // A pick ends the activity with RESULT_OK and the track id under "trackid".
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(hikeId, shadowOf(list).getResultIntent().getIntExtra("trackid", -1));
    }

    @Test
    public void statisticsRenameAndMove() {
        TrackList list = Robolectric.buildActivity(TrackList.class).setup().get();
        // Row (0, 0) is the ungrouped walk track; its 통계 item starts Statistics with that track
        // id.
        trackMenu(list, 0, 0, "통계");
        Intent stats = shadowOf(list).getNextStartedActivity();
        assertEquals(Statistics.class.getName(), stats.getComponent().getClassName());
        assertEquals(walkId, stats.getIntExtra("trackid", -1));

        trackMenu(list, 0, 0, "이름 변경");
        // The rename dialog is prefilled with the current name. The new name reaches the database
        // after the positive button and an idle of the main looper.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findEditText(rename.getWindow().getDecorView());
        assertEquals("산책", name.getText().toString());
        name.setText("저녁 산책");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("저녁 산책", TrackDatabase.getTrackName(walkId, null));

        // into the group 산행, then into a new group
        trackMenu(list, 0, 0, "트랙 이동");
        // Item 1 of the group choice is "산행", as the next assert confirms.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("산행", TrackDatabase.queryTracks("_id=" + walkId, null, null)[0].group);
        ExpandableListView view = list.findViewById(R.id.track_list);
        // With the walk moved, the default group has no tracks and is no longer listed, so one
        // group now holds both tracks.
        assertEquals(1, view.getExpandableListAdapter().getGroupCount());
        assertEquals(2, view.getExpandableListAdapter().getChildrenCount(0));

        trackMenu(list, 0, 0, "트랙 이동");
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        // The last item of the group choice opens a second dialog that asks for a new group name.
        shadowOf(groups).clickOnItem(groups.getListView().getCount() - 1);
        AlertDialog newGroup = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(newGroup.getWindow().getDecorView()).setText("여행");
        newGroup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TrackDatabase.getGroupNames(false).contains("여행"));
        // The moved track now sits in "여행" beside "산행".
        assertEquals(2, view.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void deleteLeavesNoFileMemoOrPhoto() {
        ContentValues photo = new ContentValues();
        photo.put("name", "IMG_1.jpg");
        photo.put("ctime", 1700100050000L);
        photo.put("lat", 37.5004);
        photo.put("lon", 127.0);
        // A photo record tied to the hike, so the delete can be checked against PhotoDatabase as
        // well.
        PhotoDatabase.insertPhoto(hikeId, photo);
        assertTrue(new File(TrackFileStore.trackFilePath(hikeId)).exists());

        TrackList list = Robolectric.buildActivity(TrackList.class).setup().get();
        // Row (1, 0) is the hike; the delete waits on a confirmation dialog whose positive button
        // does the work.
        trackMenu(list, 1, 0, "삭제");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Deleting removes the tracks row, the track data file, the memos and the photo records.
        assertNull(TrackDatabase.getTrackName(hikeId, null));
        assertFalse(new File(TrackFileStore.trackFilePath(hikeId)).exists());
        assertNull(MemoDb.getMemos(hikeId));
        assertNull(PhotoDatabase.getPhotosByTrack(hikeId));
        // the other track stays
        assertEquals("산책", TrackDatabase.getTrackName(walkId, null));
        // Only the walk's default group remains once "산행" is empty.
        assertEquals(1, ((ExpandableListView) list.findViewById(R.id.track_list)).getExpandableListAdapter().getGroupCount());
    }

    /** Long press on a track row, then the context menu item with that title. */
    static void trackMenu(TrackList list, int group, int child, String title) {
        ExpandableListView view = list.findViewById(R.id.track_list);
        int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt counts only the rows laid out on screen, so the flat index is shifted by the
        // first visible position.
        View row = view.getChildAt(flat - view.getFirstVisiblePosition());
        assertTrue(view.showContextMenuForChild(row));
        ShadowLooper.idleMainLooper();
        // The context menu is read as the latest dialog, an AlertDialog list, and its item titles
        // are collected to find the wanted one.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            titles.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        // The title list is the failure message, showing which items the menu did offer.
        assertTrue(titles.toString(), titles.contains(title));
        shadowOf(menu).clickOnItem(titles.indexOf(title));
        ShadowLooper.idleMainLooper();
    }

    static EditText findEditText(View v) {
        // Depth-first search through the view tree; returns the first EditText found, or null if
        // there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
