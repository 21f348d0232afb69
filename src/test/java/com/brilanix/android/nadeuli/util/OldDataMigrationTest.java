/*
 * Tests the copy of the old Nadeuli folder on external storage into the new base folder. The test
 * builds an old folder with maps, an elevation tile, a user map file and an old GPSLOG.db holding
 * one track, while the new database holds a track made since. After migrate's dialog is confirmed
 * and its progress dialog closes, the test checks which files were copied, that both tracks exist,
 * and that the "OldData_Copy" preference reads 2.
 */
package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.mapviewer.TrackList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import app.storage.TrackDatabase;

/** The old /sdcard/Nadeuli folder copied to the new place on request, keeping the tracks made since. */
@RunWith(RobolectricTestRunner.class)
public class OldDataMigrationTest {

    @Test
    public void copiesOldFolderAndKeepsNewTracks() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The old folder's place, directly under external storage.
        File old = new File(Environment.getExternalStorageDirectory(), "Nadeuli");
        new File(old, "maps/tiles").mkdirs();
        new File(old, "vmaps/dem").mkdirs();
        new File(old, "files").mkdirs();
        Files.write(new File(old, "maps/hiking.mbtiles").toPath(), "db".getBytes());
        Files.write(new File(old, "maps/tiles/1.png").toPath(), "tile".getBytes());
        // An 18-byte all-zero tile; only its copy is checked.
        Files.write(new File(old, "vmaps/dem/N36E127.hgt").toPath(), new byte[18]);
        Files.write(new File(old, "files/usermap.txt").toPath(), "line".getBytes());

        // the old database holds one track; the new one holds a track made since
        for (TrackList.TrackEntry t : TrackDatabase.queryTracks(null, null, null)) TrackList.deleteTrackData(t.trackId);
        ContentValues cv = new ContentValues();
        cv.put("name", "옛 트랙");
        TrackDatabase.insertTrack(cv);
        // Closed before the database file is moved into the old folder; the next insert then
        // writes to a database in the new folder, which the test expects to hold only the new
        // track.
        TrackDatabase.closeDatabase();
        new File(old, "databases").mkdirs();
        Files.move(new File(StoragePaths.getDatabasesDir(), "GPSLOG.db").toPath(), new File(old, "databases/GPSLOG.db").toPath());
        cv = new ContentValues();
        cv.put("name", "새 트랙");
        TrackDatabase.insertTrack(cv);

        // Returns true here, where an old folder exists, and shows the confirm dialog.
        assertTrue(OldDataMigration.migrate(host));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits up to about 10 s for the progress dialog to close.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        String base = StoragePaths.basePath;
        assertTrue(new File(base, "maps/hiking.mbtiles").exists());
        // Folders inside maps are left out, so the tile folder does not appear.
        assertFalse("folders inside maps are not copied", new File(base, "maps/tiles").exists());
        assertTrue(new File(base, "vmaps/dem/N36E127.hgt").exists());
        // A .txt from the old files folder ends up in maps.
        assertEquals("line", new String(Files.readAllBytes(new File(base, "maps/usermap.txt").toPath())));
        Set<String> names = new HashSet<>();
        for (TrackList.TrackEntry t : TrackDatabase.queryTracks(null, null, null)) names.add(t.name);
        // The old track is merged in and the track made since is kept.
        assertEquals(Set.of("옛 트랙", "새 트랙"), names);
        // The stored value after the copy is 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(host).getInt("OldData_Copy", 0));
    }
}
