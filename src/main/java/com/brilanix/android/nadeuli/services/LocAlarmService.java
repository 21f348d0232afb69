/*
 * Runs as a foreground service that follows GPS fixes against one target point and sounds an alarm
 * once the device is within alarmDistance metres of it. onStartCommand reads the target, radius,
 * sound and duration from intent extras, refreshes the ongoing notification and posts message 4,
 * which starts slow GPS updates. Each fix goes to checkAlarmDistance. It either posts a message
 * that changes the update interval according to the remaining distance, or plays the alarm, stops
 * GPS and opens the map 30 seconds later. stateFlags records whether updates are requested and
 * which interval is active. Opening the map stops the service, and onDestroy ends the whole
 * process.
 */
package com.brilanix.android.nadeuli.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.UiHelper;

@SuppressLint("SuspiciousIndentation")
public class LocAlarmService extends Service {
    private final String channelId = "LocAlmCh";
    private LocationManager locationManager = null;
    /**
     * Bit 1 is set while GPS updates are requested. Bits 2, 4 and 8 mark the current interval of 1
     * s, 3 s or 30 s. onCreate resets all bits to 0.
     */
    private int stateFlags = 0;

    /**
     * Stays null until onStartCommand receives a nonzero lon and lat. onDestroy clears it.
     */
    private Location alarmLocation = null;
    float alarmVolume = 1.0f;
    /**
     * Radius in metres. The "alm_dist" extra replaces it on each start.
     */
    int alarmDistance = 25;
    /**
     * Kept in milliseconds. The "alm_duration" extra is given in seconds and multiplied by 1000,
     * so 30 becomes 30000.
     */
    int alarmDuration = 30*1000;
    /**
     * When null, playAlarm returns without sound.
     */
    Uri alarmUri = null;

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;

