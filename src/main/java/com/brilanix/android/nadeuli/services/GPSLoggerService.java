/*
 * Runs as a foreground Android service that records GPS fixes into a per-track binary file of
 * fixed 32-byte records, driven by commands from bound clients. startLogging on the binder stores
 * settings, opens the track writer when starting from idle, then posts the command code to a
 * main-looper Handler, which runs the refresh, pause, resume, stop or apply-settings step. Each of
 * those steps writes state, track id and settings to a 24-byte little-endian private file, and
 * onCreate reads it back so that a restarted process resumes or pauses the same track, or stops
 * itself. Location callbacks append records and sum distance, while optional text-to-speech
 * announces each whole kilometre and, through a Timer, elapsed time at an interval aligned to the
 * track start.
 */
package com.brilanix.android.nadeuli.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.brilanix.android.nadeuli.mapviewer.MsgActivity;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.GeoidUndulation;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.android.nadeuli.util.UiHelper;

import com.brilanix.android.nadeuli.R;
import app.storage.TrackDatabase;
import app.storage.TracksContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/* The service is started sticky, so it is restarted when it is killed.
To stop this service, do NOT stop it directly from the UI thread but
send a command (stop) to this service.
After a crash or kill, this service restores its saved state and resumes logging.
*/
public class GPSLoggerService extends Service {
    /**
     * The same id is used to create the channel in onCreate and to build every notification, so
     * the two must match.
     */
    private final String channelId = "GPStrackCh";

    private LocationManager locationManager = null;
    private NotificationManager notificationManager = null;

    private PowerManager.WakeLock wakeLock = null;
    /**
     * Guards removeUpdates so the listener is unregistered only after a successful registration.
     */
    private boolean locationUpdatesActive = false;

    /**
     * Null whenever no track file is open: while paused, after stop, after shutdown or after a
     * failed open.
     */
    private TrackDbWriter logger;
    private int trackId = -1;

    private int precision=2; // 0-dist & time 1-best MAX 1sec 2-real MAX 10m 3-static MAX 25m
    private int state = 3;   // 0-stopped 1-started 2-paused 3-idle
    /**
     * intervalSeconds and minDistance feed the location request only when precision is 0.
     */
    private int intervalSeconds=1;
    private int minDistance=10;
    private boolean keepAwake=false;
    /**
     * Set only while state is 1; when true, the notification summary shows the disabled text
     * instead of state and precision.
     */
    private boolean gpsDisabled=false;

