/*
 * Runs as a foreground location service that watches GPS fixes against a stored track and its
 * waypoints, and raises sounds or speech when the user comes near them or strays from the track.
 * onStartCommand reads alarm settings from the intent, loads track vertices and waypoints as pixel
 * coordinates, derives squared pixel thresholds, and posts message 4 to start GPS updates. Each
 * fix flows through onLocationChanged into one of two paths: route following (routeTrackDistance
 * plus announceWaypoints) or the plain alarm path (waypointDistance and trackDistance). The
 * resulting distance feeds notifyDistance, which posts handler messages that change the GPS update
 * rate. State such as currentIndex, onRoute, atSegmentEnd and waypointIndex carries between fixes,
 * so later searches start near the last match.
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
import android.graphics.Point;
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
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.UiHelper;

import app.map2.BaseMapSource;
import app.storage.MemoDb;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

@SuppressLint("SuspiciousIndentation")
public class LocTraceService extends Service {

    /**
     * The low four bits record the current GPS rate band set by handleAlarmMessage: 1 is the
     * nearest band, then 2, then 4, and 8 is the farthest. The field is static, so it is shared by
     * every instance in the process.
     */
    private static int alarmFlags;
    /**
     * Counts fixes that asked for a slower band; notifyDistance only switches to a slower band
     * once this exceeds 2.
     */
    private static int alarmCounter;
    private final String channelId = "TrackTraceCh";
    private LocationManager locationManager = null;
    /**
     * The provider and status callbacks are empty; all work happens in onLocationChanged.
     */
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;
            if (location.getAccuracy() < 50) { // 신뢰도가 너무 낮은 경우(50m 이상)는 알람을 울리지 않음
                // Fixes are converted to the same pixel space as trackPoints and waypoints, so
                // every comparison below is in squared pixels.
                Point pixel = BaseMapSource.lngLatToPixel(location.getLongitude(), location.getLatitude());
                // In route mode only an off-route distance (non-negative) adjusts the GPS rate,
                // because -1 means the fix is on the route. Waypoint announcements run only while
                // on the route.
                if (trackMode) {
                    long nearest = routeTrackDistance(pixel);
                    if (nearest >= 0)
                        notifyDistance(nearest);
                    if (onRoute)
                        announceWaypoints(pixel);
                } else {
                    // Either distance stays -1 when its alarm is off, and the track distance is
                    // also -1 when the fix is on the track. The smaller non-negative one drives
                    // notifyDistance; for example, a waypoint at 300 and the track at 120 squared
                    // pixels gives notifyDistance(120).
                    long distWps = -1;
                    if (waypointAlarm) distWps = waypointDistance(pixel);
                    long distTrck = -1;
                    if (trackAlarm) distTrck = trackDistance(pixel);
                    if (distWps >= 0) { // 위치 알람
                        if (distTrck < 0 || distWps < distTrck) {
                            notifyDistance(distWps);
                        } else if (distTrck >= 0) {
                            notifyDistance(distTrck);
                        }
                    } else if (distTrck >= 0) { // 트랙 알람
                        notifyDistance(distTrck);
                    }
                }
            }
        }
    };
    /**
     * Bound to the main looper, so handleAlarmMessage runs on the main thread and the GPS listener
     * it registers also gets its callbacks there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            handleAlarmMessage(msg);
        }
    };
    MediaPlayer alarmPlayer = null;
    MediaPlayer waypointPlayer = null;
    /**
     * Alarm radius in meters from the intent; the *Sq fields hold the matching squared pixel radii
     * computed by updateScale.
     */
    int alarmDistance = 25;
    long alarmDistSq = 0, dist500Sq = 0, dist200Sq = 0, dist50Sq = 0;
    /**
     * Holds milliseconds once onStartCommand multiplies the intent's seconds by 1000.
     */
    int alarmDuration = 30;
    int trackId = -1;
    /**
     * Speech file that initTts synthesizes and playAlarm plays when the user leaves the route.
     */
    File routeFile = null;
    Uri alarmUri = null;
    Uri waypointAlarmUri = null;
    /**
     * Time of the last alarm that actually started; playAlarm uses it to skip route-return chimes
     * less than 3000 ms apart.
     */
    long lastAlarmTime = 0;
    Point[] trackPoints;
    /**
     * Search direction remembered by trackDistance: 1 after moving forward, -1 after moving back,
     * 0 after a full scan.
     */
    int trackSide;
    Waypoint[] waypoints;
    boolean waypointAlarm, trackAlarm;
    /**
     * Set only in loadWaypoints when route mode is enabled; announceWaypoints uses it to turn
     * pixel distances into meters.
     */
    double metersPerPixel;
    // 선분 추적에 필요한 변수들
    boolean trackMode = false;
    /**
     * Written by every segmentDistSq call: -1 when the point lies before the segment's first end,
     * 1 when it lies past the second end, 0 when it lies between them.
     */
    int segmentSide;
    /**
     * True when the matched position is on the segment after currentIndex rather than at or before
     * that vertex.
     */
    boolean atSegmentEnd = false;
    boolean wakeScreen = false;
    /**
     * True while speakText output is queued; the utterance listener clears it when the trailing
     * "end" utterance finishes.
     */
    boolean speaking = false;
    private PowerManager.WakeLock wakeLock;
    private TextToSpeech tts;
    // 트랙탐색시 최적화용
    int currentIndex = 0;
    boolean onRoute = false;
    /**
     * Latitude midway between the northmost and southmost loaded points. It stays null until a
     * track or waypoints load, and while it is null updateScale does nothing.
     */
    Double centerLat = null;
    /**
     * Index into waypoints of the current or next waypoint. In route mode the waypoints are sorted
     * by routeIndex, so this index advances along the route.
     */
    int waypointIndex = 0;
    /**
     * Set after waypointDistance alarms for waypoints[waypointIndex]; it suppresses repeats until
     * the fix leaves that waypoint's radius.
     */
    boolean nearWaypoint = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialized here because loadWaypoints later reads memos from MemoDb.
        MemoDb.init();
        File extStorage = getExternalFilesDir(null);
        if (extStorage != null) {
            routeFile = new File(extStorage, "RouteLeaved.wav");
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The channel must exist before startForegroundNotice builds its notification on
        // channelId.
        NotificationChannel chan = new NotificationChannel(channelId, "트랙 트래이스", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notifierManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifierManager.createNotificationChannel(chan);
        startForegroundNotice();
    }

    @Override
    public void onDestroy() {
        Log.w("Nadeuli.LocTraceService", "Destroying a LocAlm service");
        // Pending rate changes and the pending alarm stop are dropped before the GPS listener and
        // players they would touch are released.
        handler.removeMessages(4);
        handler.removeMessages(10);
        handler.removeMessages(11);
        stopLocationUpdates();
        stopTrackAlarm();
        releaseWakeLock();
        shutdownTts();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(202);
        super.onDestroy();
        // After cleanup the whole app process is ended.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        alarmDistance = intent.getIntExtra("alm_dist", 25);
        // The intent gives seconds, so 30 becomes 30000 ms for the handler delays in playAlarm and
        // playWaypointAlarm.
        alarmDuration = intent.getIntExtra("alm_duration", 30) * 1000;
        final String soundName = intent.getStringExtra("alm_sound");
        // A missing or empty sound falls back to the default alarm tone, and then to the default
        // ringtone when no alarm tone is set.
        if (soundName == null || soundName.isEmpty()) {
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmUri == null)
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        } else {
            alarmUri = Uri.parse(soundName);
        }
        final String waypointSoundName = intent.getStringExtra("alm_sound_loc");
        if (waypointSoundName == null || waypointSoundName.isEmpty()) {
            waypointAlarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (waypointAlarmUri == null)
                waypointAlarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        } else {
            waypointAlarmUri = Uri.parse(waypointSoundName);
        }
        waypointAlarm = intent.getBooleanExtra("alm_waypt", false);
        trackAlarm = intent.getBooleanExtra("alm_track", false);
        wakeScreen = intent.getBooleanExtra("alm_screen_on", false);
        // TTS is only needed for waypoint speech, so it is created or shut down to match the
        // waypoint flag.
        if (waypointAlarm) {
            if (tts == null) {
                initTts();
            }
        } else {
            shutdownTts();
        }
        int trkid = intent.getIntExtra("trackid", -1);
        // A negative or missing track id keeps the previous track and search state and only
        // refreshes the notification.
        if (trkid >= 0) {
            trackMode = false;
            trackId = trkid;
            // loadTrack must run before loadWaypoints, which reads trackPoints to match waypoints,
            // and updateScale must follow both because it needs centerLat. Either loader may clear
            // its own flag when there is nothing to load.
            if (trackAlarm) loadTrack(trkid);
            if (waypointAlarm) loadWaypoints(trkid);
            updateScale();
            // Any earlier start request is dropped, so GPS is requested once, 100 ms later, on the
            // main thread.
            handler.removeMessages(4);
            if (waypointAlarm || trackAlarm)
                handler.sendEmptyMessageDelayed(4, 100); // 위치추적 시작
        }
        // Called again so the notification text shows the new trackId and alarmDistance.
        startForegroundNotice();
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT | START_STICKY;
    }

    /**
     * Reads the track as fixed 32-byte records, each holding longitude at offset 4 and latitude at
     * offset 8 as degrees times 10,000,000, and converts them to pixels. For example, an int
     * latitude of 375000000 becomes 37.5 degrees. trackAlarm is cleared when no data is returned.
     */
    void loadTrack(int trackId) {
        ByteBuffer buffer = TrackFileStore.readTrack(trackId);
        if (buffer == null) {
            trackAlarm = false;
            return;
        }
        int bufferSize = buffer.capacity();
        trackPoints = new Point[bufferSize / 32];
        // The first record's latitude seeds both bounds, and each record read may widen them.
        double northLimit = buffer.getInt(8) / 10000000.0;
        double southLimit = northLimit;
        for (int pos = 0, i = 0; pos < bufferSize; pos += 32) {
            double lat = buffer.getInt(pos + 8) / 10000000.0;
            Point pixel = BaseMapSource.lngLatToPixel(buffer.getInt(pos + 4) / 10000000.0, lat);
            trackPoints[i++] = pixel;
            if (northLimit < lat) northLimit = lat;
            if (southLimit > lat) southLimit = lat;
        }
        centerLat = (northLimit + southLimit) / 2;
        // Resetting the search state makes the next fix start with a full scan.
        trackSide = 0;
        currentIndex = 0;
        onRoute = false;
    }

    /**
     * Loads the track's memos as waypoints in pixel space and, in route mode, ties each one to a
     * vertex of trackPoints. waypointAlarm is cleared when there are no memos. The centerLat
     * computed here replaces the one from loadTrack.
     */
    void loadWaypoints(int trackId) {
        MemoDb.MemoItem[] memos = MemoDb.getMemos(trackId);
        if (memos == null || memos.length == 0) {
            waypointAlarm = false;
            return;
        }
        int len = memos.length;
        waypoints = new Waypoint[len];
        double northLimit = memos[0].lat;
        double southLimit = northLimit;
        for (int i = 0, j = 0; i < len; i++) {
            double lat = memos[i].lat;
            Point pixel = BaseMapSource.lngLatToPixel(memos[i].lon, lat);
            // time (a made route stores its route index x1000 there, TrackMake) is divided by 1000 to
            // give a route point index; if that index does not land
            // exactly on the waypoint's pixel it is re-matched below.
            waypoints[j++] = new Waypoint((int) memos[i].time / 1000, pixel, memos[i].title);
            if (northLimit < lat) northLimit = lat;
            if (southLimit > lat) southLimit = lat;
        }
        centerLat = (northLimit + southLimit) / 2;
        waypointIndex = 0;
        nearWaypoint = false;
        // Route mode needs the track loaded first. Bit 0x10 of the track's flags switches
        // onLocationChanged to the route-following path.
        if (trackAlarm && trackPoints.length > 0) {
            int trackFlags = TrackDatabase.getTrackFlags(trackId);
            if ((trackFlags & 0x10) != 0) {
                trackMode = true;
                metersPerPixel = BaseMapSource.metersPerPixel(centerLat, 22);
                // Re-matching only accepts a vertex closer than 15 m; a waypoint with no such
                // vertex gets routeIndex -1.
                double maxDist = 15.0 / metersPerPixel;
                long maxDist2 = (long) (maxDist * maxDist);
                for (Waypoint w : waypoints) {
                    if (w.routeIndex < 0
                            || w.routeIndex >= trackPoints.length
                            || trackPoints[w.routeIndex].x != w.x
                            || trackPoints[w.routeIndex].y != w.y) {
                        w.routeIndex = nearestIndex(w, maxDist2);
                    }
                }
                // Sorting by routeIndex puts the waypoints in route order, which announceWaypoints
                // and clearPassedWaypoints rely on when moving waypointIndex forward and back.
                // Unmatched waypoints with -1 sort first.
                Arrays.sort(waypoints);
            }
        }
    }

    /**
     * Creates the engine asynchronously. Once it is ready with Korean, it synthesizes the
     * route-leaving message into routeFile, unless a file larger than 10000 bytes is already
     * there.
     */
    void initTts() {
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.KOREA);
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        if (routeFile != null && (!routeFile.exists() || routeFile.length() <= 10000)) {
                            final String engName = tts.getDefaultEngine();
                            final String leaveMsg;
                            // Google's engine is given SSML so that a 500 ms pause follows the
                            // message; other engines get the plain sentence.
                            if ("com.google.android.tts".equals(engName))
                                leaveMsg = "<speak>경로를 이탈하였습니다.<break time='500ms'/></speak>";
                            else leaveMsg = "경로를 이탈하였습니다.";
                            Bundle utteranceArg = new Bundle();
                            utteranceArg.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ttstofile");
                            tts.synthesizeToFile(leaveMsg, utteranceArg, routeFile, "ttstofile");
                        }
                    }
                }
            }
        });
        // Only the "end" marker queued by speakText clears speaking, so announceWaypoints stays
        // quiet until a whole message has played.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                if ("end".equals(utteranceId)) speaking = false;
            }

            @Override
            public void onError(String utteranceId) {
                if ("end".equals(utteranceId)) speaking = false;
            }
        });
    }

    /**
     * Flushes any queued speech, then says the name followed by ",입니다." twice, with 500 ms of
     * silence between; it does not set speaking.
     */
    void speakWaypoint(String name) {
        final String msg;
        msg = name + ",입니다.";
        tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "waypoint");
        tts.playSilentUtterance(500, TextToSpeech.QUEUE_ADD, "waypoint");
        tts.speak(msg, TextToSpeech.QUEUE_ADD, null, "waypoint");

    }

    /**
     * Releases the player fully and nulls it so that the next alarm creates a fresh one; does
     * nothing when no player exists.
     */
    public void stopTrackAlarm() {
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.reset();
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    public void stopWaypointAlarm() {
        if (waypointPlayer != null) {
            waypointPlayer.stop();
            waypointPlayer.reset();
            waypointPlayer.release();
            waypointPlayer = null;
        }
    }

    void shutdownTts() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * Requests GPS only when fine location is granted; otherwise the request is skipped and no
     * fixes arrive.
     */
    private void startLocationUpdates(long minTime, float minDistance) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
        ) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
        }
    }

    private void stopLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Builds an ongoing notification that opens NMapViewer, takes a partial wake lock, and enters
     * the foreground under id 202, the id that onDestroy cancels.
     */
    void startForegroundNotice() {

        Intent intent = new Intent(this, NMapViewer.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notice = new Notification.Builder(this, channelId)
                .setContentIntent(pIntent)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setTicker("Trace track")
                .setContentTitle("Trace track")
                .setContentText("TrackId=" + trackId + ",Alarm Distance=" + alarmDistance)
                .build();
        notice.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        acquireWakeLock();
        // From Android Q the foreground service types are declared. A SecurityException, such as
        // one from a missing permission, shows a permission notice and stops the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(202, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } catch (SecurityException e) {
                UiHelper.showPermissionNotification(this, android.R.drawable.ic_lock_idle_alarm);
                stopForeground(true);
                stopSelf();
            }
        } else {
            startForeground(202, notice);
        }
    }

    /**
     * Acquired once without a timeout and held until onDestroy calls releaseWakeLock; repeated
     * calls are ignored.
     */
    private void acquireWakeLock() {
        if (wakeLock != null) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Trailkeeper:LocTrcSvc");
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
     * Messages 0 to 3 restart GPS at a rate matching the distance band and record that band in the
     * low bits of alarmFlags. Message 4 makes the first request, in the nearest band. Messages 11
     * and 12 end the track and waypoint sounds after their timed delays.
     */
    protected void handleAlarmMessage(android.os.Message msg) {
        switch (msg.what) {
            case 0: // 50m 이내
                stopLocationUpdates();
                alarmFlags = (alarmFlags & ~15) | 1;
                startLocationUpdates(1000, 3);
                break;
            case 1: // 200m 이내
                stopLocationUpdates();
                alarmFlags = (alarmFlags & ~15) | 2;
                startLocationUpdates(3000, 5);
                break;
            case 2: // 500m 이내
                stopLocationUpdates();
                alarmFlags = (alarmFlags & ~15) | 4;
                startLocationUpdates(1000 * 10, 0);
                break;
            case 3: // 500m 초과
                stopLocationUpdates();
                alarmFlags = (alarmFlags & ~15) | 8;
                startLocationUpdates(1000 * 30, 0);
                break;
            case 4: // 제일 처음 요청하기...
                // Assigns the whole field, clearing any other bits, and starts in the nearest band
                // with 1 s updates.
                alarmFlags = 1;
                startLocationUpdates(1000, 0);
                break;
            case 11:
                stopTrackAlarm();
                break;
            case 12:
                stopWaypointAlarm();
                break;
        }
    }

    /**
     * Returns the squared pixel distance; the products are formed in long so that large pixel
     * coordinates do not overflow int.
     */
    long squaredDistance(Point a, Point b) {
        long dx, dy;
        dx = a.x - b.x;
        dy = a.y - b.y;
        return dx * dx + dy * dy;
    }

    /**
     * Turns each meter radius into a squared pixel radius at centerLat. For example, if
     * metersPerPixel were 0.03, 25 m gives 833.3 px and alarmDistSq becomes 694444. The old values
     * are kept when centerLat is null.
     */
    void updateScale() {
        if (centerLat != null) {
            // This local leaves the metersPerPixel field untouched.
            double metersPerPixel = BaseMapSource.metersPerPixel(centerLat, 22);
            double distBasePixel = alarmDistance / metersPerPixel;
            alarmDistSq = (long) (distBasePixel * distBasePixel);
            double dist500 = 500 / metersPerPixel;
            dist500Sq = (long) (dist500 * dist500);
            double dist200 = 200 / metersPerPixel;
            dist200Sq = (long) (dist200 * dist200);
            double dist50 = 50 / metersPerPixel;
            dist50Sq = (long) (dist50 * dist50);
        }
    }

    /**
     * Lowers distance to the squared distance of either segment touching vertex index, when that
     * segment is closer. atSegmentEnd is set true when the following segment is at least as close,
     * and it is never cleared here.
     */
    long minDistToSegments(int index, Point pixel, long distance) {
        if (index > 0) {
            long temp = segmentDistSq(trackPoints[index], trackPoints[index - 1], pixel);
            if (distance > temp) distance = temp;
        }
        if (index + 1 < trackPoints.length) {
            long temp = segmentDistSq(trackPoints[index], trackPoints[index + 1], pixel);
            if (distance >= temp) {
                distance = temp;
                atSegmentEnd = true;
            }
        }
        return distance;
    }

    /**
     * Squared distance from point to the segment from cur to next. If the angle at cur is 90
     * degrees or more (|CN|^2 + |PC|^2 <= |PN|^2), the nearest spot is cur, and the same test is
     * applied at next. Otherwise the result is the perpendicular distance: the cross product
     * squared over |CN|^2. Example: C=(0,0), N=(10,0), P=(5,3) gives 30*30/100 = 9, a distance of
     * 3. A zero-length segment always takes the first branch, so the division never sees zero.
     */
    long segmentDistSq(Point cur, Point next, Point point) {
        int x1 = next.x, y1 = next.y, x2 = cur.x, y2 = cur.y, x = point.x, y = point.y;
        long distCCS = (long) (x1 - x2) * (x1 - x2) + (long) (y1 - y2) * (y1 - y2);
        long distPCS = (long) (x - x2) * (x - x2) + (long) (y - y2) * (y - y2);
        long distPNS = (long) (x - x1) * (x - x1) + (long) (y - y1) * (y - y1);

        if (distCCS + distPCS <= distPNS) {
            segmentSide = -1;
            return distPCS;
        } else if (distCCS + distPNS <= distPCS) {
            segmentSide = 1;
            return distPNS;
        }

        // 벡터 CN와 CP의 외적의 제곱을 CN의 길이의 제곱으로 나누면 점 P와 선분 CN의 거리의 제곱
        long crossProduct = (long) (x1 - x2) * (y - y2) - (long) (y1 - y2) * (x - x2);

        segmentSide = 0;

        return crossProduct * crossProduct / distCCS;
    }

    /**
     * Returns -1 while the fix is on the track, otherwise the squared pixel distance to it. With
     * onRoute it first walks from currentIndex in the remembered direction, stopping at the first
     * vertex farther than the one before. It accepts the match if that vertex, or a segment beside
     * it, is within the alarm radius, and otherwise falls back to a full scan.
     */
    long trackDistance(Point pixel) {
        int last = trackPoints.length;
        if (onRoute) { // 빠른 추적
            long distance = squaredDistance(trackPoints[currentIndex], pixel);
            // A trackSide of 0 tries both directions, forward first.
            if (trackSide >= 0) {
                int right = currentIndex + 1, index = currentIndex;
                long rightDistance = distance;
                while (right < last) {
                    long rDist = squaredDistance(trackPoints[right], pixel);
                    // 거리가 멀어지면서 더이상 추적할 필요가 없는 경우에는 while문을 빠른 탈출
                    if (rDist > rightDistance) break;
                    rightDistance = rDist;
                    index = right;
                    right++;
                }
                if (rightDistance < alarmDistSq || right < last
                        && segmentDistSq(trackPoints[index], trackPoints[right], pixel) < alarmDistSq
                        || index - 1 >= 0
                        && segmentDistSq(trackPoints[index - 1], trackPoints[index], pixel) < alarmDistSq
                ) {
                    // Moving to a new vertex fixes the direction for the next fix, so the backward
                    // search is skipped then.
                    if (currentIndex != index) {
                        trackSide = 1;
                    }
                    currentIndex = index;
                    return -1;
                }
            }
            if (trackSide <= 0) {
                int left = currentIndex - 1, index = currentIndex;
                searchLeft:
                while (left >= 0) {
                    long lDist = squaredDistance(trackPoints[left], pixel);
                    if (lDist <= distance) {
                        distance = lDist;
                        index = left;
                        left--;
                    } else { // 거리가 멀어지면서 더이상 추적할 필요가 없는 경우에는 while문을 빠른 탈출
                        break searchLeft;
                    }
                }
                if (distance < alarmDistSq || index + 1 < last
                        && segmentDistSq(trackPoints[index], trackPoints[index + 1], pixel) < alarmDistSq
                        || index - 1 >= 0
                        && segmentDistSq(trackPoints[index - 1], trackPoints[index], pixel) < alarmDistSq
                ) {
                    if (currentIndex != index) {
                        trackSide = -1;
                    }
                    currentIndex = index;
                    return -1;
                }
            }
        }
        // When neither direction matches, or the fix was not on the route, every vertex is
        // scanned.
        return nearestTrackPointDist(pixel);
    }

    /**
     * Scans every vertex, then the two segments around the nearest one, and flips onRoute with an
     * alarm when the state changes. It returns the nearest vertex's squared distance when that
     * vertex is inside the radius, -1 when only a segment is, and the smallest vertex or segment
     * distance when the fix is off the track.
     */
    long nearestTrackPointDist(Point pixel) {
        int index = 0;
        long distance = squaredDistance(trackPoints[index], pixel);
        for (int i = 1; i < trackPoints.length; i++) {
            long nDistance = squaredDistance(trackPoints[i], pixel);
            if (nDistance < distance) {
                distance = nDistance;
                index = i;
            }
        }
        // After a full scan no direction is assumed.
        trackSide = 0;
        if (distance < alarmDistSq) {
            currentIndex = index;
            if (!onRoute) {
                onRoute = true;
                playAlarm();
            }
        } else {
            if (index > 0) {
                long tDistance = segmentDistSq(trackPoints[index], trackPoints[index - 1], pixel);
                if (tDistance < alarmDistSq) {
                    currentIndex = index;
                    if (!onRoute) {
                        onRoute = true;
                        playAlarm();
                    }
                    return -1;
                }
                if (distance > tDistance) {
                    distance = tDistance;
                }
            }
            if (index + 1 < trackPoints.length) {
                long tDistance = segmentDistSq(trackPoints[index], trackPoints[index + 1], pixel);
                if (tDistance < alarmDistSq) {
                    currentIndex = index;
                    if (!onRoute) {
                        onRoute = true;
                        playAlarm();
                    }
                    return -1;
                }
                if (distance > tDistance)
                    distance = tDistance;
            }
            // onRoute must be changed before playAlarm is called, because playAlarm picks the
            // leaving sound or the returning chime from it.
            if (onRoute) {
                onRoute = false;
                playAlarm();
            }
        }
        return distance;
    }

    /**
     * Walks one way from index, remembering the nearest vertex. At the first vertex that fails to
     * improve after an improvement, it checks the segments around the best vertex and returns
     * early if they are within the radius. For example, forward distances 9, 4, 6, 1 from index 0
     * check the segments at vertex 1 when 6 appears, then continue to vertex 3. currentIndex is
     * always set to the best vertex, so callers must restore it on failure.
     */
    long scanDirection(Point point, int index, boolean forward) {
        long nearest = squaredDistance(trackPoints[index], point);
        if (forward) {
            boolean active = true;
            int searchEnd = trackPoints.length;
            for (int i = index + 1; i < searchEnd; i++) {
                long distance = squaredDistance(trackPoints[i], point);
                if (distance < nearest) {
                    nearest = distance;
                    index = i;
                    active = true;
                } else if (active) {
                    distance = minDistToSegments(index, point, nearest);
                    if (distance < alarmDistSq) {
                        currentIndex = index;
                        return distance;
                    }
                    active = false;
                }
            }
        } else {
            boolean active = true;
            int searchEnd = -1;
            for (int i = index - 1; i > searchEnd; i--) {
                long distance = squaredDistance(trackPoints[i], point);
                if (distance < nearest) {
                    nearest = distance;
                    index = i;
                    active = true;
                } else if (active) {
                    distance = minDistToSegments(index, point, nearest);
                    if (distance < alarmDistSq) {
                        currentIndex = index;
                        return distance;
                    }
                    active = false;
                }
            }
        }
        long distance = minDistToSegments(index, point, nearest);
        currentIndex = index;
        return distance;
    }

    /**
     * Route-mode counterpart of trackDistance that also keeps waypoint state in step. While on the
     * route it advances forward as long as vertices get closer, compares the segments after and
     * before the reached vertex, and returns -1 if the nearer one is inside the radius. Otherwise
     * it scans forward, then backward, from currentIndex and returns the squared distance found.
     */
    long routeTrackDistance(Point point) {
        if (onRoute) { // 빠른 추적
            int index = currentIndex;
            long nearest = squaredDistance(trackPoints[index], point);
            for (int i = index + 1; i < trackPoints.length; i++) {
                long distance = squaredDistance(trackPoints[i], point);
                if (distance > nearest) break;
                index = i;
                nearest = distance;
            }
            long distRight = index + 1 < trackPoints.length ?
                    segmentDistSq(trackPoints[index], trackPoints[index + 1], point) : Long.MAX_VALUE;
            // When there is no usable earlier segment, the left distance copies the right one, so
            // the comparison below picks the right segment.
            long distLeft = index - 1 <= 0 ? distRight :
                    segmentDistSq(trackPoints[index - 1], trackPoints[index], point);
            // segmentSide reflects the last segmentDistSq call. A value of -1 from the left
            // segment means the fix lies behind vertex index-1, so the segment before that is also
            // tried, and it may move the match back one vertex.
            if (segmentSide < 0 && index - 2 > 0) {
                long distLL = segmentDistSq(trackPoints[index - 2], trackPoints[index - 1], point);
                if (distLL < distLeft) {
                    if (distLL < distRight) {
                        index = index - 1;
                    }
                    distLeft = distLL;
                }
            }
            if (distRight > distLeft) {
                if (distLeft < alarmDistSq) {
                    // Stepping back off the current waypoint's vertex refreshes that waypoint's
                    // flags, so it can be announced again once the user is far enough away.
                    if (index < currentIndex) {
                        Waypoint wp = waypoints[waypointIndex];
                        if (currentIndex == wp.routeIndex) {
                            updateWaypointFlags(point, wp);
                        }
                    }
                    currentIndex = index;
                    atSegmentEnd = false;
                    return -1;
                }
            } else {
                if (distRight < alarmDistSq) {
                    currentIndex = index;
                    atSegmentEnd = true;
                    return -1;
                }
            }
        }
        // The start index and atSegmentEnd are saved because scanDirection overwrites currentIndex
        // and atSegmentEnd; both are restored when neither direction matches.
        int startIndex = currentIndex;
        boolean aSegEnd = atSegmentEnd;
        long distRight = scanDirection(point, startIndex, true);
        if (distRight < alarmDistSq) {
            if (!onRoute) {
                onRoute = true;
                playAlarm();
            }
            return distRight;
        }
        long distLeft = scanDirection(point, startIndex, false);
        if (distLeft < alarmDistSq) {
            // A match behind the start means waypoints already passed now lie ahead again, so
            // their flags are cleared.
            if (currentIndex < startIndex
                    || currentIndex == startIndex && !atSegmentEnd)
                clearPassedWaypoints(point);
            if (!onRoute) {
                onRoute = true;
                playAlarm();
            }
            return distLeft;
        }
        if (onRoute) {
            onRoute = false;
            playAlarm();
        }
        currentIndex = startIndex;
        atSegmentEnd = aSegEnd;
        return Math.min(distRight, distLeft);
    }

    /**
     * Returns the first vertex with the smallest squared distance strictly under alarmDist2, or -1
     * when none is that close. The limit shrinks to each better match.
     */
    int nearestIndex(Point pixel, long alarmDist2) {
        int nearestIndex = -1;
        for (int i = 0; i < trackPoints.length; i++) {
            long nDist = (trackPoints[i].x - pixel.x);
            long nDist2 = nDist * nDist;
            nDist = (trackPoints[i].y - pixel.y);
            nDist2 += nDist * nDist;
            if (nDist2 < alarmDist2) {
                alarmDist2 = nDist2;
                nearestIndex = i;
            }
        }
        return nearestIndex;
    }

    /**
     * Returns -1 while the fix stays inside the radius of the waypoint that already alarmed;
     * otherwise it returns the squared distance to the nearest waypoint found by a full scan.
     * Entering a radius selects that waypoint, speaks its name (or plays the waypoint sound when
     * it has none), and may wake the screen. The same waypoint alarms again after the fix leaves
     * and re-enters.
     */
    long waypointDistance(Point point) {
        int searchEnd = waypoints.length;
        if (nearWaypoint) {
            long nearest = squaredDistance(waypoints[waypointIndex], point);
            if (nearest < alarmDistSq) return -1;
            nearWaypoint = false;
        }
        int index = 0;
        long nearest = squaredDistance(waypoints[index], point);
        for (int i = index + 1; i < searchEnd; i++) {
            long distance = squaredDistance(waypoints[i], point);
            if (distance < nearest) {
                nearest = distance;
                index = i;
            }
        }
        if (nearest < alarmDistSq) {
            waypointIndex = index;
            nearWaypoint = true;
            final String name = waypoints[index].name;
            if (name != null && !name.isEmpty()) {
                speakWaypoint(name);
            } else {
                playWaypointAlarm(this);
            }
            wakeScreenIfNeeded();
        }
        return nearest;
    }

    /**
     * Builds one spoken message for waypoints ahead on the route that lie within twice the alarm
     * distance (four times the squared radius); with 25 m that is 50 m. The first waypoint's flags
     * decide whether anything is said. Between one and two radii, none of FLAG_FAR_ANNOUNCE,
     * FLAG_FAR_ALARM or FLAG_NEAR_ALARM may be set, and the waypoint then gains
     * FLAG_NEAR_ANNOUNCE. Inside one radius, FLAG_FAR_ALARM must be clear, and the waypoint gains
     * FLAG_NEAR_ALARM. Later waypoints in range are appended.
     */
    void announceWaypoints(Point point) {
        if (speaking) return;
        StringBuilder message = null;
        int firstIndex = -1;
        // Waypoints on currentIndex count as ahead only while the fix is at or before that vertex.
        int minRouteIndex = currentIndex + (atSegmentEnd ? 1 : 0);
        for (int i = waypointIndex; i < waypoints.length; i++) {
            Waypoint wp = waypoints[i];
            if (minRouteIndex <= wp.routeIndex) {
                long distance = squaredDistance(wp, point);
                // The waypoints are in route order, so the first one beyond range ends the search.
                if (distance > alarmDistSq * 4)
                    break;
                if (firstIndex < 0) {
                    firstIndex = i;
                }
                if (message != null) {
                    message.append(", 이어서 ");
                } else {
                    // Meters are measured to the first waypoint only; for example, a squared
                    // distance of 1000000 with metersPerPixel 0.03 gives about 30.
                    int meters = (int) (Math.sqrt(distance) * metersPerPixel);
                    if (distance > alarmDistSq) {
                        if ((wp.alarmFlags & (Waypoint.FLAG_FAR_ANNOUNCE | Waypoint.FLAG_FAR_ALARM | Waypoint.FLAG_NEAR_ALARM)) != 0)
                            return;
                        wp.alarmFlags += Waypoint.FLAG_NEAR_ANNOUNCE;
                    } else {
                        if ((wp.alarmFlags & Waypoint.FLAG_FAR_ALARM) != 0)
                            return;
                        wp.alarmFlags += Waypoint.FLAG_NEAR_ALARM;
                    }
                    message = new StringBuilder();
                    message.append("약 ").append(meters).append(" 미터 앞, ");
                }
                // A finished message reads like "약 30 미터 앞, A 입니다, 이어서 B 입니다".
                message.append(wp.name).append(" 입니다");
            }
        }
        // waypointIndex moves up to the first waypoint in range, so passed waypoints are skipped
        // on the next call.
        if (firstIndex >= 0) {
            waypointIndex = firstIndex;
        }
        if (message != null) {
            {
                Log.i("Nadeuli.LocTraceService", "msg=" + message);
            }
            speakText(message.toString());
            wakeScreenIfNeeded();
        }
    }

    /**
     * Walks back from waypointIndex over waypoints whose routeIndex is now ahead of currentIndex,
     * clearing their flags and moving waypointIndex back to them. A waypoint on the current vertex
     * instead has its flags updated by distance, and the walk stops there.
     */
    void clearPassedWaypoints(Point point) {
        for (int i = waypointIndex; i >= 0; i--) {
            Waypoint wp = waypoints[i];
            if (wp.routeIndex > currentIndex) {
                wp.alarmFlags = 0;
                waypointIndex = i;
            } else if (wp.routeIndex == currentIndex && !atSegmentEnd) {
                updateWaypointFlags(point, wp);
                break;
            } else {
                break;
            }
        }
    }

    /**
     * Beyond six squared radii (about 2.45 times the alarm distance, or 61 m for 25 m) all flags
     * clear. Beyond two squared radii (about 1.41 times, or 35 m) only the alarm flags clear, and
     * the announce flags stay.
     */
    void updateWaypointFlags(Point point, Waypoint wp) {
        long distance = squaredDistance(wp, point);
        if (distance > alarmDistSq * 6) {
            wp.alarmFlags = 0;
        } else if (distance > alarmDistSq * 2) {
            wp.alarmFlags &= ~(Waypoint.FLAG_NEAR_ALARM | Waypoint.FLAG_FAR_ALARM);
        }
    }

    /**
     * When requested, turns the screen on by taking a bright wake lock with ACQUIRE_CAUSES_WAKEUP
     * and releasing it at once; ON_AFTER_RELEASE lets the screen stay on for a while afterward.
     * Failures are logged, not thrown.
     */
    void wakeScreenIfNeeded() {
        if (!wakeScreen) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        PowerManager.WakeLock wl = null;
        try {
            wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "Trailkeeper::WakeScreenLock");
            wl.acquire(3000);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            if (wl != null && wl.isHeld())
                wl.release();
        }
    }

    /**
     * Chooses a GPS rate band from a squared pixel distance: over 500 m, over 200 m, over 50 m, or
     * within 50 m. Moving to a faster band than the current one posts its message at once. Moving
     * to a slower band needs the shared counter above 2, so starting from 0 the fourth such
     * request switches. Fixes in the current band leave the counter unchanged.
     */
    void notifyDistance(long distance) {
        // 거리에 따라 위치 갱신 주기 조정
        if (distance > dist500Sq) {
            if ((alarmFlags & 8) == 0) {
                if (alarmCounter > 2) {
                    alarmCounter = 0;
                    handler.removeMessages(3);
                    handler.sendEmptyMessage(3);
                } else alarmCounter++;
            }
        } else if (distance > dist200Sq) {
            if ((alarmFlags & 4) == 0) {
                if (alarmCounter > 2
                        || (alarmFlags & 8) != 0) {
                    alarmCounter = 0;
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                } else alarmCounter++;
            }
        } else if (distance > dist50Sq) {
            if ((alarmFlags & 2) == 0) {
                if (alarmCounter > 2
                        || (alarmFlags & 12) != 0) {
                    alarmCounter = 0;
                    handler.removeMessages(1);
                    handler.sendEmptyMessage(1);
                } else alarmCounter++;
            }
        } else if ((alarmFlags & 1) == 0) {
            alarmCounter = 0;
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Plays the sound for the onRoute state that callers have just set. Leaving the route loops
     * the synthesized speech file if it exceeds 10000 bytes, or otherwise alarmUri, and stops
     * after alarmDuration. Returning plays the default notification sound once, stops after 5000
     * ms, and is skipped within 3000 ms of the last alarm. Any earlier track alarm and its pending
     * stop are cancelled first.
     */
    public void playAlarm() {
        handler.removeMessages(11);
        stopTrackAlarm();
        long currentTime = System.currentTimeMillis();
        alarmPlayer = new MediaPlayer();
        boolean mediaSourceOk = false;
        if (!onRoute) {
            if (routeFile != null && routeFile.exists() && routeFile.length() > 10000) {
                try {
                    alarmPlayer.setDataSource(routeFile.getAbsolutePath());
                    mediaSourceOk = true;
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            } else if (alarmUri != null) {
                try {
                    alarmPlayer.setDataSource(this, alarmUri);
                    mediaSourceOk = true;
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
            alarmPlayer.setLooping(true);
        } else {
            if (currentTime - lastAlarmTime <= 3000)
                return;
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mediaSourceOk = true;
            try {
                alarmPlayer.setDataSource(this, notificationUri);
            } catch (Exception e) {
                mediaSourceOk = false;
                ErrorLogger.logException(e);
            }
            alarmPlayer.setLooping(false);
        }
        // lastAlarmTime only advances when a source was set, so a failed attempt does not hold
        // back the next chime.
        if (!mediaSourceOk) return;
        lastAlarmTime = currentTime;

        try {
            alarmPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            alarmPlayer.prepare();
            alarmPlayer.start();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        if (onRoute) {
            handler.sendEmptyMessageDelayed(11, 5000);
        } else {
            handler.sendEmptyMessageDelayed(11, alarmDuration);
        }
    }

    /**
     * Stops both players, then loops the waypoint sound and schedules message 12 to stop it after
     * alarmDuration. It returns early when no sound is set or the source fails.
     */
    public void playWaypointAlarm(Context context) {
        handler.removeMessages(12);
        stopTrackAlarm();
        stopWaypointAlarm();
        if (waypointAlarmUri == null) return;
        waypointPlayer = new MediaPlayer();
        try {
            waypointPlayer.setDataSource(context, waypointAlarmUri);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return;
        }
        waypointPlayer.setLooping(true);
        try {
            waypointPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            waypointPlayer.prepare();
            waypointPlayer.start();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        handler.sendEmptyMessageDelayed(12, alarmDuration);
    }

    /**
     * Queues the text after any current speech, followed by a 500 ms silent utterance with id
     * "end". speaking stays true until the listener sees that id finish or fail; it is cleared
     * here when queuing the marker fails.
     */
    void speakText(String text) {
        speaking = true;
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, "waypoint");
        if (tts.playSilentUtterance(500, TextToSpeech.QUEUE_ADD, "end") != TextToSpeech.SUCCESS)
            speaking = false;
    }

    /**
     * A waypoint position in pixels, extending Point so that squaredDistance accepts it. It
     * carries the route vertex it maps to, its name and its own announcement flags, and is ordered
     * by routeIndex for Arrays.sort.
     */
    public static class Waypoint extends Point implements Comparable {
        /**
         * Bit values combined in alarmFlags by announceWaypoints and cleared by
         * updateWaypointFlags and clearPassedWaypoints.
         */
        static int FLAG_NEAR_ALARM = 0x0001;
        static int FLAG_FAR_ALARM = 0x0002;
        static int FLAG_NEAR_ANNOUNCE = 0x0004;
        static int FLAG_FAR_ANNOUNCE = 0x0008;
        public int routeIndex;
        public String name;
        public int alarmFlags;

        public Waypoint(int index, Point p, String name) {
            super(p);
            this.routeIndex = index;
            this.name = name;
            alarmFlags = 0;
        }

        public int compareIndex(Waypoint o) {
            return Integer.compare(this.routeIndex, o.routeIndex);
        }

        @Override
        public int compareTo(Object o) {
            return compareIndex((Waypoint) o);
        }
    }
}
