/*
 * Lets the user pick one or more files with the system content picker, shows their names and sizes
 * for confirmation, then copies them on a background thread into folders under
 * StoragePaths.basePath. The target folder is chosen by file extension. showPicker starts the
 * picker, and the host activity must pass the result to onPicked, which collects the picked Uris
 * and hands them to confirmAndImport. Zip files are read entry by entry, and top-level databases
 * entries go to databases/ after the three databases are closed. FileImportTask keeps one progress
 * dialog, a failure list and a copied count, which finish reports on the UI thread once importAll
 * returns.
 */
package com.brilanix.android.nadeuli.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.storage.PhotoDatabase;
import app.storage.TrackDatabase;
import app.storage.MemoDb;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class MapFileImporter {

	/**
	 * show dialog window
	 */
	public static void showPicker(Activity activity, int requestCode) {
		AlertDialog.Builder builder = DialogHelper.newTitledBuilderWithText(activity, "파일 가져오기");
		builder.setMessage("벡터지도(.map), 벡터 고도(.hgt), 벡터 테마(.xml), usermap.txt, mbtiles 파일을 가져와 설치합니다. "+
				"zip파일을 압축해제하여 필요한 파일을 설치합니다.\n" +
				"삼성폰의 경우 '내 파일'을 먼저 선택하시기 바랍니다.");
		builder.setPositiveButton("계속", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				Intent fileintent = new Intent(Intent.ACTION_GET_CONTENT);
				fileintent.addCategory(Intent.CATEGORY_OPENABLE);
				fileintent.putExtra(Intent. EXTRA_ALLOW_MULTIPLE, true);
				fileintent.setType("*/*");
				// The result returns to the activity's onActivityResult with this requestCode,
				// which is where onPicked must be called.
				activity.startActivityForResult(fileintent, requestCode);
			}
		});
		builder.setNegativeButton("취소", null);
		// Back and outside touches do not close the dialog, so only one of its two buttons does.
		builder.setCancelable(false);
		builder.create().show();

	}

	/**
	 * show  alert dialog, 사용자 동의를 받아야 함
	 */
	public static void onPicked(Activity activity, int resultCode, Intent data){
		// A cancelled or failed pick ends here without any dialog.
		if (resultCode != Activity.RESULT_OK)
			return;

		// Several picks arrive as ClipData, while a single pick may set only getData, so both are
		// checked. A null Uri from getData imports nothing.
		ClipData clip = data.getClipData();
		if ( clip != null ) {
			Uri[] uris = new Uri[clip.getItemCount()];
			for (int i = 0; i < uris.length; i++) {
				uris[i] = clip.getItemAt(i).getUri();
			}
			confirmAndImport(activity, uris);
		} else {
			Uri uri = data.getData();
			if (uri != null) {
				confirmAndImport(activity, new Uri[]{uri});
			}
		}
	}


	/**
	 * Builds a comma-separated list of name(size) for each Uri whose name can be read and asks
	 * before importing. Uris with no readable name are left out of the list but still passed to
	 * the task, which skips them again.
	 */
	static void confirmAndImport(Activity activity, Uri[] uris) {
		// One-element array used as an out parameter, and the size is read from it after each
		// getDisplayNameAndSize call.
		int [] sizehWrapper = new int[1];
		StringBuilder fileList = new StringBuilder();
		for (Uri uri: uris) {
			String fileName = UiHelper.getDisplayNameAndSize(activity,uri,sizehWrapper);
			if (fileName == null) {
				continue;
			}
			int size = sizehWrapper[0];
			String sizeText;
			// Sizes use decimal units: 999 shows as (999), 1500 as (1.5K), and 2500000 as (2.5M).
			if ( size < 1000 ) {
				sizeText = String.format(Locale.ENGLISH,"(%d)",size);
			} else if ( size < 1000000) {
				sizeText = String.format(Locale.ENGLISH, "(%.1fK)", size / 1000f);
			} else {
				sizeText = String.format(Locale.ENGLISH, "(%.1fM)", size / 1000000f);
			}
			if (fileList.length() > 0 ) {
				fileList.append(", ");
			}
			fileList.append(fileName).append(sizeText);
		}

		AlertDialog.Builder builder = DialogHelper.newTitledBuilderWithText(activity, "다음 파일에서 가져오기");
		builder.setMessage(fileList.toString());
		builder.setPositiveButton("계속", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				// The task constructor shows the progress dialog before the copy thread starts.
				new FileImportTask(activity).runInBackground(activity, uris);
			}
		});
		builder.setNegativeButton("취소", null);
		builder.create().show();
	}

	/**
	 * Holds the state of one import run: the progress dialog, the comma-separated failed names and
	 * the count of files written. importAll writes these on a worker thread, and finish reads them
	 * on the UI thread after it ends.
	 */
	static class FileImportTask {
		private final ProgressDialogHelper progress;
		private final StringBuilder failures = new StringBuilder();
		private int copiedCount;

		FileImportTask(Activity activity) {
			progress = new ProgressDialogHelper(activity, false, null);
			progress.show();
			copiedCount  = 0;
		}

		/**
		 * Streams one content Uri into dest, with progress measured against fileSize. A null
		 * stream or any exception adds the name to failures, and copiedCount grows only after the
		 * whole loop completes.
		 */
		private void copyUri(Activity activity, Uri uri, String fileName,int fileSize,File dest, byte[] buffer) {
			int length;
			progress.appendMessage("Copying: " + fileName);
			int size = 0;
			progress.setProgress(size);
			progress.setMax(fileSize);
			try (InputStream in = activity.getContentResolver().openInputStream(uri)){
				if (in == null) {
					addFailure(fileName);
				} else {
					try (OutputStream out = Files.newOutputStream(dest.toPath())) {
						long lastTime = System.currentTimeMillis();
						while ((length = in.read(buffer)) > 0) {
							out.write(buffer, 0, length);
							size += length;
							long now = System.currentTimeMillis();
							// Progress is pushed at most about twice a second, and the call after
							// the loop shows the final byte count.
							if (now - lastTime > 500) {
								progress.setProgress(size);
								lastTime = now;
							}
						}
						progress.setProgress(size);
						copiedCount++;
					}
				}

			} catch (Exception e) {
				addFailure(fileName);
			}
		}

		/**
		 * Reads from the zip stream positioned at the current entry, and read returns -1 at that
		 * entry's end, so only this entry is copied. The stream stays open because importAll moves
		 * on to the next entry.
		 */
		private void copyZipEntry(ZipInputStream in, String fileName, int fileSize, File dest, byte[] buffer) {
			progress.appendMessage("Copying: " + fileName);
			int size = 0;
			progress.setProgress(size);
			progress.setMax(fileSize);
			try(OutputStream out = Files.newOutputStream(dest.toPath());) {
				long lastTime = System.currentTimeMillis();
				int length;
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
				copiedCount++;
			} catch (Exception e) {
				addFailure( fileName );
			}
		}


		/**
		 * Appends a name to the comma-separated failure list, and any non-empty list makes finish
		 * show an error dialog instead of the success message.
		 */
		void addFailure(String fileName) {
			if (failures.length() > 0) {
				failures.append(", ");
			}
			failures.append(fileName);
		}

		/**
		 * For each Uri the name is read again, then the code either unpacks a zip or copies a
		 * single file whose extension targetFolderFor knows. An unrecognized single file is
		 * recorded as a failure, while an unrecognized zip entry is skipped without one.
		 */
		protected void importAll(Activity activity, Uri[] uris) {
			byte[] buffer = new byte[8192];
			int [] sizeHWrapper = new int[1];
			// Only vmaps/dem is created here, and mkdirs also creates vmaps on the way.
			File demFolder = new File(StoragePaths.basePath, "vmaps/dem");
			if (!demFolder.exists()) {
				demFolder.mkdirs();
			}

			for (Uri uri: uris) {
				String fileName = UiHelper.getDisplayNameAndSize(activity,uri,sizeHWrapper);
				if (fileName == null ) {
					continue;
				}
				//읽어서 복사할 위치를 결정
				if ( fileName.endsWith(".zip") ) {
					// Any error while opening or reading the zip records the zip's own name as a
					// failure and abandons its remaining entries.
					try (ZipInputStream zipInputStream = new ZipInputStream(activity.getContentResolver().openInputStream(uri))) {
						ZipEntry entry;
						while( (entry = zipInputStream.getNextEntry()) != null ) {
							if (entry.isDirectory()) {
								// close databases before they are overwritten
								if (entry.getName().startsWith("databases")) {
									TrackDatabase.closeDatabase();
									MemoDb.closeDatabase();
									PhotoDatabase.closeDatabase();
								}
								continue;
							}
							// Only the last path component is kept, so an entry a/b/x.map lands
							// directly in vmaps/ and the zip's folder layout is dropped.
							File tempFile = new File(entry.getName());
							String fn = tempFile.getName();

							String targetFolder;
							// getParent equals "databases" only for top-level entries such as
							// databases/x.db. A deeper path such as a/databases/x.db has parent
							// a/databases and falls through to extension routing.
							if ( "databases".equals(tempFile.getParent()) ) {
								targetFolder = "databases/";
								// the zip may have no entry for the folder itself
								TrackDatabase.closeDatabase();
								MemoDb.closeDatabase();
								PhotoDatabase.closeDatabase();
							} else {
								targetFolder = targetFolderFor(fn);
							}

							if (null != targetFolder) {
								File destFile = new File(StoragePaths.basePath,targetFolder + fn);
								// The canonical destination must stay under basePath, and
								// otherwise the entry is skipped without a failure entry.
								if (destFile.getCanonicalPath().startsWith(StoragePaths.basePath)) {
									copyZipEntry(zipInputStream, fn, (int) entry.getSize(), destFile, buffer);
								}
							}
						}
					} catch (Exception e) {
						addFailure( fileName );
					}
				} else {

					String targetFolder = targetFolderFor(fileName);
					if (null != targetFolder) {
						File destFile = new File(StoragePaths.basePath, targetFolder + fileName);
						// The size is the one written for this Uri by the getDisplayNameAndSize
						// call at the top of the loop.
						copyUri(activity, uri, fileName, sizeHWrapper[0], destFile, buffer);
					} else {
						addFailure( fileName );
					}
				}
			}
		}

		/**
		 * will be run in background
		 */
		void runInBackground(Activity activity, Uri[] uris) {
			// importAll runs off the UI thread, and finish is posted back because it works with
			// dialogs.
			new Thread(new Runnable(){
				public void run(){
					importAll(activity, uris);

					activity.runOnUiThread(new Runnable(){
						public void run(){
							finish(activity);
						}
					});
				}
			}).start();
		}



		/**
		 * android 11이전에는 집 디렉토리 directory의 files 폴더에 저장
		 * android 11이후에는 maps에 저장
		 */
		String targetFolderFor(String fileName){

			String targetFolder;
			// Suffix checks are case-sensitive, so x.MAP returns null. For example, a.hgt goes to
			// vmaps/dem/ and b.sqlitedb to maps/, while usermap.txt must match the whole name.
			if (fileName.endsWith(".map") || fileName.endsWith(".xml") ){
				targetFolder = "vmaps/";
			} else if (fileName.endsWith(".hgt")){
				targetFolder = "vmaps/dem/";
			} else 	if (fileName.endsWith(".mbtiles") || fileName.endsWith(".sqlitedb")){
				targetFolder = "maps/";
			} else  if ( fileName.equals("usermap.txt")) {
				// files folder before android 11, maps folder after
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
					targetFolder = "files/";
				} else {
					targetFolder = "maps/";
				}

			} else {
				targetFolder = null;
			}
			return targetFolder;
		}

		/**
		 * On success the count is appended and the dialog closes after 1000 ms. With any failure
		 * the progress dialog closes at once and only the failed names are shown, without a count.
		 */
		protected void finish(Activity activity) {
			if (failures.length() == 0) {
				progress.appendMessage("" + copiedCount + " files copied successfully");
				progress.dismissDelayed(1000, null);
			}  else {
				progress.dismiss();
				AlertDialog.Builder errorBuilder = DialogHelper.newTitledBuilderWithText(activity, "파일 복사 실패 리스트");
				errorBuilder.setMessage(failures.toString());
				errorBuilder.setPositiveButton("확인", null);
				errorBuilder.create().show();
			}
		}

	}
}