    /**
     * Registered from the main thread (handler messages and onCreate), so these callbacks arrive
     * on the main looper.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;
            if (location.getTime() == 0)
                return; // No need to store the time 0 points.
            if (logger != null) {
                // The geoid offset is looked up once per writer, from the first fix with positive
                // altitude; earlier records subtract 0. A resumed track opens a new writer, so the
                // offset is looked up again.
                if (!logger.altitudeReady && location.getAltitude()>0) {
                    logger.altitudeReady=true;
                    logger.altitudeOffset = GeoidUndulation.getUndulation(GPSLoggerService.this,
                            location.getLatitude(), location.getLongitude(), false);
                }
                // For example, a total that moves from 1995 m to 2003 m changes the whole-km value
                // from 1 to 2 and triggers one announcement.
                float lastDist = logger.totalDistance;
                logger.writeRecord(location);
                // immediate distances may be less than 1 meter.
                // Announce only when the whole km value changes
                if (announceEnabled && (int)(lastDist/1000.f) != (int)(logger.totalDistance/1000.f)) {
                    announceDistance();
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Ignored while paused or idle, because no updates are wanted then.
            if (state == 1) {
                gpsDisabled = true;
                updateNotification();
                showMessage(getResources().getString(R.string.gpsDisabled));
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (state == 1) {
                gpsDisabled = false;
                updateNotification();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only logs the change; logging state and the notification are left alone.
            if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                String info = String.format("Provider %s changed to status %d", provider, status);
                Log.w("Nadeuli.GPSLoggerSvc", info);
            }
        }
    };

    // Shutting down the device receiver
    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        // Closing here and nulling logger means any later fixes are dropped instead of written to
        // a closed stream.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (logger != null){
                logger.close();
            }
            logger = null;
        }
    };

    // Handler
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        // Codes 0 to 3 are the command values passed to startLogging; 100 is posted by
        // startLogging only to apply new settings to a running track.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // Refresh
                    refreshLogging();
                    break;
                case 1: // Pause
                    pauseLogging();
                    break;
                case 2: // Resume
                    resumeLogging();
                    break;
                case 3: // Stop
                    stopTracking();
                    break;
                case 100: // Apply settings received from the client
                    applySettings();
                    break;
                default:
                    break;
            }
        }
    };

    // Binding
    private int bindCount = 0;
    /**
     * getLogCount reports the current track id whenever the service is not idle, and -1 when idle.
     */
    private final IBinder binder = new GpsLoggerRemote.GpsLoggerRemoteStub() {

        @Override
        public int getLogCount() {
            if (state != 3) {
                return trackId;
            } else {
                return -1;
            }
        }

        @Override
        public int startLogging(int command, int trackId, int precision, int interval,
                                int minimumDistance, boolean keepOn, int announceInterval, boolean announceEnabled) {
            // Command 0 both starts and reconfigures. If a track is already active, only message
            // 100 is posted and command 0 itself is not. From idle, a negative track id or a
            // failed file open leaves state at 3.
            if (command == 0) {
                // Apply all the settings
                GPSLoggerService.this.precision = precision;
                GPSLoggerService.this.intervalSeconds = interval;
                GPSLoggerService.this.minDistance = minimumDistance;
                GPSLoggerService.this.keepAwake = keepOn;
                // Minutes become milliseconds; for example, 5 gives 300000. Zero turns off the
                // periodic announcements.
                GPSLoggerService.this.announceIntervalMs = announceInterval*60000;
                GPSLoggerService.this.announceEnabled = announceEnabled;

                // If we are already tracking, only apply the settings
                if (GPSLoggerService.this.state != 3) {
                    handler.sendEmptyMessage(100); //apply settings
                    return state;
                }

                GPSLoggerService.this.trackId = trackId;
                if (GPSLoggerService.this.trackId < 0) return state;

                logger = new TrackDbWriter(GPSLoggerService.this.trackId);
                // output stays null only when opening the file threw inside the writer's
                // constructor.
                if (logger.output==null) {
                    logger = null;
                    showMessage("트랙 파일 생성에 실패 했습니다.\n다시 시도해 주시기 바랍니다.");
                    return state;
                }

                // State must already be 1 before command 0 is posted, because refreshLogging
                // returns early in any other state.
                GPSLoggerService.this.state = 1;
            }

            // The handler runs later, so for commands 1 to 3 the returned value is the state
            // before that command takes effect.
            handler.sendEmptyMessage(command);
            return state;
        }

        @Override
        public int getLoggingState() {
        	return state;
        }
    };

    /**
     * One file per track id, named Track<id>.data in the databases directory.
     */
    public static String getTrackFilePath(int trackId){
        return StoragePaths.getDatabasesDir() + "Track" + trackId + ".data";
    }

    /**
     * Record layout (ByteBuffer default big-endian): 0 epoch seconds, 4 longitude*1e7, 8
     * latitude*1e7, 12 speed, 16 accuracy, 20 altitude minus geoid offset, 24 cumulative distance
     * in metres, 28 flags. Only the first record after opening carries nonzero flags.
     */
    private static class TrackDbWriter{
        public boolean altitudeReady=false;
        public float altitudeOffset=0;
        FileOutputStream output;
        private final ByteBuffer recordBuffer;
        private Location lastLocation;
        /**
         * Bit 1 is the bit that setFlagPaused sets; a fresh file starts with both bits, so no
         * distance is added before the first fix.
         */
        private int recordFlags = 3; // bit 0: no distance from the previous point
        public float totalDistance=0f;
        public float altitude=0f;

