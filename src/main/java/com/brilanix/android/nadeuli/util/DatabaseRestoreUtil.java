/*
 * Restores the app's databases folder from a backup zip. showRestoreConfirm asks the user and then
 * launches a zip picker whose result returns to the activity under requestCode. restoreDatabases
 * takes the chosen zip, as a path string or a content Uri, and runs a RestoreTask on a background
 * thread. The task unzips every entry into a fresh temporary folder, moves the current databases
 * folder to databases.bak, renames the temporary folder into its place and closes the three
 * databases. A progress dialog shows each step, and its Cancel button stops extraction between
 * entries.
 */
package com.brilanix.android.nadeuli.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.brilanix.android.nadeuli.actions.ListFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.storage.FileMap;
import app.storage.MemoDb;
import app.storage.PhotoDatabase;
import app.storage.TrackDatabase;

public abstract class DatabaseRestoreUtil {

    public static void showRestoreConfirm(final Activity activity, final int requestCode) {

        final AlertDialog.Builder builder = DialogHelper.newTitledBuilderWithText(activity, "데이터 복원");

        builder.setMessage("Nadeuli/databases 폴더를 Nadeuli/databases.bak로 이동하고 선택한 Backup-YYMMDD.zip을 압축 해제하여 Nadeuli/databases폴더를 복원합니다\n" +
                "만약 복원 후 이상 발생 시 '내 파일'또는 '파일 관리자'앱으로 databases.bak을 databases로 변경하시면 이전 상태로 되돌아갑니다\n" +
                "계속하시겠습니까?");

        builder.setPositiveButton("계속", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent_select;


                // Below Android 11 (API level R), the app's own file list activity picks a single
                // .zip file. From R on, the system content picker is used instead, which returns a
                // content Uri rather than a path.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    intent_select = new Intent(activity, ListFiles.class);
                    intent_select.putExtra("multi", false);
                    intent_select.putExtra("suffix", new String[]{".zip"});
                } else {
                    intent_select = new Intent(Intent.ACTION_GET_CONTENT);
                    intent_select.addCategory(Intent.CATEGORY_OPENABLE);
                    intent_select.setType("application/zip");
                }

                activity.startActivityForResult(intent_select, requestCode);
            }
        });

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(true);
        AlertDialog dlg = builder.create();
        dlg.show();

    }

    /**
     * source must be a Uri or a String path, because the task's non-Uri branch casts it to String.
     */
    public static void restoreDatabases(Activity activity, final Object source) {
        TrackBackup.initBackupDir(activity);

        new RestoreTask(activity, StoragePaths.basePath, source).startRestore(activity);
    }

    /**
     * Runs one restore. The fields fix the temporary, backup and database folder paths under
     * baseDir, and the constructor shows the progress dialog at once, so the task has to be built
     * on the UI thread.
     */
    private static class RestoreTask {


        private final String backupDir;
        private final String databaseDir;
        private final String tempDir;
        private final ProgressDialogHelper progressDialog;
        private final Object source;
        private Integer processedCount = 0;
        /**
         * Set by the dialog's Cancel button on the UI thread and read by the worker thread, which
         * is why it is volatile.
         */
        private volatile boolean cancelled = false;


        RestoreTask(Activity activity, String baseDir, Object source) {
            // baseDir is joined without a separator, so these folders only sit inside it when it
            // ends with a slash. The trailing slash on tempDir keeps the prefix check in
            // extractEntries from matching sibling names that merely start with "_tmp_".
            this.tempDir = baseDir + "_tmp_/";
            this.backupDir = baseDir + "databases.bak";
            this.databaseDir = baseDir + "databases";
            this.source = source;
            this.progressDialog = new ProgressDialogHelper(activity, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelled = true;
                }
            });
            this.progressDialog.show();

        }

        private void reportStatus(String msg) {
            progressDialog.setProgress(processedCount);
            progressDialog.appendMessage(msg);
        }

        /**
         * Reads through the whole stream only to count entries, which uses the stream up;
         * performRestore therefore opens a second stream for extraction.
         */
        private void countEntries(ZipInputStream zipIfs) throws IOException {
            ZipEntry zip_entry;
            int totalCount = 0;
            while ((zip_entry = zipIfs.getNextEntry()) != null) {
                totalCount++;
            }
            progressDialog.setMax(totalCount);
            progressDialog.setProgress(processedCount);
        }

        /**
         * Returns false if any file entry fails to write, but still goes on with the remaining
         * entries. Cancellation stops the loop after the current entry, and the caller then treats
         * the run as failed.
         */
        private boolean extractEntries(ZipInputStream zipIfs) throws IOException {

            ZipEntry zip_entry;
            byte[] buffer = new byte[32768];
            boolean result = true;
            while ((zip_entry = zipIfs.getNextEntry()) != null) {
                String zip_filename = zip_entry.getName();

                processedCount++;
                reportStatus("unzip:" + zip_filename);

                File unziped_file = new File(tempDir, zip_filename);

                // zip 항목 이름에 .. 가 포함되어 있으면 임시 폴더를 벗어나 다른 장소에 파일이 추출될 수 있음
                // 이를 막기 위해 file의 정확한 경로가 임시 폴더로 시작되는지 확인

                if (!unziped_file.getCanonicalPath().startsWith(tempDir)) {
                    // Entries that resolve outside the temporary folder are skipped quietly and do
                    // not make the result false.
                    continue;
                }

                if (zip_entry.isDirectory()) {
                    if (!unziped_file.isDirectory()) {
                        unziped_file.mkdirs();
                    }
                } else {
                    try (FileOutputStream outputStream = new FileOutputStream(unziped_file, false)) {
                        for (int c = zipIfs.read(buffer); c != -1; c = zipIfs.read(buffer)) {
                            outputStream.write(buffer, 0, c);
                        }
                        zipIfs.closeEntry();

                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                        result = false;
                    }
                }
                if (cancelled)
                    break;
            }
            return result;
        }

        /**
         * Runs on the worker thread. Every status line goes through the dialog helper, which posts
         * the update to the UI thread.
         */
        protected void performRestore(Context context) {

            processedCount = 0;

            boolean success = false;
            reportStatus("Checking ...");

            // Existing track backups are deleted before anything else, even if the restore fails
            // later on.
            if (TrackBackup.backupDir != null) {
                File[] fileTrackBackups = TrackBackup.backupDir.listFiles();
                // fileTrackBackups가 null이 아닌 경우에만 backup 지움
                if (fileTrackBackups != null) {
                    for (File trackBackup : fileTrackBackups) {
                        trackBackup.delete();
                    }
                }
            }


            File databaseTempDir = new File(tempDir);
            try {
                // Leftovers from an earlier run are wiped, so only this zip's entries end up in
                // the temporary folder.
                if (databaseTempDir.exists()) {
                    FileMap.deleteRecursive(databaseTempDir);
                }
                if (!databaseTempDir.isDirectory()) {
                    databaseTempDir.mkdirs();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                reportStatus("임시 폴더 생성 실패");
                return;
            }

            if (source instanceof Uri) {
                Uri uri_zip_file = (Uri) source;
                // The Uri is opened twice because countEntries uses up the first stream. A failure
                // while counting ends the restore before anything is extracted.
                try (ZipInputStream zipIfs = new ZipInputStream(context.getContentResolver().openInputStream(uri_zip_file))) {
                    countEntries(zipIfs);
                }catch (Exception e){
                    ErrorLogger.logException(e);
                    reportStatus("unzip failed");
                    return;
                }
                try (ZipInputStream zipIfs = new ZipInputStream(context.getContentResolver().openInputStream(uri_zip_file))) {
                    success = extractEntries(zipIfs);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            } else {
                // Same two-pass reading as above, but for a plain file path.
                Path zipFile = Paths.get((String) source);
                try (ZipInputStream zipIfs = new ZipInputStream(Files.newInputStream(zipFile))) {
                    countEntries(zipIfs);
                }catch (Exception e){
                    ErrorLogger.logException(e);
                    reportStatus("unzip failed");
                    return;
                }
                try (ZipInputStream zipIfs = new ZipInputStream(Files.newInputStream(zipFile))) {
                    success = extractEntries(zipIfs);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }


            // Goes on only when extraction finished without cancellation and without write errors.
            if (!cancelled ? success : false) {
                reportStatus("unzip done");

                File oldDatabaseDir = new File(databaseDir);
                File backupDir = new File(this.backupDir);

                // Any older databases.bak is removed so that the current folder can be renamed to
                // that name.
                if (backupDir.exists()) {
                    reportStatus("wait ...");
                    FileMap.deleteRecursive(backupDir);
                }

                if (oldDatabaseDir.exists()) {
                    // If this rename fails, the current databases folder stays in place and the
                    // unzipped files are left in the temporary folder.
                    if (!oldDatabaseDir.renameTo(backupDir)) {
                        reportStatus("rename failed");
                        return;
                    }
                }

                if (databaseTempDir.renameTo(new File(databaseDir))) {
                    // The databases are closed only after the new folder has been moved into
                    // place; after a failed rename they stay open.
                    MemoDb.closeDatabase();
                    TrackDatabase.closeDatabase();
                    PhotoDatabase.closeDatabase();
                    reportStatus("Success");
                } else {
                    reportStatus("rename failed");
                }
            } else {
                reportStatus("unzip failed");
                // After a failure or cancel, the temporary files are removed and the current
                // databases folder is left untouched.
                FileMap.deleteRecursive(databaseTempDir);
            }
        }

        void startRestore(Activity activity) {
            // performRestore runs off the UI thread. Whatever the outcome, the dialog is dismissed
            // on the UI thread two seconds after it returns.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    performRestore(activity);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismissDelayed(2000, null);
                        }
                    });

                }
            });
            thread.start();
        }
    }
}
