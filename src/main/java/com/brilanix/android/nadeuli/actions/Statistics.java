/*
 * Shows the statistics of the track given by the intent's "trackid" extra. onCreate sets up the
 * views and the subtitle, then starts a TrackStats load in the background with this activity as
 * listener; onStatsLoaded writes the formatted text and feeds the graph. The options menu toggles
 * two bits of the graph type, bit 1 for the time axis and bit 2 for the speed curve.
 */
package com.brilanix.android.nadeuli.actions;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import app.storage.TrackDatabase;
import app.track.TrackStats;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.actions.utils.GraphCanvas;

import java.util.Date;
import java.util.Locale;

/**
 * Statistics of one track (int extra "trackid"): distance, times, speeds and altitudes from
 * TrackStats, and the altitude/speed graph.
 */
public class Statistics extends Activity implements TrackStats.StatsListener {

    private int trackId;
    private TextView statsText;
    private GraphCanvas graph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);
        statsText = findViewById(R.id.stats_text);
        graph = findViewById(R.id.stats_graph);

        // Without the extra the id is -1.
        trackId = getIntent().getIntExtra("trackid", -1);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The subtitle is set only when a name is found; a null result leaves the action bar
            // as it is.
            String name = TrackDatabase.getTrackName(trackId, null);
            if (name != null)
                actionBar.setSubtitle(name);
        }
        // This placeholder stays until onStatsLoaded replaces it.
        statsText.setText(R.string.stats_loading);
        new TrackStats(this, this).loadInBackground(this, trackId);
    }

    @Override
    public void onStatsLoaded(TrackStats s) {
        // The load can finish after the activity was closed, and then the views are left alone.
        if (isFinishing())
            return;
        // A null buffer means no track data was loaded.
        if (s.buffer == null) {
            statsText.setText(R.string.stats_no_data);
            return;
        }
        statsText.setText(formatStats(s));
        graph.update(trackId, s);
    }

    /** distance holds the cumulative 2-D distance; totalDistance the 3-D sum. */
    static String formatStats(TrackStats s) {
        StringBuilder sb = new StringBuilder();
        // The values are divided by 1000 for kilometres: 12340 becomes "12.34 km".
        sb.append(String.format(Locale.KOREA, "거리: %.2f km (경사 거리 %.2f km)\n",
                s.distance / 1000f, s.totalDistance / 1000f));
        // A start time of 0 means no time was recorded, and then both the start and end lines are
        // left out.
        if (s.startTime != 0) {
            // %1$ makes each date and time field read the same Date argument.
            sb.append(String.format(Locale.KOREA, "시작: %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS\n", new Date(s.startTime)));
            sb.append(String.format(Locale.KOREA, "종료: %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS\n", new Date(s.endTime)));
        }
        sb.append("전체 시간: ").append(TrackStats.formatDuration(s.totalTime)).append('\n');
        sb.append("이동 시간: ").append(TrackStats.formatDuration(s.movingTime)).append('\n');
        sb.append("휴식 시간: ").append(TrackStats.formatDuration(s.pauseTime)).append('\n');
        sb.append(String.format(Locale.KOREA, "평균 속도: %.1f km/h\n최고 속도: %.1f km/h\n", s.avgSpeed, s.maxSpeed));
        sb.append(String.format(Locale.KOREA, "최고 고도: %.0f m\n최저 고도: %.0f m\n", s.maxAltitude, s.minAltitude));
        sb.append(String.format(Locale.KOREA, "오름: %.0f m\n내림: %.0f m\n", s.ascent, s.descent));
        sb.append(String.format(Locale.KOREA, "구간: %d, 기록: %d, 포인트: %d", s.segmentCount, s.recordCount, s.pointCapacity));
        return sb.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.statistics, menu);
        menu.findItem(R.id.stats_time_axis).setChecked((graph.getType() & 1) != 0);
        menu.findItem(R.id.stats_speed_curve).setChecked((graph.getType() & 2) != 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int bit;
        if (item.getItemId() == R.id.stats_time_axis)
            bit = 1;
        else if (item.getItemId() == R.id.stats_speed_curve)
            bit = 2;
        else
            return super.onOptionsItemSelected(item);
        // XOR flips only the chosen bit: type 3 with bit 2 becomes 1, and the time axis stays on.
        graph.setType(graph.getType() ^ bit);
        // The check mark is read back from the graph, so it follows the type the graph actually
        // holds.
        item.setChecked((graph.getType() & bit) != 0);
        return true;
    }
}