        TrackDbWriter(int trackId){
            String fileName = GPSLoggerService.getTrackFilePath(trackId);
            recordBuffer = ByteBuffer.allocate(32);
            boolean appendMode = false;
            File toCreate = new File(fileName);
            totalDistance = 0.f;
            altitude = 0.f;
            try{
                // An existing file whose length is a multiple of 32 is appended to. For example,
                // 3200 bytes is 100 whole records; a 3210-byte file is instead reopened empty with
                // distance reset to 0. An existing empty file also counts as append mode, but
                // loadLastRecord finds nothing to load.
                appendMode = (toCreate.exists() && (toCreate.length() % 32==0));
                if (appendMode) {
                    loadLastRecord(toCreate);
                    // Bit 0 is cleared, so the first new fix adds its distance from the loaded
                    // last point, and the total carries across the gap.
                    recordFlags = 2;
                }
                output = new FileOutputStream(toCreate, appendMode);
            }catch (Exception e){
                Log.e("Nadeuli.GPSlogDbWr", "Could not open file "+e.getMessage());
            }
        }

        /**
         * Restores only position, altitude and running distance from the final 32 bytes, so a
         * reopened track continues its total instead of restarting at zero.
         */
        private void loadLastRecord(File toCreate) {
            if (!toCreate.canRead()) return;
            int fileLength = (int)toCreate.length();
            if (fileLength < 32) return;
            try {
                FileInputStream input = new FileInputStream(toCreate);
                ByteBuffer buffer = ByteBuffer.allocate(32);
                // Positions the stream at the start of the last record, offset fileLength - 32.
                input.skip(fileLength - 32); //skip to position
                input.read(buffer.array(), 0, 32); //read data
                lastLocation = new Location("db");
                lastLocation.setLongitude((double) buffer.getInt(4) / 1e7);
                lastLocation.setLatitude((double) buffer.getInt(8) / 1e7);
                totalDistance = buffer.getFloat(24);
                altitude = buffer.getFloat(20);
                input.close();
            } catch (Exception e) {
                Log.e("Nadeuli.GPSlogDbWr", "Could not read file "+e.getMessage());
            }
        }

        void writeRecord(Location location) {
            int value;
            // Milliseconds are truncated to whole seconds to fit the 4-byte int field.
            int time = (int)(location.getTime() / 1000); // epoch sec
            recordBuffer.putInt(0, time);

            // Scaling by 1e7 keeps about 1 cm of precision; 180 degrees gives 1.8e9, which still
            // fits below the int maximum of 2147483647.
            value = (int) (location.getLongitude() * 1e7); //longitude
            recordBuffer.putInt(4, value);

            value = (int) (location.getLatitude() * 1e7); //latitude
            recordBuffer.putInt(8, value);

            recordBuffer.putFloat(12, location.getSpeed()); //speed
            recordBuffer.putFloat(16, location.getAccuracy()); //accuracy
            // Kept in the field so announceStatus can speak the latest altitude.
            altitude = (float)location.getAltitude()-altitudeOffset;
            recordBuffer.putFloat(20, altitude); //altitude

            // Adds the straight-line metres from the previous fix, unless bit 0 marks this record
            // as having no predecessor to measure from.
            if (lastLocation != null && (recordFlags & 1) == 0) {
                totalDistance += lastLocation.distanceTo(location);
            }
            lastLocation = location;
            recordBuffer.putFloat(24, totalDistance); //distance

            recordBuffer.putInt(28, recordFlags);
            // Cleared after each write so the flags mark only the first record after opening.
            recordFlags = 0;

            try {
                // A failed write is logged and that record is lost; logging continues with the
                // next fix.
                output.write(recordBuffer.array(),0, 32 );
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }
        }

        public void close(){
            try {
                output.close();
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }
        }

