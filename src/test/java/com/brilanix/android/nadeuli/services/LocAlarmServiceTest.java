/*
 * Covers the location alarm from both ends. The map screen's point menu builds the start intent
 * and saves the alarm, and LocAlarmService, built directly by Robolectric, is fed fixes through
 * the shadow location manager. Time moves only when the main looper idles. fix() first waits the
 * interval the service last requested, so each fix arrives when asked for. interval() reads that
 * request back, which lets the tests follow how the service changes its GPS rate with distance and
 * drops GPS once the alarm rings. The boot test checks the restart from saved preferences on
 * either side of API 34.
 */
package com.brilanix.android.nadeuli.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.mapviewer.MapScreenStartTest;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.BootReceiver;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import stubs.TileServer;

/** The location alarm: set from the marked point's menu, LocAlarmService near and far from it, the restart at boot. */
@RunWith(RobolectricTestRunner.class)
public class LocAlarmServiceTest {
    /**
     * Content URI registered with the media player shadow in sound(); the shadow player only plays
     * sources it has info for.
     */
    static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so stop() can destroy the service a test started; null when none did.
     */
    ServiceController<LocAlarmService> service;
    TileServer tiles;

    @Before
    public void sound() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Media info of 2000 ms length with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SOUND), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        if (tiles != null) tiles.stop();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due, including the
        // service's timers and location deliveries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void startService(Intent intent) {
        // Flags 0 and start id 1; the following second lets the service register for GPS before
        // the first fix.
        service = Robolectric.buildService(LocAlarmService.class, intent).create().startCommand(0, 1);
        idle(1000);
    }

    /** A GPS fix the given metres north of 37.5N 127.0E. */
    void fix(double metres, float accuracy) {
        // When no request is active, interval() is -1 and the wait is only 100 ms.
        idle(Math.max(interval(), 0) + 100);   // the next fix at the interval asked for
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // Uses 111 195 m per degree of latitude: 30 m is about 0.00027 degrees north.
        loc.setLatitude(37.5 + metres / 111195.0);
        loc.setLongitude(127.0);
        loc.setAccuracy(accuracy);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        idle(100);
    }

    /** The GPS interval the service asks for, or -1 when it asks none. */
    long interval() {
        List<LocationRequest> r = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationRequests(LocationManager.GPS_PROVIDER);
        // Only the first GPS request's interval counts.
        return r.isEmpty() ? -1 : r.get(0).getIntervalMillis();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void alarmSetFromTheMarkerRingsNearThePointAndOpensTheMap() throws Exception {
        tiles = MapScreenStartTest.prepareStart(15);
        // alm_dist 40 and alm_duration 5 are stored as strings in preferences; the service intent
        // below carries them as ints.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alm_dist", "40")
                .putString("alm_duration", "5").putString("alm_sound_loc", SOUND.toString()).apply();
        // A point link: the map opens centred on it with a marker titled by msg.
        Intent point = new Intent(Intent.ACTION_VIEW, Uri.parse("nadeuli://point?longitude=127.0&latitude=37.5&msg=약속"));
        ActivityController<NMapViewer> map = Robolectric.buildActivity(NMapViewer.class, point).setup();
        idle(500);

        // a long press on the marked point (the map centre) opens its menu: delete, set alarm
        View mapView = map.get().findViewById(100);
        // Drawn once into an offscreen bitmap so the touch meets a map that has already rendered.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        long down = SystemClock.uptimeMillis();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f - 4;
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The two-second hold between down and up is well past Android's long-press timeout.
        idle(2000);
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("알람 설정", menu.getListView().getAdapter().getItem(1));
        while (shadowOf(app).getNextStartedService() != null) ;   // those the map started itself
        shadowOf(menu).clickOnItem(1);

        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(LocAlarmService.class.getName(), alarm.getComponent().getClassName());
        assertEquals(127.0, alarm.getDoubleExtra("lon", 0), 1e-9);
        assertEquals(37.5, alarm.getDoubleExtra("lat", 0), 1e-9);
        assertEquals("약속", alarm.getStringExtra("title"));
        assertEquals(40, alarm.getIntExtra("alm_dist", 0));
        assertEquals(5, alarm.getIntExtra("alm_duration", 0));
        assertEquals(SOUND.toString(), alarm.getStringExtra("alm_sound_loc"));
        SharedPreferences state = app.getSharedPreferences("mapviewer.NMapViewer", 0);
        assertTrue(state.getBoolean("loc_alm", false));
        // Latitude is saved as an int of degrees times 1e7, so 37.5 becomes 375000000.
        assertEquals(375000000, state.getInt("loc_lat", 0));

        startService(alarm);
        // 30 m from the point, inside the 40 m alm_dist, at 8 m accuracy: the sound starts.
        fix(30, 8);
        assertTrue(service.get().player.isPlaying());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Well past the 5 s alm_duration. By then the service has opened the map with the alarm
        // extra and stopped itself.
        idle(30000);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("alarm", false));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // the map shows the point and lets the alarm go
        while (shadowOf(app).getNextStoppedService() != null) ;
        // Handing the alarm's intent to the running map makes it stop LocAlarmService.
        map.newIntent(open);
        assertEquals(LocAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void intervalByDistanceAndAlarmOnlyInsideAtGoodAccuracy() {
        startService(new Intent().putExtra("lon", 127.0).putExtra("lat", 37.5).putExtra("title", "약속")
                .putExtra("alm_dist", 25).putExtra("alm_duration", 10).putExtra("alm_sound_loc", SOUND.toString()));
        // Before any fix, the service asks for a 30 s interval.
        assertEquals(30000, interval());
        fix(1000, 5);
        assertEquals(30000, interval());
        fix(300, 5);
        // At 300 m away the interval moves to 3 s.
        assertEquals(3000, interval());
        fix(300, 5);                       // a steady range keeps its interval
        assertEquals(3000, interval());
        // Two fixes at 100 m; the 1 s interval is asserted only after the second.
        fix(100, 5);
        fix(100, 5);
        assertEquals(1000, interval());
        fix(27, 5);                        // outside alm_dist
        // 50 m accuracy is refused while 49.9 m below is accepted, so the limit lies between the
        // two.
        fix(20, 50);                       // inside, but the accuracy is too poor
        assertNull(service.get().player);
        assertEquals(1000, interval());

        fix(20, 49.9f);
        assertTrue(service.get().player.isPlaying());
        assertEquals(-1, interval());      // GPS let go
        idle(10000);                       // alm_duration
        assertNull(service.get().player);
        // The 10 s alm_duration has ended, but the map has not been opened yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(20000);
        // 30 s after the sound started, the map is opened.
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootRestartsTheSavedAlarm() {
        // 1270000000 and 375000000 are 127.0 and 37.5 times 1e7; they come back as the doubles the
        // restart intent carries.
        app.getSharedPreferences("mapviewer.NMapViewer", 0).edit().putBoolean("loc_alm", true)
                .putInt("loc_lon", 1270000000).putInt("loc_lat", 375000000).putString("loc_title", "약속").apply();
        // Robolectric's SDK level, restored in finally so the change covers only this one receiver
        // call.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // Below API 34 the receiver starts the service directly.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
            new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(LocAlarmService.class.getName(), restart.getComponent().getClassName());
        assertEquals(127.0, restart.getDoubleExtra("lon", 0), 1e-9);
        assertEquals(37.5, restart.getDoubleExtra("lat", 0), 1e-9);
        assertEquals("약속", restart.getStringExtra("title"));

        // from API 34 a notice asks the user to tap instead
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the real SDK level back, nothing is started.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(241212));
    }
}
