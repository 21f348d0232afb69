/*
 * Moves data from an older Nadeuli folder on external storage into StoragePaths.basePath. migrate
 * drops a stored mapdir preference that points inside external storage and reinitializes FileMap,
 * then asks the user before copying when the old folder is readable. FolderCopier works on a
 * worker thread: it calls TrackBackup.syncTrackFiles into a temporary folder, closes the three
 * databases and copies databases, maps and vmaps plus usermap.txt. It then imports the .bgpx files
 * from that folder and deletes it. finish runs on the UI thread, lists failures and stores
 * OldData_Copy as 2.
 */
package com.brilanix.android.nadeuli.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import androidx.preference.PreferenceManager;
import app.storage.FileMap;
import app.storage.MemoDb;
import app.storage.PhotoDatabase;
import app.storage.TrackDatabase;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public abstract class OldDataMigration {



	/**
	 * Returns false only when the old folder cannot be read, and true means the confirmation
	 * dialog was shown. The preference cleanup above runs in both cases.
	 */
	public static boolean migrate(Activity activity){

		File path = Environment.getExternalStorageDirectory();
		String root = path.getPath();

		// remove old mapdir pref
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		String oldPath = pref.getString("mapdir", null);
		// Only a mapdir under the external storage root is removed, and any other value is kept
		// without reinitializing FileMap.
		if ( oldPath != null && oldPath.startsWith(root)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("mapdir");
			editor.apply();
			FileMap.init(activity);
		}


		File srcDir = new File(path, "Nadeuli");
		if (!srcDir.canRead() ) {
			Log.w("Nadeuli.CopyData", "Old folder not exist : "+srcDir.getPath());
			return false;
		}

		//------------ copy
		AlertDialog.Builder builder = DialogHelper.newTitledBuilderWithText(activity, "데이터 복사");
		builder.setMessage("구글 정책에 따라 산길샘에서 사용하던 폴더의 위치를 변경해야 합니다.\n" +
				 "기존에 사용하던 트랙, 오프라인 지도를 새 위치로 복사합니다.\n" +
				"다운로드한 지도는 복사하지 않습니다.");
		builder.setPositiveButton("계속", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				startCopy(activity, srcDir);
			}

		});
		builder.setNegativeButton("취소", null);
		// Back and outside touches do not close this dialog, so the user must choose one of its
		// two buttons.
		builder.setCancelable(false);
		builder.create().show();

		return true;
	}


	static void startCopy(Activity activity, File dir) {
		new FolderCopier(activity).runInBackground(activity, dir);

	}



	/**
	 * Holds one progress dialog and one failure list for a single copy run. The copy steps fill
	 * them on the worker thread, and finish reads them afterward on the UI thread.
	 */
	static class FolderCopier {
		private final ProgressDialogHelper progress;
		private final StringBuilder failures = new StringBuilder();

		FolderCopier(Activity activity) {
			progress = new ProgressDialogHelper(activity, false, null);
			progress.show();
		}

		/**
		 * The databases are closed first because the databases folder is then overwritten by the
		 * copy.
		 */
		protected void copyFolder(File oldDir) {

			// close database
			TrackDatabase.closeDatabase();
			MemoDb.closeDatabase();
			PhotoDatabase.closeDatabase();

			byte[] buffer = new byte[8192];
			String[] folders = {"databases","maps","vmaps"};
			for (String folder: folders) {
				File srcFolder = new File(oldDir, folder);
				File destFolder = new File(StoragePaths.basePath, folder);
				copyDir(srcFolder,destFolder, buffer);
			}
			File usermap = new File(oldDir,"files/usermap.txt");
			if ( usermap.canRead() ) {
				// folders[1] is maps, so the old files/usermap.txt lands in the new maps folder.
				File dest = new File(new File(StoragePaths.basePath, folders[1]), usermap.getName());
				copyFile(usermap, dest, buffer);
			}

		}

		/**
		 * Recursively copies src into dest, creating dest first. If dest cannot be created or src
		 * cannot be listed, as when it is missing, that subtree is skipped without a failure
		 * entry.
		 */
		private void copyDir(File src, File dest, byte[] buffer) {
			if (!dest.exists()) {
				boolean ok = dest.mkdirs();
				if ( !ok ) {
					return;
				}
			}
			File[] list = src.listFiles();
			if (list == null) {
				return;
			}
			for (File f: list) {
				// Subfolders directly inside maps are skipped, so only its plain files are copied,
				// while subfolders of databases and vmaps are copied recursively.
				if (f.isDirectory()) {
					//resource folder not copied
					if (src.getName().equals("maps")) {
					} else {
						File destDir = new File(dest, f.getName());
						copyDir(f, destDir, buffer);
					}
				} else {
					File destFile = new File(dest, f.getName());
					copyFile(f, destFile, buffer);
				}
			}
		}

		/**
		 * Copies one file, creating or truncating newFile, and updates progress at most about
		 * every half second. Any exception adds the old file's name to failures.
		 */
		private void copyFile(File oldFile, File newFile, byte[] buffer) {
			int length;
			progress.appendMessage("Copying: " + oldFile.getName());
			int size = 0;
			progress.setProgress(size);
			progress.setMax((int) oldFile.length());
			try (InputStream in = Files.newInputStream(oldFile.toPath());
					OutputStream out =  Files.newOutputStream(newFile.toPath());
			){
				long lastTime = System.currentTimeMillis();
				while ( (length = in.read(buffer)) > 0 ) {
					out.write(buffer, 0, length);
					size += length;
					long now = System.currentTimeMillis();
					if (now - lastTime > 500 ) {
						progress.setProgress(size );
						lastTime = now;
					}
				}
				progress.setProgress(size );
			} catch (Exception e) {
				addFailure( oldFile.getName() );
			}
		}

		void addFailure(String fileName) {
			if (failures.length() > 0) {
				failures.append(", ");
			}
			failures.append(fileName);
		}

		/**
		 * will be run in background
		 */
		void runInBackground(Activity activity, File src) {
			new Thread(new Runnable(){
				public void run(){
					File tmpDir = new File (activity.getFilesDir(),"imsi");
					tmpDir.mkdirs();
					if (tmpDir.exists()) {
						// The track files are written to imsi before copyFolder closes and
						// replaces the databases.
						TrackBackup.syncTrackFiles(tmpDir);
					}
					copyFolder(src);

					//import old track
					if (tmpDir.exists()) {
						File[] list = tmpDir.listFiles();
						if (list != null) {
							for (File file : list) {
								String name = file.getName();
								// Only .bgpx files are imported, but every file in imsi is
								// deleted, then the folder itself.
								if (name.endsWith(".bgpx")) {
									TrackBackup.importTrack(-1, file);
								}
								try {
									file.delete();
								} catch (Exception ignored) {
								}
							}
						}
					}
					try {
						tmpDir.delete();
					} catch (Exception ignored) {}


					activity.runOnUiThread(new Runnable(){
						public void run(){
							finish(activity);
						}
					});
				}
			}).start();
		}

		protected void finish(Activity activity) {
			progress.dismiss();
			if ( failures.length() > 0 ) {
				AlertDialog.Builder errorBuilder = DialogHelper.newTitledBuilderWithText(activity, "파일 복사 실패 리스트");
				errorBuilder.setMessage(failures.toString());
				errorBuilder.setPositiveButton("확인", null);
				errorBuilder.create().show();
			}
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = pref.edit();
			// The value 2 is stored whether or not any file failed.
			editor.putInt("OldData_Copy", 2);
			editor.apply();
		}

	}

}
