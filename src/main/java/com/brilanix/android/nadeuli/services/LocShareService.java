/*
 * Runs as a foreground service that shares this device's location with the group selected in
 * SharedLocationStore. updateShareState runs on every start. It compares the selection with the
 * static sharing flag, registers or unregisters the screen-on and "NadeuliShareLocSvc" command
 * receivers, and initialises LocationUploader with the group details. Location work goes through a
 * main-thread handler. Message 2 starts network updates, and message 4 sends a fresh GPS fix or
 * else turns on Wi-Fi and requests GPS and network updates. Each burst ends when the first
 * accepted fix posts message 0, or when message 1 fires after 60 s and sends the best last
 * location. Uploads and commands run on new threads. The static shareFlags records what is
 * currently active.
 */
package com.brilanix.android.nadeuli.services;

import push.FcmTopicHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import app.storage.SharedLocationStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.LocationUploader;
import com.brilanix.android.nadeuli.util.UiHelper;

import com.brilanix.android.nadeuli.R;

@SuppressLint("SuspiciousIndentation")
public class LocShareService extends Service {
    private final String channelId = "LocShareCh";
    // bits: 1 GPS updates, 2 network updates, 4 Wi-Fi enabled by this service, 8 receivers registered
    private static int shareFlags = 0;
    private LocationManager locationManager = null;
    /**
     * Static, and set in onCreate from the application context.
     */
    private static WifiManager wifiManager = null;
    /**
     * Created in onCreate only when wifiManager is not null. It is not reference counted, so one
     * release undoes any number of acquires.
     */
    private static WifiManager.WifiLock wifiLock = null;

    /**
     * Static, and reset to false in onCreate. updateShareState compares the current selection with
     * it to detect a change.
     */
    private static boolean sharing = false;
    /**
     * Loaded or generated by loadMyId, then passed to LocationUploader.init.
     */
    private static long myId = 0;

    /**
     * Created in onCreate before any receiver is registered or any update is requested, so the
     * listeners and receivers can post to it.
     */
    private Handler handler;

