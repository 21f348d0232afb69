/*
 * Tests a full backup and restore of the app's databases through the Android documents API, with
 * no real folder picker or provider behind it. FolderDocuments and resolver streams registered in
 * the test stand for a folder the user picked, both backed by one cache directory. The backup goes
 * through BackupHelper's confirm dialog, the folder pick and a write that finishes off the main
 * thread, then shows a share chooser. The restore goes through DatabaseRestoreUtil with the same
 * zip and must bring back the track list as it was at backup time. docsRoot is static and must be
 * set before the provider answers any query.
 */
package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.mapviewer.TrackList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.storage.TrackDatabase;

/** Data backup to a folder the user picks, and the restore of that zip. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Must match the authority given to ProviderInfo and used to build the tree and document URIs,
     * so the resolver sends those URIs to FolderDocuments.
     */
    static final String AUTHORITY = "test.documents";
    /**
     * Static because Robolectric creates FolderDocuments itself, so the folder can't be passed in;
     * the test sets it before registering the provider.
     */
    static File docsRoot;

    /** The document tree the user picks: a folder of this machine behind the documents API. */
    public static class FolderDocuments extends DocumentsProvider {
        /**
         * Returning true lets the provider count as started.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Roots and children come back as empty cursors, so only queryDocument describes a
         * document.
         */
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[] {"root_id"}); }
        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
            return new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID});
        }
        /**
         * Answers one row per id: the file's name, the directory type for a folder and the zip
         * type for anything else, and flags claiming create and write support for every document.
         * For example "root" maps to docsRoot and is reported as a directory, so the picked tree
         * looks writable.
         */
        @Override public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor c = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
            File f = file(id);
            c.addRow(new Object[] {id, f.getName(), f.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip",
                    Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE});
            return c;
        }
        /**
         * Any document counts as inside any tree.
         */
        @Override public boolean isChildDocument(String parent, String child) { return true; }
        /**
         * Uses the display name as the new document id, so the zip's URI equals zipDoc, which the
         * test builds from the same name.
         */
        @Override public String createDocument(String parent, String mime, String name) {
            return name;
        }
        /**
         * Always throws; content is read and written only through the streams the test registers
         * with the resolver.
         */
        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            throw new FileNotFoundException("streams are registered with the resolver");
        }
        /**
         * "root" maps to the folder itself and any other id to a child file of that name.
         */
        static File file(String id) {
            return id.equals("root") ? docsRoot : new File(docsRoot, id);
        }
    }

    /**
     * Presses OK on the newest dialog, then runs the main looper so work the click posted is done
     * before the test goes on.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects every track name in query order, so the final check also catches a track that shows
     * up twice.
     */
    private static List<String> trackNames() {
        List<String> names = new ArrayList<>();
        for (TrackList.TrackEntry t : TrackDatabase.queryTracks(null, null, null)) names.add(t.name);
        return names;
    }

    @Test
    public void backupZipIsSharedAndRestoredInPlaceOfTheDatabases() throws Exception {
        // Built first because the documents folder lives in its cache directory.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        docsRoot = new File(host.getCacheDir(), "docs");
        docsRoot.mkdirs();
        // Registers FolderDocuments under AUTHORITY, guarded by MANAGE_DOCUMENTS for both reading
        // and writing.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocuments.class).create(info);

        // Empties the track table so exactly one track name is expected after the restore.
        for (TrackList.TrackEntry t : TrackDatabase.queryTracks(null, null, null)) TrackDatabase.deleteTrack(t.trackId);
        ContentValues cv = new ContentValues();
        cv.put("name", "백업 트랙");
        TrackDatabase.insertTrack(cv);
        // An empty journal beside the databases, so the test can check the backup leaves journals
        // out. The name is appended with no separator, so the file lands inside the folder only if
        // getDatabasesDir ends with one.
        new FileOutputStream(StoragePaths.getDatabasesDir() + "memo.db-journal").close();

        // backup: confirm, pick the folder, then the zip is offered to other apps
        // the zip document's streams (Robolectric reads and writes registered streams, not descriptors)
        String zipName = "Sangilsaem-" + new SimpleDateFormat("yyMMdd", Locale.ENGLISH).format(new Date()) + ".zip";
        // The tree URI a folder picker would hand back for the root document.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
        // Where the backup's zip is expected to appear, since createDocument uses the display name
        // as the id.
        Uri zipDoc = DocumentsContract.buildDocumentUriUsingTree(tree, zipName);
        File zipFile = new File(docsRoot, zipName);
        // Writes to the zip document go into zipFile. The supplier can't throw checked exceptions,
        // so IOException is wrapped.
        shadowOf(host.getContentResolver()).registerOutputStreamSupplier(zipDoc, () -> {
            try { return new FileOutputStream(zipFile); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        // Reads of the same URI come back from zipFile, for the entry check and the restore.
        shadowOf(host.getContentResolver()).registerInputStreamSupplier(zipDoc, () -> {
            try { return new FileInputStream(zipFile); } catch (IOException e) { throw new UncheckedIOException(e); }
        });

        BackupHelper.showBackupConfirm(host, 7);
        clickPositive();
        // The confirm click asks for a folder tree, answered on the next line with the tree URI
        // and RESULT_OK.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        BackupHelper.handleFolderPicked(host, Activity.RESULT_OK, new Intent().setData(tree));
        Intent chooser = null;
        // Polls up to 200 times at 50 ms (about 10 s), running the main looper each time. Any
        // started activity that is not a chooser is taken and dropped. If no chooser comes,
        // chooser stays null and the next line fails.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(host).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser = next;
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri zipUri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(zipDoc, zipUri);
        // The picked tree is remembered as its string form under "pub_uri".
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(host).getString("pub_uri", null));
        List<String> entries = new ArrayList<>();
        // Reads the entry names back through the registered input stream.
        try (ZipInputStream zip = new ZipInputStream(host.getContentResolver().openInputStream(zipUri))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        assertTrue(entries.toString(), entries.contains("GPSLOG.db"));
        assertFalse("journals are left out", entries.contains("memo.db-journal"));

        // a track made after the backup is gone once the backup is restored
        cv = new ContentValues();
        // A second track, added after the backup, that the restore must remove.
        cv.put("name", "나중 트랙");
        TrackDatabase.insertTrack(cv);
        DatabaseRestoreUtil.showRestoreConfirm(host, 8);
        clickPositive();
        // The restore dialog asks for a zip file. The test skips the picker and hands the zip URI
        // straight to restoreDatabases.
        Intent get = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("application/zip", get.getType());
        DatabaseRestoreUtil.restoreDatabases(host, zipUri);
        // The loop waits until "_tmp_" is gone and "databases.bak" exists, which the test takes as
        // the restore having moved its folders, for up to about 10 s.
        File bak = new File(StoragePaths.basePath, "databases.bak");
        File tmp = new File(StoragePaths.basePath, "_tmp_");
        for (int i = 0; i < 200 && (tmp.exists() || !bak.exists()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // A further pause so background work still running after the folders change can finish
        // before the checks.
        Thread.sleep(200);
        // The database that was replaced is kept in databases.bak.
        assertTrue(new File(bak, "GPSLOG.db").exists());
        assertEquals(List.of("백업 트랙"), trackNames());
    }
}
