/*
 * Tests the backup of tracks to Google Drive and their restore, against a local DriveServer and a
 * sign-in activity run under Robolectric. runSync drives one sync from its confirm dialog to the
 * end message of its progress dialog, and can answer or cancel a sign-in along the way. The test
 * first shows that syncs cancelled during sign-in don't block later ones. It then checks that only
 * changed tracks are uploaded, that a deleted track leaves a "del" marker, and that a track lost
 * on the phone comes back with its id and points. GoogleDriveSync.apiBase is static and is pointed
 * at the server before any sync.
 */
package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.brilanix.android.nadeuli.mapviewer.TrackList;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.storage.TrackDatabase;
import app.storage.TrackFileStore;
import stubs.DriveServer;

/** Track backup to Drive (the Drive stand-in) after the sign-in stand-in, and the restore from it. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSyncTest {
    /**
     * Started by the test; stopped after it even when an assertion fails.
     */
    private DriveServer drive;

    @After
    public void stopServer() {
        if (drive != null) drive.stop();
    }

    /**
     * Adds a track row and its point file. Each point takes 32 bytes: time, two coordinate ints,
     * four floats and a trailing 0 int. So 3 points make 96 bytes, with times 10 s apart and each
     * coordinate moving by 1000 per point.
     */
    private static int makeTrack(String name, int points) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        int id = TrackDatabase.insertTrack(cv);
        ByteBuffer b = ByteBuffer.allocate(points * 32);
        for (int i = 0; i < points; i++)
            b.putInt(1700000000 + i * 10).putInt(1269780000 + i * 1000).putInt(375665000 + i * 1000)
                    .putFloat(1.5f).putFloat(5).putFloat(120 + i).putFloat(i * 10).putInt(0);
        TrackFileStore.writeTrack(id, b, false);
        return id;
    }

    /**
     * The same as the overload below, without a cancelled sign-in.
     */
    private static void runSync(Activity host, boolean backup, boolean signIn) throws Exception {
        runSync(host, backup, signIn, null);
    }

    /**
     * Confirms the dialog and waits until the sync's progress dialog says it is done. With cancelSignedInAs,
     * the sync is cancelled while its sign-in is asked, which is then answered with that account.
     */
    private static void runSync(Activity host, boolean backup, boolean signIn, GoogleSignInAccount cancelSignedInAs) throws Exception {
        // The progress message that marks the end: done in a normal run, cancelled when the
        // sign-in is cancelled.
        String end = cancelSignedInAs == null ? "완료" : "취소 되었습니다";
        if (backup) TrackBackup.showBackupDialog(host, 9);
        else TrackBackup.showRestoreDialog(host, 9);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The progress dialog shown after the confirm click.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancels before the sign-in result comes back, so the result that follows arrives for a
        // cancelled sync.
        if (cancelSignedInAs != null) progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // With signIn false, no sign-in request is checked or answered.
        if (signIn) {
            ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
            assertNotNull("sign-in asked", request);
            if (cancelSignedInAs != null) {
                // Hands the account straight back as the result extra, without running the sign-in
                // activity.
                GoogleDriveSync.onActivityResult(host, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", cancelSignedInAs));
            } else {
                // Runs the sign-in activity on the request intent and passes its result code and
                // data on, as the real result would be.
                Activity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).setup().get();
                GoogleDriveSync.onActivityResult(host, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
            }
        }
        // Polls up to 300 times at 50 ms (about 15 s) until the progress dialog shows the expected
        // end message.
        for (int i = 0; i < 300 && !end.equals(String.valueOf(shadowOf(progress).getMessage())); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(end, String.valueOf(shadowOf(progress).getMessage()));
        // Advances the main looper 2 s so delayed posts from this sync run before the next one
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void backupUploadsChangedTracksAndRestoreBringsThemBack() throws Exception {
        drive = new DriveServer();
        // Every Drive request in this test goes to the local server.
        GoogleDriveSync.apiBase = drive.baseUrl();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Removes every track with its data, so only this test's two tracks exist.
        for (TrackList.TrackEntry t : TrackDatabase.queryTracks(null, null, null)) TrackList.deleteTrackData(t.trackId);
        TrackBackup.initBackupDir(host);
        // Empties the backup folder so each local .bgpx file checked below comes from this test.
        for (File f : TrackBackup.backupDir.listFiles()) f.delete();
        int north = makeTrack("북한산", 3);
        int south = makeTrack("관악산", 2);
        // a track row without a group is backed up too
        ContentValues noGroup = new ContentValues();
        noGroup.putNull("grp");
        TrackDatabase.updateTrack(south, noGroup);

        // syncs cancelled while sign-in is asked (the first sign-in lapses at once) don't block the next ones
        long now = System.currentTimeMillis() / 1000;
        runSync(host, true, true, new GoogleSignInAccount("user@localhost", now));
        runSync(host, false, true, new GoogleSignInAccount("user@localhost", now + 3600));
        // A backup run that answers no sign-in; it must still end as done.
        runSync(host, true, false);
        // One .bgpx upload per track, each byte for byte equal to the local file of the same name.
        List<DriveServer.DriveFile> up = drive.filesNamed("bgpx");
        assertEquals(2, up.size());
        for (DriveServer.DriveFile f : up)
            assertArrayEquals(f.name, Files.readAllBytes(new File(TrackBackup.backupDir, f.name).toPath()), f.content);
        // Three files on Drive: the two tracks and a folder.
        assertEquals("the two tracks and the Sangilsaem folder", 3, drive.files.size());

        // one track deleted: the unchanged one is not sent again, the deleted one leaves the listing
        DriveServer.DriveFile kept = null;
        // Picks the upload of the north track, whose name ends in _<id>.bgpx.
        for (DriveServer.DriveFile f : up) if (f.name.endsWith("_" + north + ".bgpx")) kept = f;
        byte[] keptContent = kept.content;
        TrackList.deleteTrackData(south);
        runSync(host, true, false);
        assertEquals(List.of(kept), drive.filesNamed("bgpx"));
        // The same byte array object shows the unchanged file was not uploaded again.
        assertSame(keptContent, kept.content);
        // The deleted track leaves one "del" marker file.
        assertEquals(1, drive.filesNamed("del").size());

        // restore: the track lost on the phone comes back from Drive with its points
        ByteBuffer points = TrackFileStore.readTrack(north);
        TrackList.deleteTrackData(north);
        runSync(host, false, false);
        List<TrackList.TrackEntry> back = List.of(TrackDatabase.queryTracks(null, null, null));
        assertEquals(1, back.size());
        assertEquals("북한산", back.get(0).name);
        // The track comes back under its old id, not a new one.
        assertEquals(north, back.get(0).trackId);
        ByteBuffer restored = TrackFileStore.readTrack(north);
        assertEquals(points.capacity(), restored.capacity());
        // Offset 40 is the third int of the second point, its second coordinate, 375665000 + 1000.
        assertEquals(points.getInt(32 + 8), restored.getInt(32 + 8));
    }
}
