/*
 * Backs up and restores track files against a folder in the user's Google Drive through the Drive
 * REST API, using plain HttpURLConnection requests. Google Sign-In supplies an account whose OAuth
 * token becomes the shared authHeader. Work asked for before sign-in completes is parked in the
 * static uploadDir, downloadDir and pendingBackupDir fields, and runPendingTasks starts it once a
 * token exists. An upload compares local files with remote MD5 checksums, sends new or changed
 * files through two-step resumable uploads, then, if none failed, renames remote files that have
 * no local counterpart. A download fetches remote files missing locally and hands the folder to
 * TrackBackup. Worker threads take items through shared counters guarded by lock, report progress
 * in one loadingDialog and stop early once cancelled is set from the dialog.
 */
package com.brilanix.android.nadeuli.util;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.MainApp;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import auth.TokenFetcher;
import app.tiles.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and methods, so sign-in, the token and any sync in progress are shared
 * by every caller in the process.
 */
public abstract class GoogleDriveSync {
    /** Base address of the Drive REST API. */
    public static String apiBase = "https://www.googleapis.com";
    /**
     * Guards the queued directories, the next-item cursors and the success counters, and is held
     * by the start methods and runPendingTasks while they decide whether a sync starts now or
     * waits.
     */
    private static final Object lock = new Object();
    /**
     * Set by the sign-in thread to "Bearer " plus the token, or to null when no token came back;
     * openConnection copies it into every request's authorization header.
     */
    private static String authHeader;
    private static File downloadDir;
    private static File uploadDir;
    /**
     * Non-null only after a token was obtained; the start methods use it to choose between syncing
     * at once and waiting for sign-in.
     */
    private static GoogleSignInAccount account;
    private static ConnectivityManager connectivityManager;
    /**
     * The single progress dialog shared by the current upload or download. Each run ends by
     * dismissing it and setting it to null, and a sync thread that finds it null does nothing.
     */
    private static ProgressDialogHelper loadingDialog;
    /**
     * Written by the dialog's cancel listeners on the UI thread and polled by worker threads
     * between steps, hence volatile. It is reset to false when a dialog is created and when a run
     * ends.
     */
    private static volatile boolean cancelled;
    private static File pendingBackupDir;
    private static SharedPreferences prefs;
    /**
     * batchIndex and downloadDone are next-item cursors that worker threads claim indexes from.
     * uploadRemaining and downloadTotal start at the item count and drop by one per successful
     * transfer, so what is left is the failure count passed to onSyncFinished.
     */
    private static int downloadDone, downloadTotal, batchIndex, uploadRemaining;

    public static void onActivityResult(final Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            onSignInFailed(activity);
            return;
        }
        // Reads the signed-in account from an extra of the returned intent; a missing extra is
        // handled like a cancelled sign-in.
        GoogleSignInAccount signedIn = data.getParcelableExtra("googleSignInAccount");
        if (signedIn == null) {
            onSignInFailed(activity);
            return;
        }
        // The token fetch runs on a new thread, and on success any queued work is started from
        // that thread through runPendingTasks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a failure anywhere below leaves account null and reaches
                // onSignInFailed.
                account = null;
                try {
                    Account user = signedIn.getAccount();
                    if (user != null) {
                        String scope = "oauth2: https://www.googleapis.com/auth/drive.file";
                        // A missing token leaves the header null, which the check below rejects.
                        String token = TokenFetcher.getToken(activity, user, scope);
                        authHeader = token != null ? "Bearer " + token : null;
                        // Setting account and checking for pending work under one lock means a
                        // start method running at the same time either sees account set and starts
                        // its own sync, or has already queued its directory for runPendingTasks to
                        // find.
                        synchronized (lock) {
                            if (authHeader != null) {
                                account = signedIn;
                                runPendingTasks();
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
                if (account == null) {
                    // With a null activity no toast is shown; only an open dialog reports the
                    // failure, and both queued sync directories are dropped.
                    onSignInFailed(null);
                }
            }
        }).start();
    }

