/*
 * Saves a view's drawing cache as a quality-50 JPEG to screenshot.jpg in the external cache
 * directory, overwriting the last one. It then sends the file with an ACTION_SEND intent bound to
 * one fixed app package. Failures, including that app being absent, are logged.
 */
package com.brilanix.android.nadeuli.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public abstract class ScreenshotShare {

	public static void shareScreenshot(Context context, View view) {
		view.setDrawingCacheEnabled(true);
		try {
			File file = new File(context.getExternalCacheDir(), "screenshot.jpg");
			Bitmap bitmap = view.getDrawingCache();
			try (FileOutputStream fos = new FileOutputStream(file, false)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, file));
			share.setPackage("com.kakao.talk");
			context.startActivity(share);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		// Runs after success or failure alike.
		view.setDrawingCacheEnabled(false);
	}
}
