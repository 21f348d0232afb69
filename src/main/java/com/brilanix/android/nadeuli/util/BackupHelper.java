/*
 * Backs up the files in the app's databases directory into one Sangilsaem-yyMMdd.zip and then
 * offers it through a share chooser. showBackupConfirm asks the user first. On Android R and later
 * it reuses the document tree saved under "pub_uri" if that tree is still writable; otherwise it
 * launches a folder picker, whose result the activity must pass to handleFolderPicked. On older
 * versions the zip is written under the app's files directory. A ZipTask shows a progress dialog,
 * builds the archive on a worker thread, and then runs finishBackup on the UI thread to share the
 * zip or clean up.
 */
package com.brilanix.android.nadeuli.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class BackupHelper {
    /**
     * requestCode is returned with the picker result, and the activity uses it to route that
     * result to handleFolderPicked.
     */
    public static void showBackupConfirm(Activity activity, int requestCode) {
        var builder = DialogHelper.newTitledBuilderWithText(activity, "데이터 백업");
        builder.setMessage("databases 폴더의 모든 데이터를 Sangilsaem-YYMMDD.ZIP으로 압축하고, 폰에서 제공하는 다른 앱으로 백업을 합니다\n계속하시겠습니까?");
        builder.setPositiveButton("계속",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                            boolean ok = false;
                            try {
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                                String uri_str = pref.getString("pub_uri", null);
                                if(null!=uri_str) {
                                    Uri uri = Uri.parse(uri_str);
                                    DocumentFile dir = DocumentFile.fromTreeUri(activity, uri);
                                    // The saved tree is used only if it still resolves to a
                                    // writable directory. ok becomes true once this check passes,
                                    // so an exception thrown inside startBackup does not fall back
                                    // to the picker.
                                    if(dir!=null && dir.canWrite()) {
                                        try {
                                            startBackup(activity, uri);
                                        }
                                        catch(Exception ignored){}
                                        ok = true;
                                    }
                                }
                            }
                            catch(Exception ignored) {}
                            if(!ok) {
                                // The picker asks for a directory tree. EXTRA_LOCAL_ONLY limits it
                                // to data stored on the device.
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                activity.startActivityForResult(intent, requestCode);
                            }
                        }
                        else {
                            // A null uri makes the ZipTask write to the files directory returned
                            // by StoragePaths.getFilesDir.
                            startBackup(activity, null);
                        }
                    }
                });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Does nothing if the user cancels or no uri comes back. Taking a persistable read and write
     * grant lets the saved "pub_uri" stay usable after a restart, so the next showBackupConfirm
     * skips the picker. Any exception here ends the backup without a message.
     */
    public static void handleFolderPicked(Activity activity, int resultCode, @NonNull Intent data)
    {
        if(resultCode != Activity.RESULT_OK)
            return;
        Uri uri = data.getData();
        if(uri==null)
            return;
        ContentResolver resolver = activity.getContentResolver();
        try {
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            resolver.takePersistableUriPermission(uri, takeFlags);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("pub_uri", uri.toString());
            editor.apply();
            startBackup(activity, uri);
        }
        catch(Exception ignored){}
    }
    /**
     * Each call creates a new ZipTask, which shows its own progress dialog in its constructor
     * before the worker thread starts.
     */
    public static void startBackup(Activity activity, Uri uri) {
        new ZipTask(activity).start(activity, uri);
    }

    /**
     * State for one backup run. createZipArchive sets fileName and fileUri on the worker thread,
     * and finishBackup reads them later on the UI thread, in the runnable that the worker posts
     * after it finishes.
     */
    static class ZipTask {
        private final ProgressDialogHelper progressDialog;
        private String fileName;
        /**
         * Set by the dialog's button on the UI thread and read by the worker loop; volatile makes
         * the write visible to the worker.
         */
        private volatile boolean cancelled = false;

        ZipTask(@NonNull Activity activity) {
            progressDialog = new ProgressDialogHelper(activity, false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int id) {
                            cancelled = true;
                        }
                    });
            progressDialog.show();
        }

        /**
         * The document created inside the chosen tree. It stays null when writing to the files
         * directory, or if the work fails before the document is created.
         */
        private Uri fileUri = null;
        /**
         * Returns false on any listing, write or read failure and on cancellation. It returns true
         * only after every listed file is written and the zip stream is closed.
         */
        protected boolean createZipArchive(@NonNull Activity activity, Uri uri)
        {
            String dbdir;
            ArrayList<String> files;
            try {
                dbdir = StoragePaths.getDatabasesDir();
                File fd = new File(dbdir);
                // listFiles returns null when the path is not a readable directory; that case is
                // treated as empty, which produces a zip with no entries.
                var list = fd.listFiles();
                if(list == null)
                    list = new File[0];
                files = new ArrayList<>(list.length);
                for(var fi: list) {
                    // Subdirectories and files ending in "-journal" are left out. Only bare names
                    // are kept, so every entry sits at the zip root.
                    if(fi.isFile() && !fi.getName().endsWith("-journal")) {
                        files.add(fi.getName());
                    }
                }
                // Progress counts files, not bytes. For 4 files the maximum is 4, and the bar
                // moves 1, 2, 3, 4 as each file starts.
                progressDialog.setMax(files.size());
                progressDialog.setProgress(0);
            }
            catch (Exception ignored){
                return false;
            }

            // The stamp has only day precision. In the files-directory branch, a second run on the
            // same day reopens the same path, and Files.newOutputStream with no options truncates
            // the existing file.
            String timeStamp = new SimpleDateFormat("yyMMdd", Locale.ENGLISH).format(new Date());
            String zip_name = "Sangilsaem-" + timeStamp + ".zip";
            // In the tree branch, the tree uri is turned into its root document uri and a new zip
            // document is created there; fileName keeps only the bare name. In the other branch,
            // fileName is the full path. These assignments inside the expression are what
            // finishBackup uses later.
            try (OutputStream out = (((uri != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R))
                    ? activity.getContentResolver().openOutputStream(
                            fileUri = DocumentsContract.createDocument(
                                    activity.getContentResolver(),
                                    DocumentsContract.buildDocumentUriUsingTree(uri,
                                            DocumentsContract.getTreeDocumentId(uri)),
                                    "application/zip", fileName = zip_name))
                    : Files.newOutputStream(Paths.get(fileName = StoragePaths.getFilesDir() + zip_name)));
                ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out))) {
                // One 32 KiB buffer is reused for every file.
                byte[] buffer = new byte[32 * 1024];
                int iproc=0;
                for(String filename: files) {
                    iproc++;
                    progressDialog.setProgress(iproc);
                    progressDialog.appendMessage("zip:" + filename);
                    // dbdir ends with "/" because ensureDirectory is given "databases/", so simple
                    // concatenation forms the file path.
                    try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(Paths.get(dbdir+filename)), 32 * 1024)) {
                        // Each putNextEntry closes the previous entry before starting the next.
                        zos.putNextEntry(new ZipEntry(filename));
                        int len; // number of bytes read from in file
                        while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                            // write len bytes to ZIP file
                            zos.write(buffer, 0, len);
                        }
                    }
                    catch(Exception ex) {
                        // One unreadable file fails the whole archive. Cancellation is checked
                        // only between files, so a large file is always finished before the flag
                        // is seen.
                        return false;
                    }
                    if(cancelled) {
                        return false;
                    }
                }
                // Closing inside the try lets a failure while writing the zip's trailing directory
                // be caught and return false. The later close from try-with-resources then has no
                // effect.
                zos.close();
            }
            catch(Exception ex) {
                return false;
            }
            return true;
        }

        /**
         * Runs the archive work off the calling thread. The result comes back to the UI thread
         * through ZipTaskRunnable and ZipResultRunnable.
         */
        void start(@NonNull Activity activity, @Nullable Uri uri) {

            Thread thread = new Thread(new ZipTaskRunnable(this, activity, uri));
            thread.start();
        }
        /**
         * On success, closes the dialog and, unless the activity is finishing, opens an
         * ACTION_SEND chooser for the zip. On failure, shows "Zip Failed", removes the partly
         * written output, and closes the dialog after a delay.
         */
        protected void finishBackup(Activity activity, boolean success, Uri uri) {
            if(success) {
                progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                Uri path;
                if (!activity.isFinishing()) {
                    // A null uri means the zip is a plain file, so a content uri is built for it.
                    // Otherwise the document uri created in the tree is shared directly.
                    if (uri == null) {
                        File file = new File(fileName);
                        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                        path = FileProvider.getUriForFile(activity, file);
                    } else {
                        path = fileUri;
                        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, path);
                    intent.setType("application/zip");
                    activity.startActivity(Intent.createChooser(intent, "Backup tracks to.."));
                }
            }
            else {
                progressDialog.appendMessage("Zip Failed");
                if(uri == null) {
                    File file = new File(fileName);
                    if(file.exists()) {
                        file.delete();
                    }
                }
                else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                    try {
                        // remove the partially written zip document
                        if(fileUri != null) {
                            DocumentsContract.deleteDocument(activity.getContentResolver(), fileUri);
                        }
                    }
                    catch(Exception ignored){}
                }
                progressDialog.dismissDelayed(2000, null);
            }
        }
    }
}