    /**
     * Starts a new thread for each broadcast, so onReceive returns at once. handleCommand
     * therefore runs off the main thread and can overlap with other commands.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    handleCommand(intent);
                }
            })).start();
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-on starts a network-location burst, unless network updates are already
            // active.
            if ((shareFlags & 2) == 0)
                handler.sendEmptyMessage(2);
        }
    };

    LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            if (location == null)
                return;

            // The first GPS fix posts message 0, which stops all updates and cancels the 60 s
            // timeout. Each burst therefore reports one fix, with subtype 71.
            handler.sendEmptyMessage(0);
            sendLocation(location, 71);
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            // Network fixes coarser than 200 m are dropped and do not end the burst. For example,
            // accuracy 350 is ignored while 120 is reported with subtype 78.
            if (location == null || (location.getAccuracy() > 200.0f))
                return;

            handler.sendEmptyMessage(0);
            sendLocation(location, 78);
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * The id is kept under "my_id". On first run it becomes the current time in milliseconds,
     * saved with apply.
     */
    private void loadMyId() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        myId = pref.getLong("my_id", 0);
        if (myId == 0) {
            myId = System.currentTimeMillis();

            final SharedPreferences.Editor edit = pref.edit();
            edit.putLong("my_id", myId);
            edit.apply();
        }
    }

    /**
     * An existing GPS registration is removed first, so a second call replaces the interval
     * instead of adding another listener. Without permission a toast is shown and no request is
     * made.
     */
    private void requestGpsUpdates(long time, float minDistance) {
        if ((shareFlags & 1) != 0)
            locationManager.removeUpdates(gpsListener);

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "위치 권한이 없습니다", Toast.LENGTH_LONG).show();
            return;
        }

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, minDistance, gpsListener);
        shareFlags |= 1;
    }

    private void requestNetworkUpdates(long time, float minDistance) {
        if ((shareFlags & 2) != 0)
            locationManager.removeUpdates(networkListener);

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "위치 권한이 없습니다", Toast.LENGTH_LONG).show();
            return;
        }

        // requestLocationUpdates throws when the provider does not exist. Bit 2 is set only after
        // the request succeeds.
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, time, minDistance, networkListener);
            shareFlags |= 2;
        }
        catch (RuntimeException ex) {
            ErrorLogger.logException(ex);
        }
    }

    private void stopGpsUpdates() {
        locationManager.removeUpdates(gpsListener);
        shareFlags &= ~1;
    }

    /**
     * Releases the Wi-Fi lock and stops network updates. If this service turned Wi-Fi on (bit 4),
     * it turns Wi-Fi off again unless Wi-Fi has reached COMPLETED, leaving a finished connection
     * running. Called when a burst ends, when the sharing state is applied, and on destroy.
     */
    private void releaseShareLocks() {
        wifiLock.release();

        locationManager.removeUpdates(networkListener);
        shareFlags &= ~2;

        if ((shareFlags & 4) != 0) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                SupplicantState state = info.getSupplicantState();
                if (state != SupplicantState.COMPLETED)
                    wifiManager.setWifiEnabled(false);
            }
            shareFlags &= ~4;
        }
    }

    /**
     * Sharing is on exactly when a group is selected. Receivers are applied, and a burst started
     * when turning on, only on a change. While sharing, every call re-initialises LocationUploader
     * and refreshes the notification.
     */
    private void updateShareState() {
        SharedLocationStore.SharedLocation selected = SharedLocationStore.getSelected(this);

        boolean newSharing = selected != null;
        boolean sharingChanged = (sharing != newSharing);
        sharing = newSharing;

        if (sharingChanged) {
            applyShareState();

            if (sharing && ((shareFlags & 2) == 0))
                handler.sendEmptyMessage(2);
        }

        if (sharing && selected != null) {
            LocationUploader.init(this, selected.alias, selected.title, selected.password, myId);
            showShareNotification(selected.title);
        }
    }

    /**
     * Each call uploads on its own new thread. onDestroy passes a null location with subtype 100.
     */
    void sendLocation(final Location location, final int subtype)
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                LocationUploader.reportLocation(location, subtype);
            }
        })).start();
    }

    /**
     * Runs on the receiver's worker thread. Commands 102 and 113 report the best last location and
     * broadcast it, except that 113 only rebroadcasts once LocationUploader.lastMessage exists.
     * Command 81 sends a heartbeat and broadcasts. Command 67 builds a message from the given
     * coordinates with the current time. A missing cmd (0) or any other value does nothing.
     */
    void handleCommand(Intent intent)
    {
        int cmd = intent.getIntExtra("cmd", 0);
        // The command is logged cast to a char.
        Log.d("Nadeuli.LocShareService", "OnReceiveShared cmd=" + (char)cmd);

        if ((cmd == 102) ||
                (cmd == 113)) {
            if ((cmd != 113) ||
                    (LocationUploader.lastMessage == null)) {

                // Unlike the handler path, this reports synchronously on the command thread.
                Location loc = LocationUploader.getBestLastLocation(this, locationManager);
                LocationUploader.reportLocation(loc, cmd);
                LocationUploader.broadcastLocation(this, cmd);
            }
            else
                LocationUploader.broadcastLocation(this, cmd);
        }
        else if (cmd == 81) {
            LocationUploader.sendHeartbeat();
            LocationUploader.broadcastLocation(this, cmd);
        }
        else if (cmd == 67) {
            long time = System.currentTimeMillis();
            double lon = intent.getDoubleExtra("lon", 0), lat = intent.getDoubleExtra("lat", 0);

            String loc = LocationUploader.buildLocationMessage(lon, lat, time,
                    "loc", LocationUploader.deviceId + ": 위치 공유");

            // A message that could not be encrypted (no key or IV yet) is not sent as "null".
            boolean posted = loc != null && LocationUploader.checkPresence(loc);

            // The broadcast carries 67 when the message was built and checkPresence succeeded, and
            // 99 otherwise.
            cmd = posted ? 67
                    : 99;

            LocationUploader.broadcastLocation(this, cmd);
        }
    }

    /**
     * If the first unregister throws, the second is skipped. The exception is logged, and bit 8 is
     * cleared either way.
     */
    void unregisterScreenReceivers()
    {
        try {
            unregisterReceiver(screenReceiver);
            unregisterReceiver(commandReceiver);
        } catch (RuntimeException ex) {
            ErrorLogger.logException(ex);
        }
        shareFlags &= ~8;
    }

    /**
     * Bit 8 lets applyShareState and onDestroy know whether there are receivers to unregister.
     */
    void registerScreenReceivers()
    {
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        // API 33 and up require an export flag; NOT_EXPORTED limits the command broadcast to this
        // app. Below 33 the app's own signature permission does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(commandReceiver, new IntentFilter("NadeuliShareLocSvc"),
                  Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(commandReceiver, new IntentFilter("NadeuliShareLocSvc"),
                  getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        shareFlags |= 8;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Static flags survive from an earlier instance in the same process, so they are reset for
        // the new instance, which has no updates or receivers yet.
        shareFlags = 0;
        sharing = false;

        NotificationChannel channel = new NotificationChannel(channelId,
                "위치 공유", NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);

        // Enters the foreground at once with an empty group title. updateShareState later fills in
        // the title.
        showShareNotification("");

        // OUR MESSAGE HANDLER
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // A fix was accepted, so the burst ends early and the pending timeout is
                    // cancelled.
                    case 0:
                        releaseShareLocks();
                        handler.removeMessages(1);

                        if ((shareFlags & 1) != 0) {
                            stopGpsUpdates();
                        }
                        break;

                    // The 60 s timeout fired: the best last known location is sent with subtype
                    // 84, then the burst ends the same way as in case 0.
                    case 1:
                        Location loc = LocationUploader.getBestLastLocation(LocShareService.this, locationManager);
                        sendLocation(loc, 84);
                        releaseShareLocks();
                        handler.removeMessages(1);

                        if ((shareFlags & 1) != 0) {
                            stopGpsUpdates();
                        }
                        break;

                    // Requests network-only updates with no minimum time or distance. A timeout is
                    // armed that ends the burst after 60 s if no accepted fix arrives first.
                    case 2:
                        requestNetworkUpdates(0, 0);
                        handler.sendEmptyMessageDelayed(1,
                                60000);
                        break;

                    // Query handling. A GPS last-known fix less than 15000 ms old is sent
                    // directly, with no burst; for example, a fix 9000 ms old is sent, while one
                    // 20000 ms old falls through. Otherwise Wi-Fi is enabled and checked up to
                    // five times, 500 ms apart (2.5 s). Bit 4 is set once setWifiEnabled returns
                    // without throwing. Then GPS and network updates start, the 60 s timeout is
                    // armed and the Wi-Fi lock is taken.
                    case 4:
                        Location gloc = null;

                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED)
                            gloc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (gloc != null) {
                            long age = System.currentTimeMillis() - gloc.getTime();
                            if (age < 15000)
                            {
                                sendLocation(gloc, 71);
                                // Leaves handleMessage, so no updates, timeout or lock are
                                // started.
                                return;
                            }
                        }

                        if (!wifiManager.isWifiEnabled()) {
                            try {
                                wifiManager.setWifiEnabled(true);

                                for (int i = 0; i < 5; i++) {
                                    Thread.sleep(500);
                                    if (wifiManager.isWifiEnabled())
                                        break;
                                }

                                shareFlags |= 4;
                            } catch (Exception ex) {
                                ErrorLogger.logException(ex);
                            }
                        }

                        if ((shareFlags & 1) == 0) {
                            requestGpsUpdates(0, 0);
                        }

                        requestNetworkUpdates(0, 0);
                        handler.sendEmptyMessageDelayed(1,
                                60000);

                        wifiLock.acquire();
                        break;
                }
            }
        };

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "wifilock");
            wifiLock.setReferenceCounted(false);
        }

        // The id must be loaded before updateShareState passes it to LocationUploader.init.
        loadMyId();
        FcmTopicHelper.init(this);

        // The token arrives asynchronously and is passed to LocationUploader.updateTag. A failure
        // is only logged.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful())
                                {
                                    Log.w("Nadeuli.LocShareService", "Fetching FCM registration token failed", task.getException());
                                    return;
                                }
                                String token = task.getResult();

                                LocationUploader.updateTag(LocShareService.this, token);
                            }
                        });
    }

    @Override
    public void onDestroy() {
        Log.w("Nadeuli.LocShareService", "Destroying a LocShare service");

        // LocationUploader is reset before the final upload with subtype 100 is started on its own
        // thread.
        LocationUploader.reset();

        sendLocation(null, 100);
        // Receivers are unregistered only if bit 8 shows they were registered.
        if ((shareFlags & 8) != 0)
            unregisterScreenReceivers();

        stopGpsUpdates();
        releaseShareLocks();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(203);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system may restart the service with a null intent. Even then,
        // updateShareState still runs.
        if (intent != null) {
            if (intent.getBooleanExtra("query", false))
            {
                // A "query" start posts message 4 after 500 ms. Any other start only forwards an
                // FCM token, if one is present.
                handler.sendEmptyMessageDelayed(4, 500);
            }
            else {
                String token = intent.getStringExtra("FcmToken");
                if (token != null)
                    LocationUploader.updateTag(this, token);
            }
        }

        updateShareState();
        return START_STICKY;
    }

    /**
     * Posts ongoing notification 203 naming the group, which opens NMapViewer when tapped. On Q
     * and later it declares the location foreground type. If the system refuses with a
     * SecurityException, a permission notice is shown and the service stops.
     */
    void showShareNotification(String title) {
        final Intent notificationIntent = new Intent(this, NMapViewer.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

        String tickerText = "위치공유 시작";
        String notifyText = "'" + title + "'그룹 멤버들과 위치를 공유합니다";

        Notification.Builder b = new Notification.Builder(this, channelId);

        Notification n = b.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.share_icon)
                .setTicker(tickerText)
                .setContentTitle("위치공유")
                .setContentText(notifyText)
                .build();

        n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(203, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            }
            catch (SecurityException ex) {
                UiHelper.showPermissionNotification(this, R.drawable.share_icon);
                stopForeground(true);
                stopSelf();
            }
        } else {
            startForeground(203, n);
        }
    }

    /**
     * Registers receivers when sharing turns on and unregisters them when it turns off, checking
     * bit 8 each time. Both branches then end any running burst by releasing the locks and
     * stopping GPS.
     */
    void applyShareState() {
        if (sharing) {
            if ((shareFlags & 8) == 0)
                registerScreenReceivers();
        } else {
            if ((shareFlags & 8) != 0)
                unregisterScreenReceivers();
        }

        releaseShareLocks();
        if ((shareFlags & 1) != 0)
            stopGpsUpdates();
    }
}
