/*
 * Edits a single memo, or a waypoint when its trackId is positive. It either loads an existing
 * item from MemoDb by the "id" extra, or builds a new one from intent extras and, optionally, the
 * last GPS fix. Every menu action and the back key read and write the one shared waypoint object.
 * Saving and deleting go through MemoDb, and TrackDatabase or TrackBackup are called when the item
 * belongs to a track. showOnMap hands the result to NMapViewer. The nested LinedEditText draws
 * ruled lines under the content text.
 */
package com.brilanix.android.nadeuli.memo;

import com.brilanix.android.nadeuli.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.android.nadeuli.util.GeoidUndulation;
import com.brilanix.android.nadeuli.util.TrackBackup;
import com.brilanix.android.nadeuli.util.UiHelper;

import app.storage.MemoDb;
import app.storage.TrackDatabase;

import java.util.Locale;

@SuppressLint("SuspiciousIndentation")
public class MemoEdit extends Activity {

    protected EditText contentEdit;
    protected EditText titleEdit;
    protected TextView infoText;
    /**
     * Set from the "NoIntent" extra when an existing memo is opened; when true, a successful save
     * closes the screen without opening the map.
     */
    private boolean noIntent;

    /**
     * The item being edited; an id of -1 means it is not yet stored in MemoDb.
     */
    private MemoDb.MemoItem waypoint = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_edit);
        UiHelper.applySystemBarInsets(findViewById(R.id.rootLayout));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        titleEdit = findViewById(R.id.memoTitle);
        titleEdit.addTextChangedListener(textWatcher);
        contentEdit = findViewById(R.id.memoContent);
        infoText = findViewById(R.id.memoInfo);

        // A missing "id" extra yields -1, which selects the new-memo branch below.
        int id = getIntent().getIntExtra("id", -1);

        if (id >= 0) {
            // Memo 열기
            noIntent = getIntent().getBooleanExtra("NoIntent", false);
            waypoint = MemoDb.findMemo(id);
            if (waypoint == null) {
                // Leaves waypoint non-null with id -1 before finishing, since onCreateOptionsMenu
                // and onMenuOpened read its fields without a null check.
                waypoint = new MemoDb.MemoItem();
                waypoint.id = -1;
                Toast.makeText(this, "Not Found WayPoint", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Default "Wpt…" titles are shown only as a hint with an empty field, so saving
            // requires the user to type a real title.
            if (waypoint.title != null && waypoint.title.startsWith("Wpt")) {
                titleEdit.setHint(waypoint.title);
                titleEdit.setText("");
            } else
                titleEdit.setText(waypoint.title);
            contentEdit.setText(waypoint.content);
        } else {
            // 새로운 Memo 작성
            waypoint = new MemoDb.MemoItem();
            waypoint.id = -1;
            waypoint.trackId = getIntent().getIntExtra("trackid", -1);
            waypoint.time = System.currentTimeMillis();
            waypoint.title = "";
            waypoint.content = "";
            // Coordinates default to 0 when the extras are absent; showOnMap later treats a zero
            // lon or lat as having no position.
            waypoint.lon = getIntent().getDoubleExtra("lon", 0);
            waypoint.lat = getIntent().getDoubleExtra("lat", 0);
            waypoint.alt = getIntent().getFloatExtra("alt", 0);
            String hint = "제목(화면 중심 좌표)";
            if (getIntent().getBooleanExtra("useGps", false)) {
                // gps 좌표 사용
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Without fine-location permission the manager is dropped, so the intent
                // coordinates and the screen-centre hint are kept.
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    locationManager = null;
                }

                Location loc = null;
                if (locationManager != null) {
                    loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                // Only a fix younger than 30 s is used; a fix taken 45 s before the memo time
                // gives 45000, which is not below 30000, so the passed-in coordinates stay.
                if (loc != null && waypoint.time - loc.getTime() < 30000) {//30초 안에 위치측정한것
                    waypoint.lon = loc.getLongitude();
                    waypoint.lat = loc.getLatitude();
                    waypoint.alt = (float) loc.getAltitude();
                    // The GeoidUndulation value for this position is subtracted only from a
                    // positive altitude; zero or negative readings are stored unchanged.
                    if (waypoint.alt > 0)
                        waypoint.alt -= GeoidUndulation.getUndulation(this, waypoint.lat, waypoint.lon, true);
                    hint = "제목(GPS 좌표)";
                }
            }
            titleEdit.setHint(hint);
        }

        // For example, lat 37.5, lon 127.0 and alt 38.4 print as "위도: 37.500000, 경도: 127.000000"
        // and "고도: 38 m"; kk gives a 1–24 hour.
        String info = String.format(Locale.KOREAN,
                "일시: %s\n위도: %.6f, 경도: %.6f\n고도: %.0f m",
                DateFormat.format("yy/M/d kk:mm:ss", waypoint.time),
                waypoint.lat, waypoint.lon, waypoint.alt);
        infoText.setText(info);
        updateTitle();
        // Keeps the screen awake and lets the editor appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void onBackPressed() {
        // The first press with changed text copies the fields into waypoint and shows a warning
        // instead of leaving; the waypoint then matches the fields, so the next press falls
        // through to super. Nothing is written to MemoDb here, so the edits are discarded.
        if (contentEdit != null && titleEdit != null && waypoint != null) {
            Editable content = contentEdit.getText();
            Editable title = titleEdit.getText();
            // A hinted "Wpt…" title is compared against the empty field and counts as changed, so
            // the first back press on such a memo always shows the warning.
            if ((title == null) || (waypoint.title == null) || waypoint.title.equals(title.toString())) {
                if (content == null)
                    super.onBackPressed();
                else if (waypoint.content == null)
                    super.onBackPressed();
                else if (waypoint.content.equals(content.toString()))
                    super.onBackPressed();
                else {
                    if (title != null)
                        waypoint.title = title.toString();
                    else
                        waypoint.title = "";
                    if (content != null)
                        waypoint.content = content.toString();
                    else
                        waypoint.content = "";
                    Toast.makeText(this, "뒤로 버튼을 한번 더 누르시면 취소됩니다", Toast.LENGTH_LONG).show();
                }
            } else {
                if (title != null)
                    waypoint.title = title.toString();
                else
                    waypoint.title = "";
                if (content != null)
                    waypoint.content = content.toString();
                else
                    waypoint.content = "";
                Toast.makeText(this, "뒤로 버튼을 한번 더 누르시면 취소됩니다", Toast.LENGTH_LONG).show();
            }
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.memo_edit, menu);
        // Track waypoints get the waypoint icon on the map item; plain memos keep the icon from
        // the menu resource.
        if (waypoint.trackId > 0) {
            MenuItem item = menu.findItem(R.id.menuMap);
            item.setIcon(R.drawable.waypoint_icon);
        }
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        MenuItem item = menu.findItem(R.id.menuDelete);
        // Delete is only possible for a stored item, and the map only for one with an id and a
        // non-zero longitude.
        item.setEnabled(waypoint.id >= 0);
        item = menu.findItem(R.id.menuMap);
        item.setEnabled(waypoint.lon != 0 && waypoint.id != -1);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuShare) {
            // Share
            shareMemo();
        } else if (id == R.id.menuDelete) {
            // Delete
            String name = waypoint.trackId > 0 ? "웨이포인트" : "메모";
            DialogHelper.newIconTitledBuilderWithText(this,
                            android.R.drawable.ic_dialog_alert, name + " 삭제")
                    .setMessage("'" + waypoint.title + "' " + name + "를 삭제하시겠습니까?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, deleteListener)
                    .create()
                    .show();
        } else if (id == R.id.menuMap) {
            // The activity finishes even when showOnMap returns early for a zero coordinate.
            showOnMap();
            finish();
        } else if (id == R.id.menuSave) {
            saveMemo();
        }

        return super.onOptionsItemSelected(item);
    }

    private final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Finishing straight after deletion keeps the screen from showing or saving an item
            // that no longer exists.
            deleteWaypoint();
            finish();
        }
    };

    private void deleteWaypoint() {
        // memo 삭제
        MemoDb.deleteMemo(waypoint.id);
        if (waypoint.trackId > 0)
            TrackDatabase.refreshTrack(waypoint.trackId);
    }

    private void saveMemo() {
        waypoint.title = titleEdit.getText().toString();
        waypoint.content = contentEdit.getText().toString();
        // An empty title blocks saving and keeps the screen open.
        if (waypoint.title == null || waypoint.title.isEmpty()) {
            Toast.makeText(this, "첫 라인이 제목입니다. 제목을 입력하여 주십시오.", Toast.LENGTH_LONG).show();
            return;
        }
        if (waypoint.id >= 0) {//기존 메모 연것
            MemoDb.updateMemo(waypoint.id, waypoint);
            if (waypoint.trackId > 0) {
                // A changed waypoint makes the track's backup files stale, so TrackBackup is asked
                // to delete them.
                TrackBackup.deleteTrackFiles(waypoint.trackId);//백업파일 삭제요청
            }
        } else {
            // insertMemo's return value becomes the id; a negative value is treated below as a
            // failed save.
            waypoint.id = MemoDb.insertMemo(waypoint);
            // refreshTrack runs only after the insert has produced an id, so the track is
            // refreshed with the new row present.
            if (waypoint.trackId > 0 && waypoint.id >= 0) {// id 생긴 후
                TrackDatabase.refreshTrack(waypoint.trackId);
            }
        }
        if (waypoint.id >= 0)
            Toast.makeText(this, "저장 되었습니다.", Toast.LENGTH_LONG).show();
        else {
            // A failed save keeps the screen open, so the typed text is not lost.
            Toast.makeText(this, "저장에 실패 했습니다.", Toast.LENGTH_LONG).show();
            return;
        }
        // Unless the caller set NoIntent, the saved item is shown on the map before this screen
        // closes.
        if (!noIntent)
            showOnMap();
        finish();
    }

    private void shareMemo() {//send content
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The body repeats the info block from onCreate and adds the current content text. The
        // subject is the stored title, not the text in the title field.
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                String.format(Locale.KOREAN,
                        "일시: %s\n위도: %.6f, 경도: %.6f\n고도: %.0f m",
                        DateFormat.format("yy/M/d kk:mm:ss", waypoint.time),
                        waypoint.lat, waypoint.lon, waypoint.alt
                ) + "\n" + contentEdit.getText().toString()
        );
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, waypoint.title);
        // Setting the type to message/rfc822 makes the chooser offer apps that accept that MIME
        // type.
        sendIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(sendIntent, "Title:"));
    }

    private void showOnMap() {
        Intent i = new Intent(this, NMapViewer.class);
        // An item with lon or lat exactly 0 is not sent to the map; the intent built above is
        // simply dropped.
        if (waypoint.lon == 0 || waypoint.lat == 0) return;
        i.putExtra("memo", waypoint.id);
        i.putExtra("memo_trackid", waypoint.trackId);
        i.putExtra("memo_lon", waypoint.lon);
        i.putExtra("memo_lat", waypoint.lat);
        i.putExtra("memo_title", waypoint.title);
        // CLEAR_TOP with SINGLE_TOP brings back a NMapViewer already on the back stack and removes
        // the activities above it, rather than opening a second copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * Both callbacks rebuild the window title, so it follows the title field on each keystroke.
     */
    TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            updateTitle();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateTitle();
        }
    };

    private void updateTitle() {
        if (titleEdit != null) {
            // A positive trackId marks a waypoint, giving the "Wpt - " prefix; other items use
            // "Memo - ".
            if (waypoint.trackId > 0)
                setTitle("Wpt - " + titleEdit.getText().toString());
            else
                setTitle("Memo - " + titleEdit.getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static class LinedEditText extends EditText {
        private final Paint linePaint;
        /**
         * Measured once in the constructor, after the 22sp text size is applied, and used as the
         * spacing between ruled lines.
         */
        private final int lineHeight;

        public LinedEditText(Context context, AttributeSet attrs) {
            super(context, attrs);

            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            // Semi-transparent blue (alpha 100 of 255) for the ruled lines.
            linePaint.setARGB(100, 0, 0, 255);
            setTextColor(Color.BLACK);
            setHint("내용");
            setHintTextColor(0xFF707070);
            // A 10dp left padding is converted to pixels with the display density.
            setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()),
                    0, 0, 0);
            setIncludeFontPadding(true);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            lineHeight = getLineHeight();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Lines run over the larger of the text height and the view height; 3 lines of 60 px
            // in a 400 px view draw at y = 0, 60, … 360.
            int count = getLineCount() * lineHeight;
            int h = getHeight();
            if (count < h) count = h;
            for (int y = 0; y < count; y += lineHeight) {
                canvas.drawLine(0, y, getWidth(), y, linePaint);
            }

            // The superclass draws after the lines, so the text is painted on top of them.
            super.onDraw(canvas);
        }
    }
}
