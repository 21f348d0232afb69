/*
 * A full-screen panel that can appear over the lock screen and shows live track statistics.
 * onCreate reads the start time and position from Intent extras and the display options from
 * preferences, and works out an optional sunrise/sunset line once. onResume starts a one-second
 * timer whose task posts updateInfo to the main thread, and onPause cancels it. A battery receiver
 * keeps the last level for display. Back is ignored, so only the close button ends the screen.
 */
package com.brilanix.android.nadeuli.mapviewer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.storage.TrackFileStore;

import com.brilanix.android.nadeuli.util.SunTimes;
import com.brilanix.android.nadeuli.util.UiHelper;

import com.brilanix.android.nadeuli.R;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TrackDialog extends Activity {
    TextView infoText;
    LocationManager locationManager;
    Button closeButton;
    /**
     * Start time in epoch seconds, taken from the "stime" extra. 0 means the extra is missing, and
     * the screen finishes.
     */
    int startTime;
    /**
     * Either a finished sunrise/sunset line ending in a newline or "". Both are set once in
     * onCreate.
     */
    private String sunInfo;
    private boolean showAverageSpeed;
    private boolean showSpeed;
    private Timer timer = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimerTask updateTask = null;
    private int batteryLevel;
    /**
     * Keeps the raw EXTRA_LEVEL value, or 0 if it is missing. updateInfo prints it as is.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TrackDialog.this.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };

    /**
     * A new TimerTask is built on each resume because a cancelled java.util.TimerTask cannot be
     * scheduled again. The first run is 1 s after resume, then every second. The timer thread
     * posts to the main-looper handler because TextView must be updated on the UI thread.
     */
    private void startUpdates() {
        this.updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateInfo();
                    }
                });
            }
        };
        this.timer.schedule(this.updateTask, 1000L, 1000L);
    }

    private void updateInfo() {
        ByteBuffer buf;
        float distance = 0.0f;
        float altitude;

        // Reads the latest track record. Absolute getFloat at byte offsets 24 and 20 gives the
        // distance (shown divided by 1000 as km, so metres) and the altitude. With no record, both
        // stay 0.
        buf = TrackFileStore.readTrackTail(NMapViewer.currentTrackId);
        if (buf != null) {
            distance = buf.getFloat(24);
            altitude = buf.getFloat(20);
        } else {
            altitude = 0;
        }

        long millis = System.currentTimeMillis();
        int timeSeconds = (int) (millis / 1000L);
        Object timeText = DateFormat.format("d일 kk:mm", millis);
        // For example, a start 3725 s ago gives duration 3725, shown later as 01:02:05.
        int duration = timeSeconds - this.startTime;

        String avgSpeedText = "";
        // Skipped when duration is 0, where the float division would give Infinity or NaN. 5000 m
        // over 3600 s gives 5000/3600*3.6 = 5.0 km/h.
        if (this.showAverageSpeed && duration != 0) {
            float avgSpeed = distance / duration * 3.6f;
            avgSpeedText = String.format(Locale.KOREA, "평균속력 : %.1f km/h\n", avgSpeed);
        }

        String currentSpeedText = "";
        if (this.showSpeed) {
            // Uses the last GPS fix, whatever its age, with no fix counting as 0. Its m/s speed
            // times 3.6 gives km/h, so 2.5 m/s shows 9.0.
            Location location = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            float currentSpeed = (location != null) ? location.getSpeed() : 0.0f;
            currentSpeedText = String.format(Locale.KOREA, "현재속도 : %.1f km/h\n", currentSpeed * 3.6f);
        }

        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        // The optional lines (sun, average, current speed) are empty strings when turned off, so
        // they add nothing. %% prints a literal percent sign.
        String info = String.format(Locale.KOREA,
                "%s현재시각 : %s\n소요시간 : %02d:%02d:%02d\n도상거리 : %.3f km\n현재고도 : %.1f m\n%s%s배터리량 : %d %%",
                this.sunInfo,
                timeText,
                hours, minutes, seconds,
                distance / 1000.0f,
                altitude,
                avgSpeedText,
                currentSpeedText,
                this.batteryLevel);
        infoText.setText(info);
    }

    /**
     * Empty on purpose, so back does nothing and the close button is the only way out.
     */
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.track_dialog);
        UiHelper.applySystemBarInsets(findViewById(R.id.track_dialog_root));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // From API 27, setShowWhenLocked replaces the FLAG_SHOW_WHEN_LOCKED window flag.
        // Keep-screen-on is set on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.setShowWhenLocked(true);
        } else {
            this.getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            keyguardManager.requestDismissKeyguard(this, null);
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last broadcast at once
        // and gives the first level before any update arrives.
        Intent battery = registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            this.batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        this.closeButton = findViewById(R.id.close_button);
        // A daemon timer, so its thread does not keep the process alive. It is created before the
        // early return because onDestroy cancels it in every case.
        this.timer = new Timer("Track", true);
        this.startTime = getIntent().getIntExtra("stime", 0);
        if (this.startTime == 0) {
            this.finish();
            return;
        }
        double longitude = getIntent().getDoubleExtra("lon", 0.0d);
        double latitude = getIntent().getDoubleExtra("lat", 0.0d);

        // set up parameters depending on preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showSunInfo = prefs.getBoolean("tdialog_sun", false);
        this.showAverageSpeed = prefs.getBoolean("tdialog_avg_speed", false);
        this.showSpeed = prefs.getBoolean("tdialog_speed", false);
        int textSize = UiHelper.getIntPreference(prefs, "tdialog_font_size", 24);
        int textColor = prefs.getInt("tdialog_color", android.graphics.Color.GREEN);
        // set up TextView
        this.infoText = findViewById(R.id.info_text);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        infoText.setTextColor(textColor);
        // sun time information
        if (showSunInfo) {
            Date now = new Date();
            // A fixed offset of 9.0 hours is passed to SunTimes. A rise at 5:07 and a set at 19:45
            // render as "5:07~19:45", with minutes zero-padded and hours not.
            double timezone = 9.0;
            SunTimes st = new SunTimes(latitude, longitude, now, timezone);
            Date riseTime = st.getRise();
            Date setTime = st.getSet();
            // If either time is missing, for example on a day with no rise or set, the whole line
            // is left out.
            if (riseTime != null && setTime != null) {
                Calendar rise = Calendar.getInstance();
                rise.setTime(riseTime);
                Calendar set = Calendar.getInstance();
                set.setTime(setTime);
                this.sunInfo = String.format(Locale.KOREA, "일출일몰 : %d:%02d~%d:%02d\n",
                        rise.get(Calendar.HOUR_OF_DAY), rise.get(Calendar.MINUTE),
                        set.get(Calendar.HOUR_OF_DAY), set.get(Calendar.MINUTE));
            } else {
                this.sunInfo = "";
            }
        } else {
            this.sunInfo = "";
        }
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the timer thread and drops any queued tasks, then releases the battery receiver
        // registered in onCreate.
        this.timer.cancel();
        this.timer.purge();
        unregisterReceiver(this.batteryReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops updates while the screen is not visible. onResume schedules a new task on the same
        // timer.
        this.updateTask.cancel();
        this.updateTask = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.startUpdates();
    }
}
