/*
 * Android helpers for reading a content URI's display name and size, turning a string preference
 * into a track line width in pixels, padding a view by system bar insets, and posting or
 * cancelling one notification. The notification methods share one fixed id and channel.
 */
package com.brilanix.android.nadeuli.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.app.NotificationCompat;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;

public abstract class UiHelper {

	/**
	 * Returns null when the cursor is null or empty or the query throws, in which case the
	 * exception is logged; try-with-resources closes the cursor.
	 */
	public static String getDisplayName(Context context, Uri uri) {
		final String column = OpenableColumns.DISPLAY_NAME;
		String displayName = null;
		try {
			try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					displayName = cursor.getString(0);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return displayName;
	}

	/**
	 * size must have at least one element; size[0] is written only when a row is found and is left
	 * unchanged otherwise.
	 */
	public static String getDisplayNameAndSize(Context context, Uri uri, int [] size) {
		final String column1 = OpenableColumns.DISPLAY_NAME;
		final String column2 = OpenableColumns.SIZE;
		String displayName = null;
		try {
			try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column1, column2}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					displayName = cursor.getString(0);
					size[0] = cursor.getInt(1);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return displayName;
	}

	/**
	 * The width is stored in dp with a default of 3; at density 2.75 that gives round(8.25) = 8
	 * px.
	 */
	public static int getTrackLineWidthPx(Context context, SharedPreferences prefs) {
		int widthDp = getIntPreference(prefs, "track_line_width_dp", 3);
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(widthDp * density);
	}

	public static void applySystemBarInsets(View view) {
		// Only from API 35 on; older versions keep their padding. The listener returns the insets
		// unconsumed, so they still reach child views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
					v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
					return insets;
				}
			});
		}
	}

	/**
	 * Removes the notification posted by showNotification, which uses the same id.
	 */
	public static void cancelNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(241212);
	}

	public static void showPermissionNotification(Context context, int iconId) {
		showNotification(context, iconId, "위치 권한을 허용해 주세요");
	}

	public static void showNotification(Context context, int iconId, String content) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is registered on every call; registering an existing channel id again does
		// not create a second channel.
		NotificationChannel channel = new NotificationChannel("noti_channel", "산길샘 알림", NotificationManager.IMPORTANCE_DEFAULT);
		notificationManager.createNotificationChannel(channel);
		Intent mainActivityIntent = new Intent(context, NMapViewer.class);
		// Tapping opens NMapViewer; FLAG_ONE_SHOT lets the pending intent fire once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainActivityIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new NotificationCompat.Builder(context, "noti_channel")
				.setSmallIcon(iconId)
				.setContentTitle("산길샘").setContentText(content).setContentIntent(contentIntent).setAutoCancel(true).build();
		// The fixed id makes each new notification replace the one already shown.
		notificationManager.notify(241212, notification);
	}

	public static int getIntPreference(SharedPreferences prefs, String name, final int default_value) {
		// The value is stored as a string; absent, empty, negative or non-numeric text gives the
		// default, so "5" yields 5 and "-2" the default.
		String str = prefs.getString(name, null);
		int ret = default_value;
		if (str != null && !str.isEmpty()) {
			try {
				ret = Integer.parseUnsignedInt(str);
			} catch (Exception ex) {
				// keep the default on unparsable values
			}
		}
		return ret;
	}
}
