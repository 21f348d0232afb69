/*
 * Runs on a received broadcast of any action and restarts the foreground services that saved state
 * says were active: the logger (saved status 1), location sharing (a shared location is selected),
 * and the location alarm (the "loc_alm" flag). On Android 14 and later it does not start a
 * service; it posts a tap-to-start notification instead and returns, so at most one notice is
 * shown and the checks after it are skipped.
 */
package com.brilanix.android.nadeuli.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.brilanix.android.nadeuli.R;
import app.storage.SharedLocationStore;

import com.brilanix.android.nadeuli.services.GPSLoggerService;
import com.brilanix.android.nadeuli.services.LocAlarmService;
import com.brilanix.android.nadeuli.services.LocShareService;

@SuppressLint("SuspiciousIndentation")
public class BootReceiver extends BroadcastReceiver {
    void showStartServiceNotice(Context ctx, int id) {
        String msg = "산길샘 서비스를 시작하려면 탭하세요.";
        UiHelper.showNotification(ctx, id, msg);
    }
    @Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        StringBuilder debug = new StringBuilder("Receive "+ action);
        int log_on = GPSLoggerService.readSavedStatus(context);
        // Only saved status 1 restarts the logger; any other value skips it.
        if(log_on == 1) {
            Intent serviceIntent;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                showStartServiceNotice(context, R.drawable.notification_icon);
                return;
            }
            else {
                serviceIntent = new Intent(context, GPSLoggerService.class);
                context.startForegroundService(serviceIntent);
            }
        }
        // shared location
        if(SharedLocationStore.getSelected(context)!=null) {
            Intent serviceIntent;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                showStartServiceNotice(context, R.drawable.share_icon);
                return;
            }
            else {
                serviceIntent = new Intent(context, LocShareService.class);
                context.startForegroundService(serviceIntent);
            }
        }
        // location alarm
        SharedPreferences prefs = context.getSharedPreferences("mapviewer.NMapViewer", Context.MODE_PRIVATE);
        boolean loc_alm = prefs.getBoolean("loc_alm", false);
        if(loc_alm) {
            Intent serviceIntent;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                showStartServiceNotice(context, android.R.drawable.ic_lock_idle_alarm);
                return;
            }
            else {
                serviceIntent = new Intent(context, LocAlarmService.class);
                // Read alarm location data from the shared Preferences
                double lon = (double) prefs.getInt("loc_lon", 0) / 1e7;
                double lat = (double) prefs.getInt("loc_lat", 0) / 1e7;
                String title = prefs.getString("loc_title", "alarm");
                serviceIntent.putExtra("lon", lon);
                serviceIntent.putExtra("lat", lat);
                serviceIntent.putExtra("title", title);
                context.startForegroundService(serviceIntent);
            }
        }
	}
}
