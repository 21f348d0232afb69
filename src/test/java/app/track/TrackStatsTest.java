/*
 * Tests the statistics of a fixture track, a walk with a long stop starting at epoch second
 * 1700000000. The track is loaded in the background and delivered through a callback. Before each
 * test the fixtures are reset, the track is added and an activity is built for the preferences and
 * the loader; load then polls the main looper until the callback fires. The tests cover distance,
 * moving and pause time against the rest-time preference, altitude gain and loss, a cut-off last
 * record and removal of a marked range of points.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.mapviewer.TrackFixtures;

import geo.map.E7Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** TrackStats' figures on a small known track: distance, rest time (stat_rest_time), ascent and descent. */
@RunWith(RobolectricTestRunner.class)
public class TrackStatsTest {
    private Activity activity;
    private int id;

    @Before
    public void track() {
        TrackFixtures.reset();
        // The start is given in seconds; startTime reports it in milliseconds, 1700000000000.
        id = TrackFixtures.addTrack("쉬어 가기", null, TrackFixtures.restWalk(1700000000L));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void distanceRestAndAscent() {
        TrackStats s = load();
        float[] d = new float[1];
        // Reference distance along one meridian from 37.5 to 37.5007, about 78 m, checked to
        // within 0.5 m.
        Location.distanceBetween(37.5, 127.0, 37.5007, 127.0, d);
        assertEquals(d[0], s.distance, 0.5);
        // 470 s total = 400 s paused + 70 s moving.
        assertEquals(470, s.totalTime);
        // the 400 s stop is longer than the default 5 minutes
        assertEquals(400, s.pauseTime);
        assertEquals(70, s.movingTime);
        // Average speed in km/h: metres over the 70 moving seconds, times 3.6.
        assertEquals(d[0] / 70 * 3.6f, s.avgSpeed, 0.05);
        assertEquals(15f, s.ascent, 0);
        assertEquals(4f, s.descent, 0);
        assertEquals(111f, s.maxAltitude, 0);
        assertEquals(100f, s.minAltitude, 0);
        assertEquals(1700000000000L, s.startTime);
        // Start plus 470 s, in milliseconds.
        assertEquals(1700000470000L, s.endTime);
    }

    @Test
    public void shorterStopThanRestTimeIsMoving() {
        // With a rest time of 10 the 400 s stop no longer counts as rest, so all 470 s are moving
        // time.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("stat_rest_time", "10").apply();
        TrackStats s = load();
        assertEquals(0, s.pauseTime);
        assertEquals(470, s.movingTime);
    }

    @Test
    public void trailingBytesAreIgnoredAndRemovedRangeKeepsElapsedTimes() {
        // a file cut 10 bytes into a tenth record reads as the nine whole ones
        java.nio.ByteBuffer tail = java.nio.ByteBuffer.allocate(10);
        // A 10-byte buffer with its position at the end stands for the cut record.
        tail.position(10);
        app.storage.TrackFileStore.writeTrack(id, tail, true);
        TrackStats s = load();
        assertNotNull(s);
        // Pause and moving times are unchanged, so the nine whole records are read as before.
        assertEquals(400, s.pauseTime);
        assertEquals(70, s.movingTime);
        // remove the 4th to 6th points: the last point's elapsed time stays 70 s
        s.findNearest(new E7Point(37.5003, 127.0));
        // Marks the 4th point, the one nearest 37.5003, as the start of the range.
        assertTrue(s.markCurrent());
        s.findNearest(new E7Point(37.5005, 127.0));
        // Removes from the mark to the 6th point, the one nearest 37.5005.
        assertTrue(s.removeMarkedRange());
        s.findNearest(new E7Point(37.5007, 127.0));
        // The elapsed time at the last point stays 70 s after the removal.
        assertEquals(70, s.getElapsedTime());
    }

    private TrackStats load() {
        final TrackStats[] loaded = new TrackStats[1];
        // The callback stores the result in a one-element array, because a lambda cannot assign a
        // local variable.
        new TrackStats(activity, st -> loaded[0] = st).loadInBackground(activity, id);
        // Up to 200 × 20 ms = 4 s; if the callback never fires the method returns null.
        for (int i = 0; i < 200 && loaded[0] == null; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        return loaded[0];
    }
}
