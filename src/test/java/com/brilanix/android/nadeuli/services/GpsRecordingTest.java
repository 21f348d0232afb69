/*
 * Drives a GPS recording end to end through the map screen. The track menu item starts it, and
 * each fix() pushes a location through Robolectric's location manager and idles the main looper.
 * The assertions then read the logger's track file as fixed 32-byte records, along with the tracks
 * table, the live overlay and the status text. The saved status reads 1 while recording, 2 while
 * paused and 3 after a stop. The static current track id is shared by the tests and the map
 * screen, so stop() ends any running track and resets it to -1. The last two tests start from a
 * saved logger state file instead of the menu.
 */
package com.brilanix.android.nadeuli.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.mapviewer.MapScreenStartTest;
import com.brilanix.android.nadeuli.mapviewer.MsgActivity;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.mapviewer.TrackDialog;
import com.brilanix.android.nadeuli.util.BootReceiver;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.android.nadeuli.util.TrackBackup;
import com.brilanix.maps.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import app.overlay.LiveTrackOverlay;
import app.overlay.Overlay;
import app.overlay.PolylineData;
import app.overlay.ProjectedPoint;
import app.storage.TrackDatabase;
import stubs.TileServer;

/**
 * GPS track recording started from the map screen's track menu item, with fixes from Robolectric's
 * location manager: the logger's records, the tracks row, the live line, the status text,
 * pause/resume/stop, the restart after a kill or a boot, and the announcements.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsRecordingTest {
    /**
     * The start point that every fix() is measured from; the record checks compare against these
     * values scaled by 1e7.
     */
    private static final double LAT = 37.5, LON = 127.0;
    private final Application app = RuntimeEnvironment.getApplication();
    private TileServer tiles;
    private NMapViewer activity;
    /**
     * Fake wall clock in milliseconds; fix() adds 2000 on each call so record times are
     * predictable. The base value is a whole number of seconds, so clock / 1000 loses nothing.
     */
    private long clock = 1_700_000_000_000L;

    @Before
    public void prepare() throws Exception {
        // this test's own storage, not an earlier test's
        StoragePaths.basePath = app.getExternalFilesDir(null).getPath() + "/";
        // Cleared so no earlier test's backup directory is reused; pauseResumeAndStop reads it
        // after a stop, so the backup step has to set it again.
        TrackBackup.backupDir = null;
        // Starts the tile stub the map screen loads from; stop() shuts it down.
        tiles = MapScreenStartTest.prepareStart(14);
        // Logging precision preferences. With a 10 m distance, fix(163) is only 3 m past fix(160)
        // in the first test and is too close to record.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("precision", "0").putString("customprecisiontime", "1")
                .putString("customprecisiondistance", "10").apply();
    }

    @After
    public void stop() {
        // Item 1 of the recording list is stop; the list is only offered while a track id is set.
        if (NMapViewer.currentTrackId > 0) chooseWhileRecording(1); // the logger's timer and TTS stop with the track
        tiles.stop();
        TrackDatabase.closeDatabase();
        // Static and shared across tests, so it is reset even when no track ran.
        NMapViewer.currentTrackId = -1;
    }

    private void startFromMenu() {
        // setup() runs create, start and resume; idling lets posted start-up work finish before
        // the menu click.
        activity = Robolectric.buildActivity(NMapViewer.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With nothing recording, this click starts a new track without any dialog item being
        // chosen.
        shadowOf(activity).clickMenuItem(R.id.menuTrack);
        ShadowLooper.idleMainLooper();
    }

    /** While recording, the track item offers 0 pause/resume, 1 stop, 2 the track dialog. */
    private void chooseWhileRecording(int which) {
        shadowOf(activity).clickMenuItem(R.id.menuTrack);
        // The latest dialog is the list the click just opened; idling after the item click lets
        // the chosen action finish before the caller asserts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        ShadowLooper.idleMainLooper();
    }

    /** A GPS fix north of the start by the given metres, two seconds after the previous one. */
    private Location fix(double northMetres) {
        // Uses 111 000 m per degree of latitude, so fix(60) moves about 0.00054 degrees north
        // while longitude stays fixed.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + northMetres / 111_000.0);
        l.setLongitude(LON);
        l.setAltitude(0);
        l.setAccuracy(5);
        // Wall time and elapsed realtime advance together, so both views of the fix see the same 2
        // s step.
        clock += 2000;
        l.setTime(clock);
        l.setElapsedRealtimeNanos(clock * 1_000_000L);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is delivered to the listener the logger registered; idling runs its callbacks
        // before returning.
        shadowOf(lm).simulateLocation(l);
        ShadowLooper.idleMainLooper();
        return l;
    }

    private static ByteBuffer records(int trackId) throws Exception {
        // Capacity equals the file length, so capacity / 32 is the record count; ByteBuffer.wrap
        // reads big-endian by default.
        return ByteBuffer.wrap(Files.readAllBytes(new File(GPSLoggerService.getTrackFilePath(trackId)).toPath()));
    }

    private List<Object> livePoints() {
        // 100 is the id the map screen gives its map view; the live line is searched for among its
        // top overlays.
        MapView map = activity.findViewById(100);
        for (Overlay o : map.getOverlayController().topOverlays)
            if (o instanceof LiveTrackOverlay) {
                PolylineData data = ((LiveTrackOverlay) o).lineData;
                return data.points;
            }
        // Fails the test when recording has put no live overlay on the map.
        throw new AssertionError("no live line");
    }

    @Test
    public void trackItemRecordsFixesAndShowsLiveLineAndStatus() throws Exception {
        startFromMenu();
        int id = NMapViewer.currentTrackId;
        assertTrue(id > 0);
        // One-element array handed to getTrackName; only the returned name is checked.
        long[] created = new long[1];
        assertNotNull(TrackDatabase.getTrackName(id, created));
        // 1 is the recording status; the pause test shows 2 for paused and 3 for stopped.
        assertEquals(1, GPSLoggerService.readSavedStatus(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 204 is also the foreground notification id checked for the restarted service below.
        assertNotNull(shadowOf(nm).getNotification(204));

        Location a = fix(0), b = fix(60), c = fix(160);
        Location d = fix(163); // closer than customprecisiondistance: the logger writes no record
        ByteBuffer r = records(id);
        // Three 32-byte records, for a, b and c but not d.
        assertEquals(3 * 32, r.capacity());
        float ab = a.distanceTo(b), total = ab + b.distanceTo(c);
        // Record times are whole seconds. After four fixes the clock stands at start + 8000, and a
        // was taken at start + 2000, so a's time is clock / 1000 - 6.
        assertEquals((int) (clock / 1000) - 6, r.getInt(0));
        // Offsets 4 and 8 hold longitude and latitude in degrees times 1e7; here they are read
        // from the first and third records.
        assertEquals((int) (LON * 1e7), r.getInt(4));
        assertEquals((int) (c.getLatitude() * 1e7), r.getInt(64 + 8));
        // Offset 24 holds the running distance in metres and offset 28 a point flag.
        assertEquals(0f, r.getFloat(24), 0f);
        assertEquals(3, r.getInt(28)); // the first point of a fresh track adds no distance
        assertEquals(ab, r.getFloat(32 + 24), 0.01f);
        // The third record holds a-to-b plus b-to-c, summed over the recorded points.
        assertEquals(total, r.getFloat(64 + 24), 0.01f);

        // the line: the three records, then the current fix
        List<Object> line = livePoints();
        // d adds a fourth point even though it has no record.
        assertEquals(4, line.size());
        ProjectedPoint last = (ProjectedPoint) line.get(3);
        // Compared in the map provider's projected coordinates.
        assertEquals(geo.map.MapProviderRegistry.provider.toPoint(d.getLongitude(), d.getLatitude()), last.geoPoint);
        String status = ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
        // The shown distance is total metres / 1000 with three decimals, formatted under the
        // Korean locale.
        assertTrue(status, status.contains(String.format(Locale.KOREA, "거리 : %.3f km", total / 1000)));
        // The elapsed time is under a minute, so only the hour and minute fields are fixed.
        assertTrue(status, status.contains("시간 : 00:00:"));

        chooseWhileRecording(2); // 트랙 정보창, over the lock screen
        // Locked before the dialog screen is built, so it starts while the lock screen is up.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // Built from the intent the menu choice started, because Robolectric only records started
        // activities.
        ActivityController<TrackDialog> dialog = Robolectric.buildActivity(TrackDialog.class, nextStarted(TrackDialog.class)).setup();
        // Real time passes here, not just looper time; the prefix check accepts any value under a
        // minute.
        Thread.sleep(1300);
        ShadowLooper.idleMainLooper();
        String info = ((TextView) dialog.get().findViewById(R.id.info_text)).getText().toString();
        assertTrue(info, info.contains("소요시간 : 00:00:")); // since the start the map screen set
        assertTrue(info, info.contains(String.format(Locale.KOREA, "도상거리 : %.3f km", total / 1000)));
        // Runs the dialog's pause, stop and destroy callbacks before stop() ends the track.
        dialog.pause().stop().destroy();
    }

    private Intent nextStarted(Class<?> screen) {
        Intent next;
        // Skips started activities of other classes. The loop ends at the first match or when the
        // queue is empty, and an empty queue fails the assertion below.
        do next = shadowOf(app).getNextStartedActivity();
        while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
        assertNotNull(screen.getSimpleName(), next);
        return next;
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        // With auto backup on, stopping the track writes a .bgpx file into the backup directory.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("track_auto_backup", true).apply();
        startFromMenu();
        int id = NMapViewer.currentTrackId;
        Location a = fix(0);
        chooseWhileRecording(0); // 일시 정지
        assertEquals(2, GPSLoggerService.readSavedStatus(app));
        fix(50);                 // not recorded while paused
        // Only a's record, 32 bytes.
        assertEquals(32, records(id).capacity());
        chooseWhileRecording(0); // 기록 재개
        assertEquals(1, GPSLoggerService.readSavedStatus(app));
        Location c = fix(100);
        ByteBuffer r = records(id);
        assertEquals(64, r.capacity());
        assertEquals(2, r.getInt(32 + 28)); // marked as the first point after a pause
        // The distance is taken from a, the last recorded point, so the 50 m fix made while paused
        // adds nothing: a to c is about 100 m.
        assertEquals(a.distanceTo(c), r.getFloat(32 + 24), 0.01f);

        chooseWhileRecording(1); // 기록 종료
        assertEquals(3, GPSLoggerService.readSavedStatus(app));
        assertEquals(-1, NMapViewer.currentTrackId);
        // The tracks row counts the two recorded points.
        assertEquals(2, TrackDatabase.queryTracks("_id=" + id, null, null)[0].pointCount);
        // The backup file name ends in an underscore and the track id.
        File[] backups = TrackBackup.backupDir.listFiles((dir, name) -> name.endsWith("_" + id + ".bgpx"));
        assertEquals(1, backups.length);
        // After the stop the logger no longer writes, so the file keeps its two records.
        fix(200);
        assertEquals(64, records(id).capacity());
    }

    @Test
    public void gpsTurnedOffWhileRecordingOpensMessage() {
        startFromMenu();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turning GPS off mid-recording makes the app start MsgActivity, which is then built from
        // that intent.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        MsgActivity msg = Robolectric.buildActivity(MsgActivity.class, nextStarted(MsgActivity.class)).setup().get();
        assertEquals(app.getString(R.string.gpsDisabled),
                ((TextView) msg.findViewById(R.id.msg_text)).getText().toString());
        // The OK button finishes the message screen.
        msg.findViewById(R.id.dlg_ok_button).performClick();
        assertTrue(msg.isFinishing());
    }

    @Test
    public void kmAnnouncementSpoken() {
        // Announcement interval preference; with it set, crossing the first kilometre is spoken
        // through TTS.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("logging_tts_interval", "10").apply();
        startFromMenu();
        fix(0);
        // At 900 m no kilometre has passed yet, so nothing has been spoken.
        fix(900);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNull(shadowOf(tts).getLastSpokenText());
        // 1100 m crosses the 1 km mark.
        fix(1100);
        assertTrue(shadowOf(tts).getLastSpokenText(), shadowOf(tts).getLastSpokenText().startsWith(",1 Km 지났습니다."));
    }

    /** Writes the logger's saved state as it does: running (1) on track 7, precision 2. */
    private void saveRunningState(int trackId) throws Exception {
        // 24 bytes, little-endian: status byte at 0, track id at 4, precision at 8, and the ints 1
        // and 10 at 12 and 16.
        ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, (byte) 1).putInt(4, trackId).putInt(8, 2).putInt(12, 1).putInt(16, 10);
        // Mode 0 is private mode; the write replaces any earlier state file.
        try (FileOutputStream out = app.openFileOutput("GPSLoggerService", 0)) {
            out.write(b.array());
        }
    }

    @Test
    public void restartedLoggerResumesSavedTrack() throws Exception {
        saveRunningState(7);
        // one record written before the process was killed: at the start point, 100 m into the track
        ByteBuffer before = ByteBuffer.allocate(32).putInt(4, (int) (LON * 1e7)).putInt(8, (int) (LAT * 1e7)).putFloat(24, 100f);
        Files.write(new File(GPSLoggerService.getTrackFilePath(7)).toPath(), before.array());
        // The service is only created and never sent a start command, yet the fix below is written
        // to track 7, so creation alone resumes the saved track.
        ServiceController<GPSLoggerService> svc = Robolectric.buildService(GPSLoggerService.class).create();
        // The same id as the recording notification in the first test.
        assertEquals(204, shadowOf(svc.get()).getLastForegroundNotificationId());
        Location b = fix(30);
        ByteBuffer r = records(7);
        assertEquals(64, r.capacity());
        assertEquals(2, r.getInt(32 + 28)); // the first point after the restart
        Location a = new Location("db");
        a.setLatitude(LAT);
        a.setLongitude(LON);
        // The distance continues from the 100 m stored in the last record, plus the step from that
        // record's point to b, about 30 m.
        assertEquals(100f + a.distanceTo(b), r.getFloat(32 + 24), 0.01f);
        // Wraps the binder from onBind as the remote interface clients use.
        GpsLoggerRemote remote = GpsLoggerRemote.GpsLoggerRemoteStub.asInterface(svc.get().onBind(null));
        // Matches the saved track id.
        assertEquals(7, remote.getLogCount());
        // A first argument of 3 leaves the saved status at 3, the stopped value.
        remote.startLogging(3, 0, 0, 0, 0, false, 0, false);
        ShadowLooper.idleMainLooper();
        assertEquals(3, GPSLoggerService.readSavedStatus(app));
        svc.destroy();
    }

    @Test
    public void bootWithRunningStateAsksToRestart() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each test starts with no saved state file, so this first boot finds nothing running.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(nm).getNotification(241212)); // idle: nothing to restart
        saveRunningState(3);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(nm).getNotification(241212)); // API 34+: the user taps to restart
        // Only the notice is posted; no service is started at boot.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
