/*
 * Sets up one walked track with a waypoint through TrackFixtures, then starts LocTraceService
 * either from the map screen's alarm dialog or from its own intent. fix() idles 11 s and then
 * feeds a GPS fix. The assertions read the service's onRoute and alarmPlayer fields, the TTS
 * output and a private static flag word. The last test checks that the map screen restarts a saved
 * trace only when it was saved less than a day ago.
 */
package com.brilanix.android.nadeuli.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.SystemClock;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.mapviewer.MapScreenStartTest;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.mapviewer.TrackFixtures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stubs.TileServer;

/** The trace alarm: started from the map screen's alarm item for the shown track, fed fixes off and on the track. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocTraceServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TileServer tiles;
    /**
     * Row id of the track added in track(), passed as the trackid extra.
     */
    private int id;

    @Before
    public void track() {
        // Resets the fixture state before the track is added.
        TrackFixtures.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        id = TrackFixtures.addTrack("산책", null, TrackFixtures.walk(20, 1700000000L));
        TrackFixtures.addWaypoint(id, "약수터", 127.0, 37.5015, 15000);
    }

    @After
    public void stop() {
        if (tiles != null) tiles.stop();
    }

    @Test
    public void alarmItemStartsTraceThatAlarmsOffTrack() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alm_duration", "120").apply();
        // call_track makes the map screen show this track when it starts, and the alarm item acts
        // on it.
        app.getSharedPreferences("mapviewer.NMapViewer", 0).edit().putInt("call_track", id).apply();
        NMapViewer viewer = Robolectric.buildActivity(NMapViewer.class).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.alarmMenuItem);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(settings).clickOnItem(0); // 트랙 이탈 알람
        // Confirming saves trace_alm and starts the service with the track id.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.getPreferences(0).getBoolean("trace_alm", false));
        Intent start = nextTraceStart();
        assertEquals(id, start.getIntExtra("trackid", -1));

        // The default alarm sound, registered as a minute long so it is still playing when
        // checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Returns the service object so its fields can be read directly.
        LocTraceService svc = startService(start);
        fix(127.0, 37.5005);
        assertTrue(svc.onRoute);
        fix(127.001, 37.5005); // about 90 m east, more than alm_dist (25 m)
        assertFalse(svc.onRoute);
        assertTrue(svc.alarmPlayer.isPlaying());
        fix(127.0001, 37.5008); // about 9 m off: back on the track
        assertTrue(svc.onRoute);
        assertFalse(svc.alarmPlayer.isPlaying());
    }

    @Test
    public void waypointOnlyAnnouncesAndAdaptsInterval() throws Exception {
        // Asks only for the waypoint alarm, with alm_dist 25 m.
        Intent start = new Intent(app, LocTraceService.class).putExtra("trackid", id).putExtra("alm_waypt", true)
                .putExtra("alm_dist", 25);
        startService(start);
        // 300 m south of the waypoint: after four fixes the GPS interval goes to the 200-500 m band
        for (int i = 0; i < 4; i++) fix(127.0, 37.4988);
        // The low four bits of alarmFlags hold the band, which is 4 after the fixes at 300 m.
        assertEquals(4, alarmFlags() & 15);
        // 37.50149 is about 1 m south of the waypoint: its name is spoken and the band falls to 1.
        fix(127.0, 37.50149);
        assertEquals("약수터,입니다.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(1, alarmFlags() & 15);
    }

    @Test
    public void savedTraceIsDroppedAfterADay() {
        app.getSharedPreferences("mapviewer.NMapViewer", 0).edit().putInt("call_track", id).putBoolean("trace_alm", true)
                .putLong("trace_alm_time", System.currentTimeMillis() - 25 * 3600 * 1000L).apply();
        tiles = startViewer();
        NMapViewer viewer = Robolectric.buildActivity(NMapViewer.class).setup().get();
        // Opening the map clears a trace saved too long ago and starts nothing.
        assertFalse(viewer.getPreferences(0).getBoolean("trace_alm", true));
        assertNull(nextTraceStart());

        // One hour ago is recent enough, so a fresh map screen starts the trace for the saved
        // track.
        viewer.getPreferences(0).edit().putBoolean("trace_alm", true).putLong("trace_alm_time", System.currentTimeMillis() - 3600 * 1000L).apply();
        Robolectric.buildActivity(NMapViewer.class).setup();
        assertEquals(id, nextTraceStart().getIntExtra("trackid", -1));
    }

    private TileServer startViewer() {
        try {
            // Wraps the checked exception so the calling test needs no throws clause.
            return MapScreenStartTest.prepareStart(12);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Intent nextTraceStart() {
        // Skips services of other classes until it finds a LocTraceService start or the queue is
        // empty.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (LocTraceService.class.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    private LocTraceService startService(Intent start) {
        LocTraceService svc = Robolectric.buildService(LocTraceService.class, start).create().startCommand(0, 1).get();
        // 200 ms lets the service request GPS before the first fix.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return svc;
    }

    /** A GPS fix 11 s after the previous one (longer than any interval the service asks for within 500 m). */
    private void fix(double lon, double lat) {
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    private static int alarmFlags() throws Exception {
        Field f = LocTraceService.class.getDeclaredField("alarmFlags");
        f.setAccessible(true);
        // A private static field, so it is read by reflection with a null instance.
        return f.getInt(null);
    }
}