        void setFlagPaused(){
            recordFlags |= 2;
        }
    }

    // Providing available states
    @Override
    public IBinder onBind(Intent intent)
    {
        // bindCount decides in showMessage whether to open an activity or post a notification.
        bindCount++;
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Idle is set first, so if restoreState finds nothing to resume the service stays idle
        // while it stops itself.
        state = 3; //idle

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        String name = "산길샘 트래킹";
        NotificationChannel mChannel = new NotificationChannel(channelId, name,NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager.createNotificationChannel(mChannel);

        // Do this after all other initializations
        restoreState();

        // Close the track file when the device shuts down
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        // Registered even when restoreState has called stopSelf, which keeps the unconditional
        // unregister in onDestroy valid.
        registerReceiver(shutdownReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(shutdownReceiver);

        // If the WakeLock is still on, release it
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        removeLocationUpdates();
        // 204 is the id that updateNotification passes to startForeground.
        notificationManager.cancel(204);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky restart recreates the service after a kill, and onCreate then restores the saved
        // track; the intent itself carries nothing used here.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount--;
        return super.onUnbind(intent);
    }

    /**
     * Order matters: state becomes 2 before updateNotification so the paused text is shown, and
     * before saveState so a restart restores a paused track. The file is closed and reopened in
     * append mode on resume.
     */
    private void pauseLogging() {
        if (state != 1) return;

        state = 2;
        releaseWakeLock();
        removeLocationUpdates();
        updateNotification();
        saveState();

        if (logger != null) logger.close();
        logger = null;
        stopTts();
    }

    private void releaseWakeLock(){
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * State is set to 1 first, because requestLocationByPrecision only acts in state 1.
     * Announcements start before the writer exists, which is harmless because announceStatus
     * returns while logger is null.
     */
    private void resumeLogging() {
        if (state != 2) return;

        state = 1;
        acquireWakeLock();
        requestLocationByPrecision();
        updateNotification();
        saveState();

        if (logger != null) logger.close();
        logger = null;
        startAnnouncements(this);

        if (trackId >= 0) {
            logger = new TrackDbWriter(trackId);
            if (logger.output==null) {
                logger = null;
                showMessage("트랙 파일 생성 실패로 기록을 계속할 수 없습니다.");
                stopTracking();
                return;
            }
            // Marks the first record after the pause through bit 1 of the flags.
            logger.setFlagPaused();
        }
    }

    private void requestLocationByPrecision(){
        if (state != 1) return;
        // Precision 0 uses the user's settings, for example interval 5 and minDistance 10 gives a
        // request every 5000 ms and 10 m. Precisions 1 to 3 use 1 s with 5, 10 or 25 m. The same
        // value indexes precisionNames in updateNotification.
        switch(precision){
            case 0:
                requestLocation(intervalSeconds*1000L, minDistance);
                break;
            case 1:
                requestLocation(1000L, 5F);
                break;
            case 2:
                requestLocation(1000L, 10F);
                break;
            case 3:
                requestLocation(1000L, 25F);
                break;
            default:
                Log.e("Nadeuli.GPSLoggerSvc", "Unknown precision "+precision);
        }
    }

    private void requestLocation(long timePeriodMs, float minDistMeters) {
        // Drops the current registration so the listener is registered only once, with the new
        // parameters.
        if (locationUpdatesActive)
            locationManager.removeUpdates(locationListener);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "위치 권한이 없습니다", Toast.LENGTH_LONG).show();
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, timePeriodMs, minDistMeters, locationListener);
        locationUpdatesActive = true;
    }

    /**
     * Runs after startLogging sets state 1, and whenever command 0 is resent during tracking; it
     * reapplies the wake lock, location request, notification, saved state and announcements.
     */
    private void refreshLogging() {
        if (state != 1) return;

        acquireWakeLock();
        requestLocationByPrecision();
        updateNotification();
        saveState();
        startAnnouncements(this);
    }

    private void removeLocationUpdates() {
        if (locationUpdatesActive) locationManager.removeUpdates(locationListener);
        locationUpdatesActive = false;
    }

    /**
     * State 3 is saved first, so a later restart finds no track to resume and the service stops
     * itself.
     */
    private void stopTracking(){
        state = 3;
        if (logger != null) logger.close();
        logger = null;
        trackId = -1;
        saveState();
        releaseWakeLock();
        removeLocationUpdates();
        stopForegroundNotification();
        stopTts();
    }

    private void stopForegroundNotification() {
        stopForeground(true); // true: also remove the notification
    }

    /**
     * Runs for an active or paused track. The location request is skipped while paused because
     * requestLocationByPrecision needs state 1. TTS is stopped only when both announcement kinds
     * are off; otherwise it is created, or only the timer is rescheduled when an interval is set.
     */
    private void applySettings() {
        saveState();
        requestLocationByPrecision();
        updateNotification();
        if (announceIntervalMs <= 0 && !announceEnabled) { //방향 및 경과 시간 알림 비활성화
            if (tts!=null) stopTts();
        }else {
            if (tts == null){
                startAnnouncements(this); //Create a new instance
            } else if(announceIntervalMs > 0){
                //Just reschedule for the new interval
                scheduleAnnouncements();
            }
        }
    }

    /**
     * Returns a little-endian buffer holding the whole private state file, or null when the file
     * is missing, shorter than the 24 bytes saveState writes, or read only partly.
     */
    public static ByteBuffer readStateFile(Context ctx){
        try{
            FileInputStream input = ctx.openFileInput("GPSLoggerService");
            try{
                ByteBuffer buffer = ByteBuffer.allocate(input.available());
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int readBytes = input.read(buffer.array());
                if (readBytes < 24){
                    return null;
                }
                if (readBytes != buffer.capacity()){
                    //corrupt file
                    return null;
                }
                return buffer;
            }finally {
                input.close();
            }
        }catch (Exception e){
            return null;
        }
    }

    private void acquireWakeLock() {
        // Does nothing when a lock is already held, so turning keepAwake on while tracking takes
        // effect only when no lock exists.
        if (wakeLock != null) return;

        if(keepAwake) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sangilsam:GPSLogSvc");
                wakeLock.acquire();
            }
        }
    }

    private void saveState() {
        // State file layout: byte 0 state, byte 1 keepAwake, byte 2 announceEnabled, byte 3 zero,
        // then ints at 4 trackId, 8 precision, 12 interval seconds, 16 min distance, 20 announce
        // interval in ms. Write errors are ignored, leaving the previous file.
        ByteBuffer buffer = ByteBuffer.allocate(24); //fixed size
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) state);
        buffer.put(1, keepAwake? (byte)1 : (byte)0);
        buffer.put(3, (byte)0); //filler
        buffer.putInt(4, trackId);
        buffer.putInt(8, precision);
        buffer.putInt(12, intervalSeconds);
        buffer.putInt(16, minDistance);
        buffer.putInt(20, announceIntervalMs);
        buffer.put(2, announceEnabled? (byte)1 : (byte)0);

        try{
            FileOutputStream output = openFileOutput("GPSLoggerService", Context.MODE_PRIVATE);
            try {
                output.write(buffer.array());
            }finally {
                output.close();
            }
        }catch (Exception e){
        }
    }

    private void restoreState() {
        ByteBuffer buffer = readStateFile(this);
        if (buffer == null) {
            stopForegroundNotification();
            stopSelf();
            return;
        }

        byte b = buffer.get(0);
        // If we were not tracking anything or an invalid file
        if (b != 0x01 && b != 0x02) {
            stopForegroundNotification();
            stopSelf();
            return;
        }
        Log.w("Nadeuli.GPSLoggerSvc", "Recovering from a crash or kill and restoring state.");

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
            showLocationPermissionNotice();
            // The service stops, and the saved state is left unchanged.
            stopForegroundNotification();
            stopSelf();
            return;
        }
        state = b;
        trackId = buffer.getInt(4);
        precision = buffer.getInt(8);
        intervalSeconds = buffer.getInt(12);
        minDistance = buffer.getInt(16);
        keepAwake = (buffer.get(1)==0x01);
        announceIntervalMs = buffer.getInt(20);
        announceEnabled = (buffer.get(2)==0x01);

        // State is set to the opposite value on purpose, because resumeLogging acts only from 2
        // and pauseLogging only from 1. A saved 1 becomes a full resume that reopens the file; a
        // saved 2 becomes a pause that shows the paused notification.
        if(b == 0x01) {
            // Resume logging
            state = 2;
            resumeLogging();
        } else {
            // Paused
            state = 1;
            pauseLogging();
        }
    }

    /**
     * Lets other components read the saved state without binding. Returns 3 (idle) when the file
     * is unreadable, and otherwise the raw state byte.
     */
    public static byte readSavedStatus(Context context) {
        ByteBuffer buffer = readStateFile(context);
        if (buffer==null) {
            return 0x03;
        }
        return buffer.get(0);
    }

    Notification.Builder buildNotification(){
        Intent intent = new Intent(this, NMapViewer.class);
        // Tapping the notification opens the map viewer for this track through a content URI
        // ending in the track id.
        Uri uri = ContentUris.withAppendedId(TracksContract.contentUri, trackId);
        intent.setData(uri);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, channelId)
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(getResources().getString(R.string.notificationTicker))
                .setContentTitle(getResources().getString(R.string.notificationTitle));
    }

    void startAnnouncements(Context context){
        // Does nothing unless periodic or per-kilometre announcements are on, and only for a
        // positive track id.
        if (announceIntervalMs <= 0 && !announceEnabled)
            return; //Announcement is disabled
        if (trackId <= 0)
            return; //no track to announce

        // Any previous TTS engine and timer are shut down before a new engine is created.
        stopTts();

        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(Locale.KOREA);
                }
            }
        });

        // Track Start Time
        long startTime[] = new long[1];
        // The name is returned and the start time is written into startTime[0]. When the name is
        // null, the current time is used as the start.
        String title = TrackDatabase.getTrackName(trackId, startTime);
        long currTime = System.currentTimeMillis();
        if (title != null){
            trackStartTime = startTime[0];
        }else{
            trackStartTime = currTime;
        }

        if (announceIntervalMs > 0)
            scheduleAnnouncements();
    }

    private long trackStartTime;
    /**
     * Runs on the timer's daemon thread. The text is spoken twice with 500 ms of silence between,
     * and QUEUE_FLUSH drops anything still pending.
     */
    void announceStatus(){
        // Read once: pause and stop clear both fields on the main thread while this runs on the
        // timer's thread.
        TextToSpeech tts = this.tts;
        TrackDbWriter logger = this.logger;
        if (tts == null || logger ==null) return;
        long currTime = System.currentTimeMillis();
        long diff = (currTime - trackStartTime);
        String currTimeText = new SimpleDateFormat("HH시 mm분,",Locale.KOREA).format(currTime);
        // For example, diff = 5400000 ms is 90 minutes, giving 1 hour and 30 minutes. A zero part
        // is left out of the text.
        int diffHours = (int)((diff / 60000L) / 60L);
        int diffMinutes = (int)((diff / 60000L) % 60L);
        String distText = String.format(Locale.KOREA,
                "거리 %.1fkm, 고도 %dm 입니다", logger.totalDistance / 1000f, (int)logger.altitude);

        String text = ((diffHours != 0) ? String.format(Locale.KOREA, "%d시간 ", diffHours) : "")
                +((diffMinutes != 0) ? String.format(Locale.KOREA, "%d분 ", diffMinutes):"")
                +"지났습니다. 현재 시각 "+currTimeText + distText;
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "logging");
        tts.playSilentUtterance(500L, TextToSpeech.QUEUE_ADD, "logging");
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, "logging");
    }

    /**
     * Called from the location callback, where logger is non-null; 2003 m is spoken as 2 km.
     */
    void announceDistance(){
        if (tts == null) return;
        String distText = String.format(Locale.KOREA, ",%d Km 지났습니다.",
                (int)(logger.totalDistance / 1000f));

        long currTime = System.currentTimeMillis();
        distText += new SimpleDateFormat("현재 시각 HH시 mm분 입니다.",Locale.KOREA).format(currTime);
        tts.speak(distText, TextToSpeech.QUEUE_FLUSH, null, "logging");
        tts.playSilentUtterance(500L, TextToSpeech.QUEUE_ADD, "logging");
        tts.speak(distText, TextToSpeech.QUEUE_ADD, null, "logging");
    }

    void showMessage(String msg){
        // With no client bound, the message goes to a notification; otherwise MsgActivity is
        // launched through a one-shot PendingIntent, and failures are ignored.
        if (bindCount < 1) {
            UiHelper.showNotification(this, R.drawable.notification_icon, msg);
            return;
        }
        Intent intent = new Intent(this, MsgActivity.class);
        intent.putExtra("msg", msg);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pi.send();
        }catch (Exception e){
        }
    }

    void showLocationPermissionNotice(){
        String msg = "위치 권한을 허용해 주세요\n\n" +
                "시스템 설정앱 -> 애플리케이션 -> 산길샘[나들이] -> 권한 -> 위치 -> 앱 사용 중에만 허용";
        showMessage(msg);
    }

    void stopTts(){
        if (tts != null) {
            // The timer is cancelled only inside this branch, so it is torn down only together
            // with an existing TTS engine.
            if (timer!=null){
                timer.cancel();
                timer.purge();
                timer = null;
            }
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * Callers invoke this only when announceIntervalMs > 0; the modulo below needs a nonzero
     * interval.
     */
    void scheduleAnnouncements(){
        if (timer!=null){
            timer.cancel();
            timer.purge();
        }
        timer = new Timer("Logging Status", true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                announceStatus();
            }
        };
        long startTime = System.currentTimeMillis();
        // Aligns announcements to whole intervals since the track start. For example, an interval
        // of 600000 with 1450000 ms elapsed leaves 250000, so the first fires after 350000. With
        // 1199500 elapsed the result is 500 ms, which is under a second, so 600000 is added to
        // give 600500.
        long firstTime = announceIntervalMs - ((startTime - trackStartTime) % announceIntervalMs);
        if (firstTime < 1000L) { // Too short
            firstTime += announceIntervalMs;
        }
        timer.scheduleAtFixedRate(task, firstTime, announceIntervalMs);
    }

    private Timer timer = null;
    /**
     * In milliseconds; 0 means no periodic status announcements.
     */
    private int announceIntervalMs = 0;
    private TextToSpeech tts = null;
    private boolean announceEnabled = false;

    void updateNotification(){
        Notification.Builder builder = buildNotification();
        String precisionTexts[] = getResources().getStringArray(R.array.precisionNames);
        String stateTexts[] = getResources().getStringArray(R.array.stateNames);
        String pStr = precisionTexts[precision];
        // State must be 1 to 3 here, because it indexes stateNames at state - 1.
        String stateStr = stateTexts[state-1];
        String summary = gpsDisabled
                ? getResources().getString(R.string.gpsDisabled)
                : getResources().getString(R.string.trackingStatus, stateStr, pStr);
        builder.setContentText(summary);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Logging keeps the wake lock requested on every notification refresh; acquireWakeLock
        // itself still checks keepAwake.
        if (state == 1) acquireWakeLock();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // On Q and later the location foreground type is declared. A SecurityException,
                // such as one from missing location permission, is turned into the permission
                // notice.
                startForeground(204, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            }catch (SecurityException e){
                showLocationPermissionNotice();
            }
        } else {
            startForeground(204, notification);
        }
    }
}