    /**
     * Caches the connectivity service and preferences that the sync code relies on, then launches
     * the sign-in screen unless an unexpired account already exists. onActivityResult reads the
     * screen's result.
     */
    public static void requestSignIn(Activity activity, int requestCode) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        }
        if (account != null) {
            if (!account.isExpired()) {
                return;
            }
            // An expired account is dropped, so the start methods wait for a fresh sign-in instead
            // of syncing with the old token.
            account = null;
        }
        // Asks for the drive.file scope, the same scope the token is later fetched for in
        // onActivityResult.
        GoogleSignInOptions signInOptions = (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
        activity.startActivityForResult(signInClient.getSignInIntent(), requestCode);
    }

    /**
     * Reports the failure in the open dialog if there is one, otherwise by toast. It drops both
     * queued sync directories so a later start call can queue again, while pendingBackupDir stays
     * queued for the next successful sign-in.
     */
    static void onSignInFailed(Activity activity) {
        if (loadingDialog != null) {
            loadingDialog.appendMessage("인증 실패");
            loadingDialog.dismissDelayed(1000, null);
            loadingDialog = null;
            cancelled = false;
        } else if (activity != null) {
            Toast.makeText(activity, "인증 실패", Toast.LENGTH_LONG).show();
        }
        Log.e("Nadeuli.GoogleDrive", "Unable to sign in");
        uploadDir = null;
        downloadDir = null;
    }

    /**
     * Queues dir for backup and starts the upload at once if signed in; otherwise runPendingTasks
     * picks it up after sign-in.
     */
    public static void setPendingBackupDir(File dir) {
        synchronized (lock) {
            pendingBackupDir = dir;
            if (account != null) uploadPendingFiles();
        }
    }

    /**
     * Uploads every file in the queued backup directory that still carries the 10000
     * modification-time marker, each as a new Drive file. On success uploadFile replaces the
     * marker with the current time, so the same file is not picked again.
     */
    static void uploadPendingFiles() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The folder is resolved before the directory is taken, so an exception here
                    // leaves pendingBackupDir queued for a later attempt.
                    String folderId = getSangilsaemFolderId();
                    File srcDir;
                    synchronized (lock) {
                        srcDir = pendingBackupDir;
                        // Taking and clearing under lock means a concurrent markForBackup either
                        // runs first, so its file is seen here, or queues the directory again
                        // afterwards.
                        pendingBackupDir = null;
                    }
                    if (srcDir == null) return;
                    File[] files = srcDir.listFiles();
                    if (files != null) {
                        for (File srcFile : files) {
                            if (srcFile.lastModified() == 10000L) {
                                uploadFile(folderId, null, srcFile);
                            }
                        }
                    }
                    // The backup_tracks flag set by markForBackup is cleared once the loop has
                    // run.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("backup_tracks", false);
                    editor.apply();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        })).start();
    }

    /**
     * Marks one file for backup and queues its parent directory; the backup_tracks preference
     * records that marked files exist.
     */
    public static void markForBackup(File file) {
        synchronized (lock) {
            // a modification time of 10000 marks the file as waiting for backup
            file.setLastModified(10000L);
            // Preferences may not be loaded yet if no sign-in was requested, so they are read
            // through the application object.
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.application);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("backup_tracks", true);
            editor.apply();
            pendingBackupDir = file.getParentFile();
            if (account != null) {
                uploadPendingFiles();
            }
        }
    }

    /**
     * Called right after account is set. It starts every kind of queued work, so a backup, an
     * upload and a download queued before sign-in all run, each on its own thread.
     */
    private static void runPendingTasks() {
        synchronized (lock) {
            if (pendingBackupDir != null) {
                uploadPendingFiles();
            }
            if (uploadDir != null) {
                startUploadSync();
            }
            if (downloadDir != null) {
                startDownloadSync();
            }
        }
    }

    /**
     * Shows the progress dialog and begins sign-in for an upload of dir. A second call while an
     * upload is queued returns without doing anything.
     */
    public static void startUploadSignIn(File dir, Activity activity, int requestCode) {
        synchronized (lock) {
            if (uploadDir != null) {
                return;
            }
            // Creating the dialog also resets cancelled for this run.
            loadingDialog = createLoadingDialog(activity);
            loadingDialog.appendMessage("인증 중");
            // With a valid account this returns without showing anything and the sync starts just
            // below; otherwise runPendingTasks picks up uploadDir after sign-in.
            requestSignIn(activity, requestCode);
            uploadDir = dir;
            if (account != null) {
                startUploadSync();
            }
        }
    }

    /**
     * Runs the whole upload on a new thread; if the dialog is already null, there is no run to
     * report to and nothing happens.
     */
    static void startUploadSync() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) return;
                try {
                    syncUpload();
                    onSyncFinished(uploadRemaining);
                } catch (Exception e) {
                    // Any exception, including one from a Drive query, ends the run with the
                    // failure message instead of a count.
                    onSyncFailed();
                }
            }
        })).start();
    }

    /**
     * Makes the remote folder follow dir. Files whose remote copy has the same MD5 are skipped,
     * changed files overwrite their remote copy and new files are created; remote files with no
     * local name are renamed only if no upload failed.
     */
    static void syncUpload() throws Exception {
        File dir;
        synchronized (lock) {
            // Taken and cleared under lock before anything can end the run, so a cancelled or
            // failed run still allows a new upload to be queued.
            dir = uploadDir;
            uploadDir = null;
        }
        if (cancelled) return;
        loadingDialog.appendMessage("BGPX 파일 생성중");
        // syncTrackFiles runs before dir is listed, so the listing below includes anything it
        // writes there.
        TrackBackup.syncTrackFiles(dir);
        if (cancelled) return;
        HashMap<String, LocalFile> localFiles = new HashMap<>();
        ArrayList<RemoteFile> deleteList = new ArrayList<>();
        // Listed under the same lock that markForBackup holds while it marks a file.
        synchronized (lock) {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    // Keyed by file name, which is what remote entries are matched on; a null
                    // remoteId means upload as a new file.
                    localFiles.put(file.getName(), new LocalFile(null, file));
                }
            }
        }
        loadingDialog.appendMessage("Sangilsaem 폴더 검사");
        String folderId = getSangilsaemFolderId();
        if (cancelled) return;
        loadingDialog.appendMessage("파일 목록 조회");
        ArrayList<RemoteFile> remoteFiles = new ArrayList<>(512);
        String nextPageToken = null;
        do {
            // listRemoteFiles clears remoteFiles and fills it with one page, so each page is
            // matched here before the next request.
            nextPageToken = listRemoteFiles(folderId, remoteFiles, nextPageToken);
            for (RemoteFile remoteFile : remoteFiles) {
                LocalFile localFile = localFiles.get(remoteFile.name);
                if (localFile != null) {
                    // md5Hex returns an empty string on a read error, which does not match a
                    // non-empty remote checksum, so such a file is handled as changed.
                    String hash = md5Hex(localFile.file);
                    if (hash.equalsIgnoreCase(remoteFile.md5)) {
                        // Same content, so the file is not uploaded. A later remote entry with the
                        // same name then finds no local file and goes to deleteList.
                        localFiles.remove(remoteFile.name);
                    } else {
                        // Different content: uploadFile will overwrite this remote file instead of
                        // creating another one.
                        localFile.remoteId = remoteFile.id;
                    }
                } else {
                    deleteList.add(remoteFile);
                }
            }
            if (cancelled) return;
        } while (nextPageToken != null);
        int count = localFiles.size();
        if (count > 0) {
            batchIndex = 0;
            uploadRemaining = count;
            LocalFile[] files = new LocalFile[count];
            localFiles.values().toArray(files);
            ArrayList<LocalFile> fileArray = new ArrayList<>(Arrays.asList(files));
            // Sorting by name fixes the order in which the workers take files through batchIndex.
            fileArray.sort(new Comparator<LocalFile>() {
                @Override
                public int compare(LocalFile lhs, LocalFile rhs) {
                    return lhs.file.getName().compareTo(rhs.file.getName());
                }
            });
            fileArray.toArray(files);
            // One worker per four files, at most eight, counting this thread: 3 to 7 files give 0
            // or 1 and run inline, 20 files give 5 (four new threads plus this one), and 100 files
            // give 25, capped at 8.
            int threads = count / 4;
            if (threads > 8) threads = 8;
            if (threads > 1) {
                ArrayList<Thread> syncThreads = new ArrayList<>(threads - 1);
                while (--threads > 0) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                uploadBatch(folderId, files);
                            } catch (Exception e1) {
                                ErrorLogger.logException(e1);
                            }
                        }
                    });
                    t.start();
                    syncThreads.add(t);
                }
                // This thread works as well and then joins the helpers, so the phase ends only
                // once every worker has returned.
                uploadBatch(folderId, files);
                for (Thread t : syncThreads) {
                    try {
                        t.join();
                    } catch (Exception e1) {
                    }
                }
            } else {
                uploadBatch(folderId, files);
            }
        }
        // The rename phase runs only when no upload is left outstanding; otherwise the run ends
        // and reports the count.
        if (uploadRemaining != 0) return;
        count = deleteList.size();
        if (count == 0) return;
        // batchIndex is reset and reused as the cursor for the rename phase, with the same thread
        // split as the upload phase.
        batchIndex = 0;
        int threads = count / 4;
        if (threads > 8) threads = 8;
        if (threads > 1) {
            ArrayList<Thread> syncThreads = new ArrayList<>(threads - 1);
            while (--threads > 0) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            deleteRemoteFiles(deleteList);
                        } catch (Exception e2) {
                            ErrorLogger.logException(e2);
                        }
                    }
                });
                t.start();
                syncThreads.add(t);
            }
            deleteRemoteFiles(deleteList);
            for (Thread t : syncThreads) {
                try {
                    t.join();
                } catch (Exception e1) {
                }
            }
        } else {
            deleteRemoteFiles(deleteList);
        }
    }

    /**
     * Each call is one worker that claims the next index under lock until the array is used up, so
     * no two workers take the same file. A worker stops early when an upload throws while there is
     * no network, or when cancelled is seen after an exception.
     */
    static void uploadBatch(String folderId, LocalFile[] files) {
        int count = files.length;
        boolean hasNet = true;
        while (hasNet) {
            int index;
            synchronized (lock) {
                index = batchIndex;
                ++batchIndex;
            }
            if (index >= count) return;
            File file = files[index].file;
            // Called from worker threads; the text shows the file name and its 1-based position,
            // e.g. [3/20].
            loadingDialog.appendMessage("백업 동기화\n" + file.getName() + "\n[" + (index + 1) + "/" + count + "]");
            // only exceptions are retried, and only while a network connection is available
            int tries = 0;
            while (true) {
                try {
                    // At most two attempts: after a second exception tries becomes 3, the
                    // condition short-circuits and the file stays counted in uploadRemaining. A
                    // false result (a non-200 reply) is not retried.
                    if (++tries < 3 && uploadFile(folderId, files[index].remoteId, file)) {
                        synchronized (lock) {
                            --uploadRemaining;
                        }
                    }
                    break;
                } catch (Exception e) {
                    NetworkInfo network = connectivityManager.getActiveNetworkInfo();
                    hasNet = network != null && network.isConnectedOrConnecting();
                    if (!hasNet) break;
                    if (tries == 1) ErrorLogger.logException(e);
                    if (cancelled) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Uploads in two requests. The first POST sends the name and parent folder for a new file, or
     * an empty body with a PATCH override for an existing fileID, and reads the session id from
     * the X-GUploader-UploadID header. The second request PUTs the bytes to the same URL plus
     * upload_id. Any non-200 reply returns false, while I/O and JSON errors go to the caller's
     * retry loop.
     */
    static boolean uploadFile(String folderID, String fileID, File file) throws IOException, JSONException {
        String baseUrl;
        ArrayList<QueryParam> queryParams = new ArrayList<>(3);
        queryParams.add(new QueryParam("fields=", "id"));
        queryParams.add(new QueryParam("uploadType=", "resumable"));

        if (fileID == null) {
            baseUrl = apiBase + "/upload/drive/v3/files?";
        } else {
            baseUrl = apiBase + "/upload/drive/v3/files/" + fileID + "?";
        }

        HttpURLConnection conn = openConnection(baseUrl, queryParams);
        try {
            conn.setRequestProperty("x-upload-content-type", "application/octet-stream");
            conn.setRequestProperty("x-upload-content-length", Long.toString(file.length()));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            if (fileID == null) {
                JSONObject body = new JSONObject();
                body.put("name", file.getName());
                JSONArray parents = new JSONArray();
                parents.put(folderID);
                body.put("parents", parents);
                String bodyJson = body.toString();
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Content-Length", Long.toString(bodyJson.getBytes().length));
                conn.setFixedLengthStreamingMode(bodyJson.getBytes().length);
                OutputStream stream = conn.getOutputStream();
                stream.write(bodyJson.getBytes());
                stream.flush();
                stream.close();
            } else {
                conn.setRequestProperty("Content-Length", Long.toString(0L));
                conn.setRequestProperty("x-http-method-override", "PATCH");
                conn.setFixedLengthStreamingMode(0);
                conn.connect();
            }

            int code = conn.getResponseCode();
            if (code != 200) {
                return false;
            }
            String id = conn.getHeaderField("X-GUploader-UploadID");
            // Added after the first request, so the second openConnection call builds the same
            // query plus upload_id; a missing header gives a null value, which openConnection
            // leaves out.
            queryParams.add(new QueryParam("upload_id=", id));
        } finally {
            conn.disconnect();
        }

        conn = openConnection(baseUrl, queryParams);
        try {
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");

            long len = file.length();
            // Describes the uncompressed bytes even when the body is gzipped below; a 2500-byte
            // file sends bytes 0-2499/2500.
            conn.setRequestProperty("content-range", "bytes 0-" + (len - 1L) + "/" + len);
            OutputStream stream;
            if (len > 1000L) {
                // 1000보다 큰 경우에만 압축한다.
                conn.setRequestProperty("Content-Encoding", "gzip");
                // No fixed length is set here, because the compressed size is not known before it
                // is written.
                stream = new GZIPOutputStream(conn.getOutputStream());
            } else {
                conn.setRequestProperty("Content-Length", Long.toString(len));
                // The int cast cannot overflow, since this branch only handles files of at most
                // 1000 bytes.
                conn.setFixedLengthStreamingMode((int) len);
                stream = conn.getOutputStream();
            }

            FileInputStream reader = new FileInputStream(file);
            byte[] buf = new byte[4096];
            int n;
            while ((n = reader.read(buf)) > 0) {
                stream.write(buf, 0, n);
            }
            reader.close();
            stream.close();

            int code = conn.getResponseCode();
            if (code != 200) {
                return false;
            }
            // Removes the backup marker set by markForBackup, so uploadPendingFiles will not send
            // this file again.
            if (file.lastModified() == 10000L) {
                file.setLastModified(System.currentTimeMillis());
            }
            return true;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A worker for the rename phase, sharing batchIndex with the other workers as uploadBatch
     * does. Each remote file is renamed rather than deleted, with every "bgpx" in its name
     * replaced by "del", so t1.bgpx becomes t1.del. A failed rename is skipped without retry,
     * unless the network is gone, which ends this worker.
     */
    static void deleteRemoteFiles(ArrayList<RemoteFile> remoteFiles) {
        int count = remoteFiles.size();
        // Empty, so the rename URL carries no query parameters.
        ArrayList<QueryParam> queryParams = new ArrayList<>(0);
        while (true) {
            int index;
            synchronized (lock) {
                index = batchIndex;
                ++batchIndex;
            }
            if (index >= count) return;
            RemoteFile remoteFile = remoteFiles.get(index);
            loadingDialog.appendMessage("백업 동기화(삭제)\n" + remoteFile.name + "\n[" + (index + 1) + "/" + count + "]");
            try {
                String newName = remoteFile.name.replace("bgpx", "del");
                renameFile(remoteFile.id, newName, queryParams);
            } catch (Exception e) {
                NetworkInfo network = connectivityManager.getActiveNetworkInfo();
                if (network == null || !network.isConnectedOrConnecting()) {
                    return;
                }
            }
            if (cancelled) {
                return;
            }
        }
    }

    /**
     * Sends a metadata-only PATCH, as a POST with x-http-method-override, that changes only the
     * name; any non-200 reply throws with the server's message.
     */
    static void renameFile(String fileID, String newName, ArrayList<QueryParam> queryParams) throws Exception {
        String baseUrl = apiBase + "/drive/v3/files/" + fileID + "?";

        HttpURLConnection conn = openConnection(baseUrl, queryParams);
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("x-http-method-override", "PATCH");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            String jsonData = new JSONObject().put("name", newName).toString();
            conn.setRequestProperty("Content-Length", Long.toString(jsonData.getBytes().length));
            conn.setFixedLengthStreamingMode(jsonData.getBytes().length);
            OutputStream stream = conn.getOutputStream();
            stream.write(jsonData.getBytes());
            stream.flush();
            stream.close();

            int code = conn.getResponseCode();
            if (code != 200) {
                throw new Exception(conn.getResponseMessage());
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Follows the same order as startUploadSignIn: the directory is queued after requestSignIn, a
     * valid account starts the download at once, and a second call while one is queued is ignored.
     */
    public static void startDownloadSignIn(File dir, Activity activity, int requestCode) {
        synchronized (lock) {
            if (downloadDir != null) {
                return;
            }
            loadingDialog = createLoadingDialog(activity);
            loadingDialog.appendMessage("인증 중");
            requestSignIn(activity, requestCode);
            downloadDir = dir;
            if (account != null) {
                startDownloadSync();
            }
        }
    }

    /**
     * Runs the whole download on a new thread, skipped when the dialog is already null, and
     * reports the remaining count or the failure.
     */
    static void startDownloadSync() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) return;
                try {
                    syncDownload();
                    onSyncFinished(downloadTotal);
                } catch (Exception e) {
                    onSyncFailed();
                }
            }
        })).start();
    }

    /**
     * Downloads into dir every remote file whose name has no local file yet, then has TrackBackup
     * restore tracks from the directory. Files that already exist locally are never overwritten.
     */
    static void syncDownload() throws Exception {
        File dir = downloadDir;
        // Cleared before anything can end the run, so a cancelled or failed run still allows a
        // new download. This is not done under lock, unlike the upload side.
        downloadDir = null;
        if (cancelled) return;
        loadingDialog.appendMessage("BGPX 파일 생성중");
        TrackBackup.syncTrackFiles(dir);
        if (cancelled) return;
        loadingDialog.appendMessage("Sangilsaem 폴더 검사");
        String folderId = getSangilsaemFolderId();
        if (cancelled) return;
        ArrayList<RemoteFile> remoteFiles = new ArrayList<>();
        String dirPath = dir.getPath();
        loadingDialog.appendMessage("파일 목록 조회");
        ArrayList<RemoteFile> allRemoteFiles = new ArrayList<>(512);
        String nextPageToken = null;
        do {
            nextPageToken = listRemoteFiles(folderId, allRemoteFiles, nextPageToken);
            // Checked page by page, because listRemoteFiles refills allRemoteFiles for each page.
            for (RemoteFile rf : allRemoteFiles) {
                File file = new File(dirPath + "/" + rf.name);
                // isInsideDir skips names that resolve outside dir: "../x" under /data/d gives
                // /data/d/../x, which canonicalises to /data/x and fails the /data/d/ prefix.
                if (!file.exists() && isInsideDir(dirPath, file)) {
                    remoteFiles.add(rf);
                }
            }
            if (cancelled) return;
        } while (nextPageToken != null);
        // downloadDone is the cursor, and downloadTotal counts down once per downloaded file, so
        // onSyncFinished gets the number that failed.
        downloadDone = 0;
        downloadTotal = remoteFiles.size();
        // Same split as for uploads: one worker per four files, at most eight, including this
        // thread.
        int count = remoteFiles.size() / 4;
        if (count > 8) count = 8;
        if (count > 1) {
            ArrayList<Thread> threads = new ArrayList<>(count - 1);
            while (--count > 0) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadBatch(dirPath, remoteFiles);
                    }
                });
                thread.start();
                threads.add(thread);
            }
            downloadBatch(dirPath, remoteFiles);
            for (Thread thread : threads) {
                // Unlike the upload side, an interrupted join throws here and ends the run in
                // onSyncFailed.
                thread.join();
            }
        } else {
            downloadBatch(dirPath, remoteFiles);
        }
        if (cancelled) return;
        loadingDialog.appendMessage("트랙 생성 중");
        // Runs whenever the run was not cancelled, even if some downloads failed.
        TrackBackup.restoreTracksFrom(dir);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator added to base
     * keeps a sibling such as /data/dx from matching base /data/d.
     */
    private static boolean isInsideDir(String dirPath, File file) throws IOException {
        String base = new File(dirPath).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Each call is one download worker and claims indexes through downloadDone under lock, with
     * the same stop rules as uploadBatch.
     */
    static void downloadBatch(String dirPath, ArrayList<RemoteFile> remoteFiles) {
        int count = remoteFiles.size();
        boolean hasNet = true;
        while (hasNet) {
            int index;
            synchronized (lock) {
                index = downloadDone;
                ++downloadDone;
            }
            if (index >= count) return;
            RemoteFile remoteFile = remoteFiles.get(index);
            loadingDialog.appendMessage("복원 동기화\n" + remoteFile.name + "\n[" + (index + 1) + "/" + count + "]");
            File file = new File(dirPath + "/" + remoteFile.name);
            ArrayList<QueryParam> queryParams = new ArrayList<>(1);
            queryParams.add(new QueryParam("alt=", "media"));
            // only exceptions are retried, and only while a network connection is available
            int tries = 0;
            while (true) {
                try {
                    // A file counts as restored only on a 200 reply. Other replies leave it
                    // counted in downloadTotal and are not retried, and at most two attempts
                    // follow exceptions.
                    if (++tries < 3 && downloadFile(queryParams, remoteFile.id, file)) {
                        synchronized (lock) {
                            --downloadTotal;
                        }
                    }
                    break;
                } catch (Exception e) {
                    NetworkInfo network = connectivityManager.getActiveNetworkInfo();
                    hasNet = network != null && network.isConnectedOrConnecting();
                    if (!hasNet) break;
                    if (tries == 1) ErrorLogger.logException(e);
                    if (cancelled) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Fetches the file body (alt=media) and writes it over file only on a 200 reply. The request
     * sets accept-encoding itself, so the body is un-gzipped here whenever the reply says it is
     * gzip.
     */
    static boolean downloadFile(ArrayList<QueryParam> queryParams, String fileID, File file) throws IOException {
        String baseUrl = apiBase + "/drive/v3/files/" + fileID + "?";

        HttpURLConnection conn = openConnection(baseUrl, queryParams);
        try {
            conn.connect();
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream inputStream = conn.getInputStream();
                String encoding = conn.getHeaderField("Content-Encoding");
                if ("gzip".equalsIgnoreCase(encoding)) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                // Opened only after a 200 reply, so a failed request creates no local file.
                FileOutputStream writer = new FileOutputStream(file, false);
                byte[] buf = new byte[4096];
                int n;
                while ((n = inputStream.read(buf)) > 0) {
                    writer.write(buf, 0, n);
                }
                writer.close();
                return true;
            }
            return false;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Runs a files.list GET with the given parameters and parses the reply as JSON; a non-200
     * reply throws, which ends an upload or download run in onSyncFailed.
     */
    static JSONObject queryDrive(ArrayList<QueryParam> queryParams) throws Exception {
        String baseUrl = apiBase + "/drive/v3/files?";

        HttpURLConnection conn = openConnection(baseUrl, queryParams);
        try {
            conn.connect();
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new Exception(conn.getResponseMessage());
            }
            return new JSONObject(HttpClient.readString(conn));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Fills remoteFiles with one page of at most 512 untrashed files in folderID whose names
     * contain "bgpx", newest first, and returns the next page token, or null after the last page.
     */
    static String listRemoteFiles(String folderID, ArrayList<RemoteFile> remoteFiles, String nextPageToken) throws Exception {
        ArrayList<QueryParam> queryParams = new ArrayList<>(5);
        queryParams.add(new QueryParam("fields=", "nextPageToken,files(id,name,md5Checksum)"));
        queryParams.add(new QueryParam("orderBy=", "createdTime%20desc"));
        queryParams.add(new QueryParam("pageSize=", "512"));
        // A null token is left out by openConnection, which requests the first page.
        queryParams.add(new QueryParam("pageToken=", nextPageToken));
        String queryString = "name contains 'bgpx' and trashed=false and '" + folderID + "' in parents";
        // Only "=" and spaces are encoded, by hand, and quotes stay literal; trashed=false becomes
        // trashed%3Dfalse.
        queryParams.add(new QueryParam("q=", queryString.replaceAll("=", "%3D").replaceAll(" ", "%20")));

        remoteFiles.clear();
        JSONObject json = queryDrive(queryParams);
        JSONArray files = json.getJSONArray("files");
        for (int i = 0, n = files.length(); i < n; ++i) {
            JSONObject jsonObject = files.getJSONObject(i);
            String fileId = jsonObject.getString("id");
            String fileName = jsonObject.getString("name");
            // getString throws if an entry has no md5Checksum, and that ends the whole listing.
            String md5sum = jsonObject.getString("md5Checksum");
            remoteFiles.add(new RemoteFile(fileId, fileName, md5sum));
        }
        return json.has("nextPageToken") ? json.getString("nextPageToken") : null;
    }

    /**
     * Returns the id of the first untrashed folder with the fixed name found anywhere in the
     * Drive, and creates that folder when none is found.
     */
    static String getSangilsaemFolderId() throws Exception {
        ArrayList<QueryParam> queryParams = new ArrayList<>(2);
        queryParams.add(new QueryParam("fields=", "files(id,name)"));
        String mimeType = "mimeType='application/vnd.google-apps.folder'";
        String queryString = mimeType + " and trashed=false and name='Sangilsaem'";
        queryParams.add(new QueryParam("q=", queryString.replaceAll("=", "%3D").replaceAll(" ", "%20")));

        JSONObject json = queryDrive(queryParams);
        JSONArray files = json.getJSONArray("files");
        if (files.length() > 0) {
            return files.getJSONObject(0).getString("id");
        } else {
            return createFolder();
        }
    }

    /**
     * Creates the folder with no parent given and returns its id, or null on a non-200 reply.
     */
    static String createFolder() throws IOException, JSONException {
        String baseUrl = apiBase + "/drive/v3/files?";

        ArrayList<QueryParam> queryParams = new ArrayList<>(1);
        queryParams.add(new QueryParam("fields=", "id"));

        HttpURLConnection conn = openConnection(baseUrl, queryParams);
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            JSONObject body = new JSONObject();
            body.put("name", "Sangilsaem");
            body.put("mimeType", "application/vnd.google-apps.folder");
            String bodyJson = body.toString();
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Content-Length", Long.toString(bodyJson.getBytes().length));
            conn.setFixedLengthStreamingMode(bodyJson.getBytes().length);
            OutputStream stream = conn.getOutputStream();
            stream.write(bodyJson.getBytes());
            stream.flush();
            stream.close();

            int code = conn.getResponseCode();
            if (code != 200) {
                return null;
            }
            JSONObject json = new JSONObject(HttpClient.readString(conn));
            return json.getString("id");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns the MD5 of the file as 32 lowercase hex digits, the form compared with the Drive
     * md5Checksum, or an empty string on any error.
     */
    static String md5Hex(File file) {
        String result = "";
        try (InputStream is = Files.newInputStream(file.toPath())) {
            byte[] buf = new byte[8192];
            int n;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while ((n = is.read(buf)) > 0) {
                md5.update(buf, 0, n);
            }
            ByteBuffer buffer = ByteBuffer.wrap(md5.digest());
            // The 16-byte digest is read as two big-endian longs. %016x prints a negative long in
            // two's-complement form, so each half gives exactly the 16 hex digits of its 8 bytes,
            // padded with zeros on the left.
            long high = buffer.getLong(0);
            long low = buffer.getLong(8);
            result = String.format(Locale.ENGLISH, "%016x%016x", high, low);
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Builds the URL by joining each non-null parameter as name plus value with "&"; names already
     * end in "=", giving e.g. fields=id&uploadType=resumable. It also sets the shared headers but
     * sends nothing, so callers set the method and body afterwards.
     */
    static HttpURLConnection openConnection(String baseUrl, ArrayList<QueryParam> queryParams) throws IOException {
        StringBuilder query = new StringBuilder();
        for (QueryParam q : queryParams) {
            if (q.value == null) {
                continue;
            }
            if (query.length() != 0) query.append('&');
            query.append(q.name);
            query.append(q.value);
        }
        String url = baseUrl + query.toString();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(20_000);
        conn.setRequestProperty("accept-encoding", "gzip");
        conn.setRequestProperty("authorization", authHeader);
        conn.setRequestProperty("user-agent", UserAgent.getClientName());
        conn.setRequestProperty("x-goog-api-client", UserAgent.getUserAgent());
        return conn;
    }

    /**
     * Shows the failure text, dismisses the dialog after three seconds and clears the dialog and
     * the cancel flag, so the next run starts fresh.
     */
    static void onSyncFailed() {
        loadingDialog.appendMessage("실패 : 나중에 다시 시도하십시오");
        loadingDialog.dismissDelayed(3000, null);
        loadingDialog = null;
        cancelled = false;
    }

    /**
     * Picks the closing message. Cancellation takes priority over any count; a non-zero remain
     * reports that many failed files and waits 3000 ms; otherwise completion is shown and the
     * dialog closes after 1500 ms.
     */
    static void onSyncFinished(int remain) {
        int delay;
        if (cancelled) {
            delay = 1500;
            loadingDialog.appendMessage("취소 되었습니다");
        } else if (remain != 0) {
            delay = 3000;
            loadingDialog.appendMessage("파일 " + remain + "개 동기화 실패\n잠시 후 다시 시도하십시오");
        } else {
            delay = 1500;
            loadingDialog.appendMessage("완료");
        }
        loadingDialog.dismissDelayed(delay, null);
        loadingDialog = null;
        cancelled = false;
    }

    /**
     * Resets cancelled for the new run. The dialog's cancel callback and its negative button both
     * set the flag, and workers see it at their next check.
     */
    static ProgressDialogHelper createLoadingDialog(Activity activity) {
        cancelled = false;
        ProgressDialogHelper dialog = new ProgressDialogHelper(activity, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
            }
        });
        dialog.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
            }
        });
        return dialog;
    }

    /**
     * One file to upload; remoteId is the Drive file to overwrite, or null to create a new one.
     */
    static class LocalFile {
        public final File file;
        public String remoteId;

        LocalFile(String remoteId, File file) {
            this.remoteId = remoteId;
            this.file = file;
        }
    }

    /**
     * One listing entry: the Drive file id, its name and the md5Checksum reported by Drive.
     */
    private static class RemoteFile {
        String id;
        String name;
        String md5;

        RemoteFile(String id, String name, String md5) {
            this.id = id;
            this.name = name;
            this.md5 = md5;
        }
    }

    /**
     * A query parameter whose name includes the trailing "="; openConnection skips it when value
     * is null.
     */
    static class QueryParam {
        String name;
        String value;

        QueryParam(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Builds the user-agent and API-client header values sent with every request.
     */
    private abstract static class UserAgent {
        /**
         * Built once, when UserAgent is first used.
         */
        static final String USER_AGENT = buildUserAgent();

        /**
         * Produces "java/<version> http-google-http-google-drive/1.26.0 <os>/<version>" from
         * system properties.
         */
        private static String buildUserAgent() {
            StringBuilder fmt = new StringBuilder();
            fmt.append("java/").append(javaVersion()).append(' ');
            fmt.append("http-google").append('-').append("http-google-drive");
            fmt.append('/').append("1.26.0");
            fmt.append(' ');
            String osName = sanitizeOsName(System.getProperty("os.name"));
            fmt.append(osName).append('/').append(parseVersion(System.getProperty("os.version")));
            return fmt.toString();
        }

        private static String sanitizeOsName(String osName) {
            if (osName == null) {
                return "";
            }
            // Lowercases the name and turns each character other than a letter, digit, underscore
            // or "-" into "-"; "Mac OS X" becomes "mac-os-x".
            return osName.toLowerCase().replaceAll("[^\\w\\d\\-]", "-");
        }

        private static String parseVersion(String version) {
            if (version == null) {
                return "";
            }
            // Keeps the first x.y.z run, so "4.19.112-abc" gives "4.19.112"; a version without
            // three parts, such as "5.4", is returned unchanged.
            Matcher matcher = Pattern.compile("(\\d+\\.\\d+\\.\\d+).*").matcher(version);
            return matcher.find() ? matcher.group(1) : version;
        }

        private static String getUserAgent() {
            return USER_AGENT;
        }

        /**
         * Returns "0" when the property is absent, "9.0.0" for any version starting with 9, and
         * the x.y.z part otherwise.
         */
        private static String javaVersion() {
            String version = System.getProperty("java.version");
            if (version == null) {
                return "0";
            }
            if (version.startsWith("9")) {
                return "9.0.0";
            }
            return parseVersion(version);
        }

        /**
         * Fixed client name that openConnection sends as the user-agent header.
         */
        private static String getClientName() {
            return "Sangilsaem Google-API-Java-Client Google-HTTP-Java-Client/1.26.0 (gzip)";
        }
    }
}