            float accuracy = location.getAccuracy();
            // A fix that arrives with no target stops the service.
            if (alarmLocation != null) {
                // distanceTo gives the distance in metres.
                double distance = alarmLocation.distanceTo(location);
                checkAlarmDistance(distance, accuracy);
            }
            else {
                stopForeground(true);
                stopSelf();
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Bound to the main looper. Interval changes, GPS stops and the map launch therefore all run
     * on the main thread in the order they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleAlarmMessage(msg);
        }
    };

    private PowerManager.WakeLock wakeLock = null;

    /**
     * showAlarmNotification calls this on every start, but the null check keeps at most one lock.
     * The partial wake lock keeps the CPU running with the screen off. It has no timeout and is
     * held until releaseWakeLock runs in onDestroy.
     */
    private void acquireWakeLock() {
        if (wakeLock != null)
            return;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sangilsaem:LocAlmSvc");
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Does nothing while bit 1 is set, so every interval change calls stopGpsUpdates first.
     * Without permission nothing is requested and bit 1 stays clear.
     */
    private void requestGpsUpdates(long time, float minDistance) {
        // bit 1: GPS updates already requested
        if ((stateFlags & 1) != 0)
            return;

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, minDistance, locationListener);
            stateFlags |= 1;
        }
    }

    /**
     * Clears only bit 1. The interval bits stay as they are.
     */
    private void stopGpsUpdates() {
        locationManager.removeUpdates(locationListener);
        stateFlags &= ~1;
    }

    // 0: stop tracking, 1: open the map, 4: start tracking,
    // 2/3/5: switch the GPS update interval (fast/mid/slow)
    protected void handleAlarmMessage(Message msg) {
        // Every message is handled on the main thread. Case 0 and the interval cases rely on
        // stopGpsUpdates clearing bit 1 so that a new request can go through.
        switch (msg.what) {
            case 0:
                stopGpsUpdates();
                break;

            case 1:
                Intent i = new Intent();
                i.setClass(this, NMapViewer.class);
                // NEW_TASK is required because the activity is started from a service context.
                // SINGLE_TOP reuses an instance that is already on top.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("alarm", true);

                startActivity(i);
                stopForeground(true);
                stopSelf();
                break;

            // Ignored when there is no target. Setting bit 8 marks the slow band, so
            // checkAlarmDistance does not post message 5 again while updates are already slow.
            case 4:
                if (alarmLocation != null) {
                    stateFlags |= 8;
                    requestGpsUpdates(30000, 0.0f);
                }
                break;

            case 2:
                stopGpsUpdates();
                // ~0xe clears bits 2, 4 and 8 before the new band bit is set. For example, 9 (GPS
                // plus slow) becomes 8 after the stop, then 0, then 2, and finally 3 once the
                // request succeeds.
                stateFlags = (stateFlags & ~0xe)
                        | 2;
                requestGpsUpdates(1000, 0);
                break;

            case 3:
                stopGpsUpdates();
                stateFlags = (stateFlags & ~0xe)
                        | 4;
                requestGpsUpdates(3000, 0);
                break;

            case 5:
                stopGpsUpdates();
                stateFlags = (stateFlags & ~0xe)
                        | 8;
                requestGpsUpdates(30000, 0);
                break;
        }
    }

    /**
     * A fix counts as outside when it is beyond the radius or its accuracy is 50 m or worse.
     * Outside fixes pick a band: under 200 m is fast, under 500 m is mid, anything else is slow. A
     * message is posted only when that band's bit is not set yet, and a pending copy is removed
     * first. For example, with radius 25, distance 300 and accuracy 10, message 3 is posted unless
     * bit 4 is set. A fix inside the radius with accuracy under 50 m plays the alarm and stops
     * GPS.
     */
    void checkAlarmDistance(double distance, float accuracy) {
        if ((distance > alarmDistance)
                || (accuracy >= 50.0f)) {
            if (distance < 200) {
                if ((stateFlags & 2) == 0) {
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                }
            } else if (distance < 500) {
                if ((stateFlags & 4) == 0) {
                    handler.removeMessages(3);
                    handler.sendEmptyMessage(3);
                }
            } else if ((stateFlags & 8) == 0) {
                handler.removeMessages(5);
                handler.sendEmptyMessage(5);
            }
        }
        else {
            playAlarm(this);
            handler.sendEmptyMessage(0);

            // Removing any pending message 1 keeps a single delayed map launch. The delay is a
            // fixed 30000 ms, not alarmDuration.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 30000);
        }
    }

    MediaPlayer player;

    /**
     * Creates a new MediaPlayer on each call and stores it in player. If the data source cannot be
     * set, the error is logged and the method returns silently. prepare runs synchronously before
     * playback starts.
     */
    public void playAlarm(Context context) {
        Uri uri = alarmUri;
        if (uri == null)
            return;

        player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
            uri = null;
        }

        if (uri == null)
            return;

        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.prepare();
            player.start();
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        player.setLooping(true);
        // The player is released after alarmDuration milliseconds. The null check covers the case
        // where onDestroy has already released it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.reset();
                    player.release();
                    player = null;
                }
            }
        }, alarmDuration);
    }

    /**
     * Builds ongoing notification 201, which opens NMapViewer, then takes the wake lock and moves
     * the service to the foreground. On Q and later it declares the location and media playback
     * types. If the system refuses with a SecurityException, a permission notice is shown and the
     * service stops.
     */
    void showAlarmNotification(String title) {
        final Intent notificationIntent = new Intent(this, NMapViewer.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // FLAG_UPDATE_CURRENT lets repeated calls with request code 0 update the same
        // PendingIntent.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

        String tickerText = "위치 알람";
        String notifyText = "Alarm Distance=" + alarmDistance;

        Notification.Builder b = new Notification.Builder(this, channelId);

        Notification n = b.setContentIntent(contentIntent)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setTicker(tickerText)
                .setContentTitle(title)
                .setContentText(notifyText)
                .build();

        // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from swiping the notification away.
        n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        acquireWakeLock();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(201, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
            catch (SecurityException ex) {
                UiHelper.showPermissionNotification(this, android.R.drawable.ic_lock_idle_alarm);
                stopForeground(true);
                stopSelf();
            }
        } else {
            startForeground(201, n);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        stateFlags = 0;
        alarmVolume = 1.0f;
        // Must be set before any message or fix reaches requestGpsUpdates or stopGpsUpdates.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before a notification is posted on channelId.
        nm.createNotificationChannel(new NotificationChannel(channelId,
                "위치 알람", NotificationManager.IMPORTANCE_DEFAULT));

        // Enters the foreground as soon as the service is created, before any start command is
        // read.
        showAlarmNotification("위치 알람");
    }

    @Override
    public void onDestroy() {
        Log.w("Nadeuli.LocAlarmService", "Destroying a LocAlm service");

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(201);

        // Dropping a pending message 4 prevents GPS from being requested again after this cleanup.
        handler.removeMessages(4);

        stopGpsUpdates();
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }

        alarmLocation = null;

        releaseWakeLock();
        super.onDestroy();

        // Ends the whole app process after cleanup, including anything else running in it.
        Process.killProcess(Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is read without a null check. START_REDELIVER_INTENT makes the system pass
        // the last intent again when it restarts the service.
        alarmDistance = intent.getIntExtra("alm_dist", 25);
        alarmDuration = intent.getIntExtra("alm_duration", 30)*1000;

        String uriStr = intent.getStringExtra("alm_sound_loc");
        // A missing or empty sound falls back to the default alarm, and then to the default
        // ringtone. Both can still yield null, in which case playAlarm stays silent.
        if ((uriStr == null) || (uriStr.isEmpty())) {
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmUri == null) {
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        else {
            alarmUri = Uri.parse(uriStr);
        }

        double lon = intent.getDoubleExtra("lon", 0), lat = intent.getDoubleExtra("lat", 0);
        // A zero on either coordinate means no new target. For example, lon 127.0 with lat 0 is
        // ignored. When an old target exists, only the notification is refreshed.
        if ((lon != 0) && (lat != 0)) {
            String title = intent.getStringExtra("title");
            if (title == null)
                title = "localm";

            // The provider string holds the title, which is read back when the notification is
            // refreshed.
            Location loc = new Location(title);
            loc.setLongitude(lon);
            loc.setLatitude(lat);
            alarmLocation = loc;

            showAlarmNotification(title);

            // Re-posting with a 500 ms delay folds rapid successive starts into a single start of
            // tracking.
            handler.removeMessages(4);
            handler.sendEmptyMessageDelayed(4, 500);
        }
        else if (alarmLocation != null) {
            showAlarmNotification(alarmLocation.getProvider());
        }

        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }
}
