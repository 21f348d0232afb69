/*
 * Opens Statistics on a track made by TrackFixtures.restWalk and checks the figures once they have
 * loaded, then checks that the time-axis menu item flips the graph type. The figures arrive after
 * the activity starts, so the test idles the main looper until the text no longer shows the
 * loading string.
 */
package com.brilanix.android.nadeuli.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.actions.utils.GraphCanvas;
import com.brilanix.android.nadeuli.mapviewer.TrackFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** 통계 of a known track: its figures, and the graph by distance or by time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsTest {

    @Test
    public void showsFiguresAndSwitchesGraphAxis() throws Exception {
        TrackFixtures.reset();
        int id = TrackFixtures.addTrack("쉬어 가기", null, TrackFixtures.restWalk(1700000000L));
        // The "trackid" extra tells Statistics which stored track to measure, and its name becomes
        // the subtitle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Statistics.class).putExtra("trackid", id);
        Statistics stats = Robolectric.buildActivity(Statistics.class, intent).setup().get();
        assertEquals("쉬어 가기", stats.getActionBar().getSubtitle());
        TextView text = stats.findViewById(R.id.stats_text);
        // Waits up to 200 rounds of 20 ms (4 s) for the text to change from the loading string.
        for (int i = 0; i < 200 && text.getText().toString().equals(stats.getString(R.string.stats_loading)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        String s = text.getText().toString();
        assertTrue(s, s.contains("거리: 0.08 km"));
        // Total time is moving time plus rest time: 1 min 10 s + 6 min 40 s = 70 s + 400 s = 470 s
        // = 7 min 50 s.
        assertTrue(s, s.contains("전체 시간: 0시간 07분 50초"));
        assertTrue(s, s.contains("이동 시간: 0시간 01분 10초"));
        assertTrue(s, s.contains("휴식 시간: 0시간 06분 40초"));
        assertTrue(s, s.contains("오름: 15 m") && s.contains("내림: 4 m"));
        assertTrue(s, s.contains("최고 고도: 111 m") && s.contains("최저 고도: 100 m"));

        GraphCanvas graph = stats.findViewById(R.id.stats_graph);
        int type = graph.getType();
        shadowOf(stats).clickMenuItem(R.id.stats_time_axis);
        // The menu item flips the lowest bit of the graph type, moving between the distance axis
        // and the time axis.
        assertEquals(type ^ 1, graph.getType());
    }
}
