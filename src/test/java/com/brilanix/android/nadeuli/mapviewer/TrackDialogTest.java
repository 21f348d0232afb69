/*
 * Checks the lock-screen track dialog with the keyguard shadowed as locked. One test writes a last
 * logger record for track 5, opens the dialog with a start time and position, lets a second pass,
 * and matches its whole info text. The other shows that the dialog finishes when no start time is
 * given. reset restores the static track id and default time zone that the tests change.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.services.GPSLoggerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.TimeZone;

/** The lock-screen track dialog for the track being recorded (NMapViewer.currentTrackId). */
@RunWith(RobolectricTestRunner.class)
public class TrackDialogTest {
    /**
     * Captured when JUnit creates the test instance, before a test changes the default, so reset
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void reset() {
        NMapViewer.currentTrackId = -1;
        TimeZone.setDefault(zone);
    }

    @Before
    public void lockScreen() {
        KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setKeyguardLocked(true);
    }

    @Test
    public void showsFiguresOfCurrentTrackEachSecond() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        // the logger's last record: 2.5 km walked, at 321.5 m
        ByteBuffer last = ByteBuffer.allocate(64).putFloat(32 + 20, 321.5f).putFloat(32 + 24, 2500f);
        // The 64 bytes are two 32-byte records laid out as TrackFixtures.addTrack writes them.
        // Offsets 32+20 and 32+24 are the altitude and cumulative distance floats of the second,
        // last record.
        Files.write(new File(GPSLoggerService.getTrackFilePath(5)).toPath(), last.array());
        NMapViewer.currentTrackId = 5;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tdialog_sun", true).putBoolean("tdialog_avg_speed", true).apply();
        // stime is 3725 s (1 h 02 min 05 s) before now, so the duration reads 01:02, or 01:03 if a
        // minute boundary passes. lon and lat set the place for the sun times.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackDialog.class)
                .putExtra("stime", (int) (System.currentTimeMillis() / 1000) - 3725)
                .putExtra("lon", 126.978).putExtra("lat", 37.5666);
        ActivityController<TrackDialog> controller = Robolectric.buildActivity(TrackDialog.class, intent).setup();
        TrackDialog dialog = controller.get();
        // Real time has to pass for the once-a-second refresh; idling then runs what that refresh
        // posted.
        Thread.sleep(1300);
        ShadowLooper.idleMainLooper();
        String text = ((TextView) dialog.findViewById(R.id.info_text)).getText().toString();
        assertTrue(text, text.matches("(?s)일출일몰 : [567]:\\d\\d~1[789]:\\d\\d\n.*"));
        // 2.5 km over 3725 s is 2.5 / 1.035 h, about 2.42 km/h, printed as 2.4.
        assertTrue(text, text.matches("(?s).*소요시간 : 01:0[23]:\\d\\d\n도상거리 : 2\\.500 km\n현재고도 : 321\\.5 m\n평균속력 : 2\\.[34] km/h\n배터리량 : \\d+ %"));
        dialog.findViewById(R.id.close_button).performClick();
        assertTrue(dialog.isFinishing());
        controller.pause().stop().destroy(); // ends its timer
    }

    @Test
    public void closesWithoutStartTime() {
        // a finish in onCreate goes straight to onDestroy
        ActivityController<TrackDialog> controller = Robolectric.buildActivity(TrackDialog.class).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
