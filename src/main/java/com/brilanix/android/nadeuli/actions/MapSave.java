/*
 * Lets the user mark a rectangle around the map's center and a zoom range, then shows the
 * estimated tile count and download size and can start a tile download or delete the stored tiles
 * for that area. One SeekBar serves five modes, kept in selectedMode. Its listener turns the
 * slider position into meters or zoom levels and writes static fields. ScaleBarView reads those
 * fields in onDraw to draw the rectangle over the map. A connectivity receiver keeps
 * networkConnected and onWifi current for the download menu, and results from the list activities
 * re-center the map or draw a track.
 */
package com.brilanix.android.nadeuli.actions;

import com.brilanix.android.nadeuli.R;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.StatFs;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.map2.AddressLookup;
import app.overlay.OverlayManager;
import app.overlay.PolylineData;
import app.overlay.PolylineOverlay;
import app.storage.FileMap;
import app.storage.TrackFileStore;

import download.DownloadManager;

import com.brilanix.android.nadeuli.mapviewer.OfflineMap;
import com.brilanix.android.nadeuli.mapviewer.TrackList;
import com.brilanix.android.nadeuli.memo.GeoNameList;
import com.brilanix.android.nadeuli.memo.LocList;
import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.android.nadeuli.util.ProgressDialogHelper;
import com.brilanix.android.nadeuli.util.UiHelper;
import com.brilanix.maps.android.maps.MapActivity;
import com.brilanix.maps.android.maps.MapView;
import com.brilanix.maps.android.maps.MapViewPosition;
import com.brilanix.maps.android.maps.ZoomControlsOverlay;

import geo.map.E7Point;
import geo.map.MapProviderRegistry;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Map screen for choosing a download area. minMeters is the horizontal half-extent and maxMeters
 * the vertical half-extent, as ScaleBarView draws them. Every call to FileMap or DownloadManager
 * passes twice these values, so the full width and height.
 */
@SuppressLint("SuspiciousIndentation")
public class MapSave extends MapActivity {


    // 단위: meters (반경)
    public static int maxMeters=1000; // 1km 기본

    /**
     * Slider positions (5–170 scale) that match minMeters and maxMeters, so switching between
     * width and height mode can restore the slider without converting back from meters.
     */
    static int widthSliderValue=10;
    static int heightSliderValue=10;

    // 다운로드 줌 레벨 범위
    public static int minLevel=5;
    /**
     * Replaced in onCreate by a default derived from the provider's zoom range.
     */
    public static int maxLevel=11;

    private MapViewPosition mapPosition;

    private TextView infoText;
    private String mapName;
    private SeekBar zoomSeekBar;

    /**
     * View id of the highlighted mode button. setSelectedMode also passes it to findViewById to
     * grey out the old button, so it must always hold a real button id.
     */
    private static int selectedMode;

    /**
     * Free-space line appended to the info text; null when the storage directory is unset,
     * unreadable or reports zero free bytes.
     */
    private static String freeSpaceText;


    public static int minMeters=1000; // 1km 기본

    /**
     * Set to !wifiOnly || onWifi in updateNetworkState and when the Wi-Fi-only menu item is
     * toggled.
     */
    public static boolean downloadAllowed=true;

    /**
     * Provider zoom range, used to clamp the level modes and to size the slider in those modes.
     */
    private int maxZoom;
    private int minZoom;

    private PolylineOverlay polyline;

    private OverlayManager overlayManager;

    private MapView mapView;
    /**
     * Per-tile byte estimates from the provider, used to turn the tile count into a low and a high
     * size estimate.
     */
    private static int minBytesPerTile;
    private static int maxBytesPerTile;
    // 지도상 중심점
    E7Point center;

    ScaleBarView scaleBar;
    private boolean onWifi;
    private boolean networkConnected;

    /**
     * Reads a stored track as 32-byte records and draws it as the only track overlay. From each
     * record it takes the ints at offsets 4 and 8, each divided by 1e7, and bit 0 of the int at
     * offset 28 as the point flag. The first record's flag is forced to true. A 96-byte buffer
     * gives three points, read at offsets 0, 32 and 64. Returns without changes when no track data
     * is found.
     */
    private void loadTrack(int trackId) {
        ByteBuffer bb = TrackFileStore.readTrack(trackId);

        if (bb == null)
            return;

        // The capacity is in bytes, not points, so numBytes/32 is the record count used to size
        // PolylineData.
        int numBytes = bb.capacity();
        PolylineData od = new PolylineData(numBytes/32);
        od.clear();

        // Drops any previously loaded track, so only one track overlay exists at a time.
        if (polyline!=null){
            overlayManager.remove(polyline);
            polyline = null;
        }
        double y = (double) bb.getInt(8) / 1e7;

        od.addPoint(bb.getInt(4) / 1e7, y, true);

        // 한 점당 32바이트 레코드
        for (int i = 32; i < numBytes; i += 32) {
            y  = (double) bb.getInt(i + 8) / 1e7;
            od.addPoint(bb.getInt(i + 4) / 1e7, y, (bb.getInt(i+28)&1)!=0);
        }
        polyline = new PolylineOverlay(od);
        // Index 0 places the track first in the overlay list.
        overlayManager.add(polyline,0);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int width = UiHelper.getTrackLineWidthPx(this, pref);

        polyline.setLineColor(pref.getInt("track_line_color1", -855703552));
        polyline.setLineWidth(width);
        // A negative zoom level makes zoomToRect pick the level at which the track's bounds fit
        // the view.
        zoomToRect(od.bounds, -1);
    }

    private static final int REQUEST_TRACK_LIST = 10;

    private static final int REQUEST_GEOPOINT_NAME_LIST = 11;

    private static final int REQUEST_LOCNAME_LIST = 12;

    private static final int REQUEST_OFFLINE_MAP = 14;


    /**
     * Re-reads the network state on each connectivity broadcast. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                updateNetworkState();
            }
        }
    };

    // 활성 네트워크가 있으면 연결 상태로, Wifi이면 Wifi 연결로 기록
    private void updateNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return;
        // Both flags are cleared first, so any early return below leaves them false.
        networkConnected = false;
        onWifi = false;
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null)
            return;
        NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
        if (caps == null)
            return;
        networkConnected = true;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            onWifi = true;
        downloadAllowed = !wifiOnly || onWifi;
    }

    // 슬라이더 값(5~170)을 미터로 변환
    // 1km까지 100m씩, 10km까지 200m씩, 20km까지 500m씩,
    // 50km까지 1km씩, 100km까지 2km씩, 그 이상은 5km씩 증가
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Set by setSelectedMode while it changes the slider's max, so that a change of
            // progress caused by setMax does not overwrite the stored values.
            if (ignoreSeekChange)
                return;

            int useProgress = progress;

            // Level modes clamp to the provider range and keep minLevel ≤ maxLevel by moving the
            // other bound. With levels 8–11, setting the minimum to 13 also makes maxLevel 13.
            if (selectedMode == R.id.level_min || selectedMode == R.id.level_max) {
                if (useProgress < minZoom)
                    useProgress = minZoom;
                if (useProgress > maxZoom)
                    useProgress = maxZoom;

                if (selectedMode == R.id.level_min) { //최소 zoom level
                    minLevel = useProgress;

                    if (minLevel > maxLevel)
                        maxLevel = minLevel;
                } else { //최대 zoom-level
                    maxLevel = useProgress; // maxLevel은 minLevel 보다 커야 함

                    if (minLevel > maxLevel)
                        minLevel = maxLevel;
                }
            }
            else {
                // Clamped to 5..170 even though the slider max is 180, so positions above 170 stay
                // at 170 × mapping (950 km).
                if (useProgress>170)
                    useProgress=170;
                if (useProgress<5)
                    useProgress=5;

                int newProg;
                // Worked example: position 60 falls in the third band, giving 10000 + (60−55)×500
                // = 12500 m. Position 10 gives 1000 m and 55 gives 10000 m, so the bands join
                // without gaps.
                if (useProgress <= 10) {
                    newProg=useProgress*100; // 1000까지
                } else if (useProgress <= 55) {
                    newProg=1000+(useProgress-10)*200; // 10000까지
                } else if (useProgress <=75) {
                    newProg=10000+(useProgress-55)*500; // 20000
                } else if (useProgress <= 105) {
                    newProg=20000+(useProgress-75)*1000; // 50000까지
                } else if (useProgress <= 130) {
                    newProg=50000+(useProgress-105)*2000; // 100000까지
                }
                else {
                    newProg=100000+(useProgress-130)*5000;
                }

                // Width mode sets only the horizontal half-extent and height mode only the
                // vertical one. Square mode sets both, keeping the area square.
                if (selectedMode==R.id.minimum_length) {
                    minMeters=newProg;
                    widthSliderValue=useProgress;
                } else  if (selectedMode==R.id.maximum_length) {
                    maxMeters=newProg;
                    heightSliderValue=useProgress;
                } else{
                    minMeters=newProg;
                    maxMeters=newProg;
                    widthSliderValue=useProgress;
                    heightSliderValue=useProgress;
                }
            }
            // Every slider change updates the size estimate and redraws the rectangle overlay.
            updateInfoText();
            scaleBar.postInvalidate();
        }


        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }


        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Transparent child of the map view that draws the chosen area centered on the view, with each
     * half-extent labelled in km. It reads the outer class's static minMeters and maxMeters, so it
     * is redrawn through postInvalidate whenever they or the zoom change.
     */
    public static class ScaleBarView extends View {

        Paint textPaint, linePaint;
        Rect bounds;
        Path textPath;
        private int width;
        private int height;
        public ScaleBarView(Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);

            linePaint=new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setTextAlign(Align.CENTER);
            float textSize=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
            textPaint=new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setARGB(255, 255, 0, 46);
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Align.RIGHT);
            linePaint.setStrokeWidth(2);

            bounds=new Rect();
            textPath=new Path();
        }

        @Override
        protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int zoomLevel = ZoomControlsOverlay.getCurrentZoom();

            // Dividing meters by this value gives pixels, and the value depends on the center
            // latitude and the current zoom.
            double yScale = MapProviderRegistry.provider.getResolution(MapViewPosition.centerLatLong.latitude, zoomLevel);

            float halfWidthPx = minMeters / (float) yScale;
            float halfHeightPx = maxMeters / (float) yScale;

            float win_w_half = width/2.0f;
            float win_h_half = height/2.0f;


            // Translucent green fill first, then the blue outline and a 10-pixel crosshair at the
            // center, drawn with the same paint in stroke style.
            linePaint.setStyle(Style.FILL);
            linePaint.setARGB((int) (255*0.1), 0, 255, 0);

            bounds.left = (int)(win_w_half-halfWidthPx);
            bounds.right = (int) (win_w_half+halfWidthPx);
            bounds.top = (int) (win_h_half-halfHeightPx);
            bounds.bottom = (int) (win_h_half+halfHeightPx);

            canvas.drawRect(bounds, linePaint);

            linePaint.setStyle(Style.STROKE);
            linePaint.setARGB(200, 0,0,255);

            canvas.drawRect(bounds, linePaint);
            canvas.drawLine(win_w_half-5, win_h_half, win_w_half+5, win_h_half, linePaint);
            canvas.drawLine(win_w_half, win_h_half-5, win_w_half, win_h_half+5, linePaint);

            linePaint.setARGB(150, 0, 100, 200);

            // One line runs from the left edge and one from the top edge to the center; these
            // carry the width and height labels.
            canvas.drawLine(win_w_half-halfWidthPx, win_h_half, win_w_half, win_h_half, linePaint);
            canvas.drawLine(win_w_half, win_h_half-halfHeightPx, win_w_half, win_h_half, linePaint);
            // Width label, e.g. minMeters 1500 gives "1.5 km". The bounds Rect is reused here for
            // text measurement, which is why the rectangle is drawn before this point and
            // recomputed on each draw.
            String dist=String.format(Locale.US,"%.1f km",minMeters/1000.0f);
            textPaint.getTextBounds(dist, 0, dist.length(), bounds);
            textPath.reset();
            int pathLen = bounds.width();
            // The path ends at the center and is 1.2 times the text width long, so the
            // right-aligned text finishes at the center on the horizontal line.
            textPath.moveTo(win_w_half - pathLen*1.2f, win_h_half);
            textPath.lineTo(win_w_half, win_h_half);

            canvas.drawTextOnPath(dist, textPath,-3, -3, textPaint);

            dist=String.format(Locale.US,"%.1f km",maxMeters/1000.0f);
            textPaint.getTextBounds(dist, 0, dist.length(), bounds);

            pathLen = bounds.width();

            textPath.reset();
            // Vertical path from above down to the center, so the height label runs down along the
            // vertical line and ends at the center.
            textPath.moveTo(win_w_half, win_h_half - pathLen*1.2f);
            textPath.lineTo(win_w_half, win_h_half );

            canvas.drawTextOnPath(dist, textPath,-3, -3, textPaint);
        }


        @Override
        protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            height=h;
            width=w;

        }

    }

    private final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteArea();
        }
    };

    /**
     * Deletes the stored tiles for the current area and zoom range on a background thread, using
     * the same full extents as the download. It then recomputes the stored map size and dismisses
     * the progress dialog on the UI thread unless the activity is finishing.
     */
    void deleteArea() {
        final ProgressDialogHelper dialog = new ProgressDialogHelper(this);
        dialog.setMessage("영역 삭제 중");
        new Thread(new Runnable() {

            @Override
            public void run() {
                FileMap.deleteTiles(center.longitude,center.latitude,
                        minMeters*2,
                        maxMeters*2,
                        minLevel, maxLevel);
                FileMap.getMapSize(MapProviderRegistry.provider, true);
                if (!isFinishing())
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
            }
        }).start();


    }

    private boolean ignoreSeekChange;

    /**
     * Replaced in onCreate by the saved "wifi_only" preference, defaulting to true.
     */
    private boolean wifiOnly = true;

    /**
     * Action bar title. It shows "Unknown" until an address lookup returns a result. titleLoading
     * keeps a second lookup from starting while one is pending.
     */
    String mapTitle="Unknown";
    boolean titleLoading=false;

    private final AddressLookup.AddressCallback geocodeListener = new AddressLookup.AddressCallback() {

        @Override
        public void onAddressResult(String addr) {
            titleLoading=false;
            // A null result or "U" keeps the previous title, but the subtitle is still refreshed
            // with the map name and zoom.
            if (addr != null && !addr.equals("U")) {
                mapTitle = addr;
            }
            int zoomLevel=ZoomControlsOverlay.getCurrentZoom();
            ActionBar actionBar=getActionBar();
            if (actionBar!=null) {
                actionBar.setTitle(mapTitle);
                actionBar.setSubtitle(mapName + " 줌 레벨=" + zoomLevel);
            }
        }
    };

    /**
     * Reacts to map movement and zoom. A center change starts an address lookup only when none is
     * pending; geocodeListener clears the flag.
     */
    private final MapView.OnStateChangeListener mapStateListener = new MapView.OnStateChangeListener() {

        @Override
        public void onCenterChanged(MapView t, E7Point latLong) {
            if (!titleLoading) {
                titleLoading=true;
                AddressLookup.lookupAddressAsync(center, geocodeListener);
            }
            updateInfoText();
        }

        @Override
        public void onZoomLevelChanged(MapView t, int newZoomLevel) {
            ActionBar actionBar=getActionBar();
            if (actionBar!=null) {
                actionBar.setSubtitle(mapName+" 줌 레벨="+newZoomLevel);
            }
            // Pixel size depends on zoom, so the rectangle is redrawn after each zoom change.
            scaleBar.postInvalidate();
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onRedraw(MapView t) {

        }
    }

    ;

    View.OnClickListener buttonClickListener= new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId=v.getId();
            setSelectedMode(viewId);
        }
    };

    /**
     * Sets up the screen in dependency order. The network state is read before the receiver is
     * registered, and the provider zoom range is read before the default levels are derived.
     * FileMap.init runs before refreshFreeSpace reads its base directory. center and the
     * bytes-per-tile values are set before updateInfoText uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_save_layout);

        View contentView=findViewById(R.id.destroot);
        UiHelper.applySystemBarInsets(contentView);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        networkConnected = false;
        wifiOnly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wifi_only", true);
        updateNetworkState();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
// view objects

        mapView = findViewById(R.id.mapView);

        mapView.setClickable(true);
        mapView.setEnabled(true);
        mapView.setFocusable(true);
        mapView.setFocusableInTouchMode(true);
        mapView.requestFocus();
        mapView.setOnStateChgListener(mapStateListener);

        infoText = findViewById(R.id.descriptiondl);

        scaleBar=new ScaleBarView(this);
        mapView.addView(scaleBar);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("screen_zoomin", true)) {
            mapView.setDigitalZoomIn(1);
            ZoomControlsOverlay.baseZoom = 1;
        }
        mapPosition = mapView.getMapViewPosition();
// 현재 길이에 맞는 슬라이더 위치
        widthSliderValue=toSliderValue(minMeters);
        heightSliderValue=toSliderValue(maxMeters);

        zoomSeekBar = findViewById(R.id.zoomSeek);
        // Slider positions 171–180 reach the listener but are clamped to 170 there.
        zoomSeekBar.setMax(180);
        // Set before the listener is attached, so this initial value triggers no callback.
        zoomSeekBar.setProgress(widthSliderValue);
        zoomSeekBar.incrementProgressBy(1);
        zoomSeekBar.setOnSeekBarChangeListener(seekListener);

        minZoom = MapProviderRegistry.provider.getMinLevel();
        maxZoom = MapProviderRegistry.provider.getMaxLevel();
        ZoomControlsOverlay.setZoomRange(minZoom, maxZoom);
        // Example: a provider maximum of 18 gives maxLevel 16 and minLevel max(10, minZoom); a
        // maximum above 19 always gives 17.
        maxLevel = maxZoom>19?17:maxZoom-2;
        minLevel = Math.max(maxLevel-6,minZoom);

        mapName=MapProviderRegistry.provider.getName();

        overlayManager = mapView.getOverlayController();

        int zoomLevel=ZoomControlsOverlay.getCurrentZoom();
        mapView.getMapZoomControls().showZoomLevel(zoomLevel);

        // Only the width button starts highlighted, matching selectedMode below, so the first mode
        // switch greys out the right button.
        View mButton= findViewById(R.id.minimum_square);
        mButton.setOnClickListener(buttonClickListener);
        mButton.setBackgroundColor(Color.DKGRAY);
        mButton=findViewById(R.id.minimum_length);
        mButton.setBackgroundColor(0xff49697a);
        mButton.setOnClickListener(buttonClickListener);
        mButton=findViewById(R.id.maximum_length);
        mButton.setOnClickListener(buttonClickListener);
        mButton.setBackgroundColor(Color.DKGRAY);

        mButton=findViewById(R.id.level_min);
        mButton.setOnClickListener(buttonClickListener);
        mButton.setBackgroundColor(Color.DKGRAY);
        mButton=findViewById(R.id.level_max);
        mButton.setOnClickListener(buttonClickListener);
        mButton.setBackgroundColor(Color.DKGRAY);

        selectedMode=R.id.minimum_length;

        FileMap.init(this);
        center=mapPosition.getCenterLatLong();
        titleLoading=true;
        AddressLookup.lookupAddressAsync(center, geocodeListener);

        maxBytesPerTile=MapProviderRegistry.provider.getMaxTileBytes();
        minBytesPerTile=MapProviderRegistry.provider.getMinTileBytes();
        refreshFreeSpace(this);
        updateInfoText();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Computes free space in the map directory as block size × free blocks, shown in decimal
     * gigabytes, and creates the directory first if it is missing. Zero free bytes and exceptions
     * both leave freeSpaceText null; an exception also shows a toast asking the user to set the
     * storage location again.
     */
    public static void refreshFreeSpace(Context ctx) {
        freeSpaceText = null;
        if (FileMap.baseDir != null) {
            File f = new File(FileMap.baseDir);
            if (!f.exists()) {
                f.mkdirs();
            }
            try {
                StatFs stat = new StatFs(FileMap.baseDir);
                long leftSize = stat.getBlockSizeLong() * stat.getFreeBlocksLong();
                if (leftSize != 0.0) {
                    freeSpaceText = String.format(Locale.KOREAN, "\nSDCARD free : %.3f Gbytes", leftSize / 1e9);
                }
            } catch (Exception e) {
                Toast.makeText(ctx, "지도 저장 위치를 다시 설정해 주십시오", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.map_save_menu, menu);
        // The checkbox mirrors the field, which onCreate loaded from preferences.
        menu.findItem(R.id.wifi_only).setChecked(this.wifiOnly);

        return true;
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is unregistered here.
        mapView.setVisibility(View.GONE);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    /**
     * Volume keys step the slider instead of changing the volume. The resulting progress change
     * goes through the listener, so the usual clamping and updates apply.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // The volume-down and volume-up keys step the slider by one.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            zoomSeekBar.setProgress(zoomSeekBar.getProgress() - 1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            zoomSeekBar.setProgress(zoomSeekBar.getProgress() + 1);
            return true;
        }
        return super.onKeyDown(keyCode, evt);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up is consumed as well, so volume key events never reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * List items open activities for result under request codes that onActivityResult handles.
     * Delete asks for confirmation before deleteArea runs. Download does nothing while a download
     * is running, needs a network, and is refused in Wi-Fi-only mode when off Wi-Fi; that
     * message's OK button reopens the options menu. Otherwise a map record is added and the
     * download starts only for a non-negative record id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.tracklist_open) {
            Intent trackListIntent = new Intent(this, TrackList.class);
            trackListIntent.putExtra("_id", -1);
            startActivityForResult(trackListIntent,REQUEST_TRACK_LIST);
        }
        else if (id == R.id.locname_list_open) {
            Intent locListIntent = new Intent(this, LocList.class);
            startActivityForResult(locListIntent,REQUEST_LOCNAME_LIST);
        }
        else if (id == R.id.open_map_list) { //다운로드영역저장 파일 오픈
            Intent offlineIntent = new Intent(this, OfflineMap.class);
            startActivityForResult(offlineIntent,REQUEST_OFFLINE_MAP);
        }
        else if (id == R.id.geopoint_open) {
            Intent mapPointsIntent = new Intent(this, GeoNameList.class);
            startActivityForResult(mapPointsIntent,REQUEST_GEOPOINT_NAME_LIST);
        }
        else if (id == R.id.area_delete) {
            String msg = String.format(getResources().getString(R.string.delete_hint), "지정 영역");
            DialogHelper.newIconTitledBuilder(this, android.R.drawable.ic_dialog_alert, R.string.delete_title)
                    .setMessage(msg)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, deleteListener).create().show();


        }
        else if (id == R.id.download_area) {
            if (!DownloadManager.downloading) {
                if (networkConnected) {
                    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MapSave.this.openOptionsMenu();
                        }
                    };
                    if (wifiOnly && !onWifi)
                        DialogHelper.newBuilder(this)
                                .setMessage("Wifi로만 다운로드되도록 설정되어 있습니다. "
                                        + "계속 다운로드 받으시려면 메뉴에서 설정을 변경하십시오")
                                .setPositiveButton(android.R.string.ok, l)
                                .create().show();
                    else {
                        int recid = FileMap.addMapRecord(center, minMeters*2, maxMeters*2, minLevel, maxLevel, mapTitle);
                        if (recid>=0)
                            DownloadManager.startDownload(this,center, minMeters*2, maxMeters*2,minLevel,maxLevel,recid,null);
                    }
                }
                else {
                    DialogHelper.newBuilder(this).setMessage("인터넷에 연결되어 있지 않습니다.")
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
            }
            return true;
        }
        else if (id == R.id.wifi_only) {
            wifiOnly = !wifiOnly;
            item.setChecked(wifiOnly);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("wifi_only", wifiOnly);
            editor.apply();
            downloadAllowed = !wifiOnly || onWifi;
        }

        return true;
    }

    /**
     * Inverse of the slider mapping in seekListener. Integer division rounds down inside a band:
     * 12500 m gives (2500)/500 + 55 = 60, and 1000 m gives 10. Values below 500 m map under 5,
     * which the listener would clamp to 5.
     */
    int toSliderValue(int meters) {
        return meters>100000 ? (meters-100000)/5000 + 130 : meters>50000 ? (meters-50000)/2000+105
                : meters>20000 ? (meters-20000)/1000+75
                : meters>10000 ? (meters-10000)/500+55
                : meters>1000 ? (meters-1000)/200+10
                : meters/100;
    }

    /**
     * Both coordinate extras default to 0.0, and a result with either coordinate exactly 0.0
     * leaves the map where it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        double loc_lat, loc_lon;
        switch (requestCode) {
            case REQUEST_OFFLINE_MAP: // 다운로드된 지역중 선택한 항목
                // The slider positions are rebuilt from the current meters, and the zoom levels
                // are clamped into the provider range and re-ordered before the slider is reset.
                widthSliderValue=toSliderValue(minMeters);
                heightSliderValue=toSliderValue(maxMeters);
                if (maxLevel>maxZoom) {
                    maxLevel=maxZoom;
                }
                if (minLevel < minZoom) {
                    minLevel =minZoom;
                }
                if (maxLevel<minLevel) {
                    minLevel =maxLevel;
                }

                // No break: an offline-map result continues into the location case to move the map
                // to the returned point.
                setSelectedMode(R.id.minimum_length);
                // 선택한 지역의 위치로 이동하도록 아래로 이어짐
            case REQUEST_LOCNAME_LIST:
                if (data != null) {
                    loc_lat = data.getDoubleExtra("loc_lat", 0.0);
                    loc_lon = data.getDoubleExtra("loc_lon", 0.0);

                    if (loc_lat != 0.0 && loc_lon != 0.0)
                        // 특정 위치로 change center
                        mapPosition.setCenter(new E7Point(loc_lat,loc_lon));
                }
                break;
            case REQUEST_GEOPOINT_NAME_LIST:
                if (data != null) {
                    loc_lat = data.getDoubleExtra("loc_lat", 0.0);
                    loc_lon = data.getDoubleExtra("loc_lon", 0.0);

                    if (loc_lat != 0.0 && loc_lon != 0.0) {
                        mapPosition.setCenter(new E7Point(loc_lat,loc_lon));
                    }
                }

                break;
            case REQUEST_TRACK_LIST:
                if (data != null) {
                    // Only a non-negative track id loads a track; -1 is the default when the extra
                    // is missing.
                    int trackId = data.getIntExtra("trackid", -1);

                    if (trackId >= 0) {
                        loadTrack(trackId);
                    }
                }
                break;

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Switches the slider to a mode and loads the matching stored value. Square mode first copies
     * the width to the height. setMax runs with the listener muted, and setProgress then runs with
     * it active, so the listener applies the restored value. Level modes use maxZoom + 2 as the
     * slider max. An unknown id returns before any recoloring.
     */
    void setSelectedMode(int sId) {
        int currentMode = selectedMode;
        if (sId == R.id.minimum_square) {
            maxMeters = minMeters;
            heightSliderValue=widthSliderValue;
            selectedMode=sId;
            ignoreSeekChange=true;
            zoomSeekBar.setMax(180);
            ignoreSeekChange=false;
            zoomSeekBar.setProgress(widthSliderValue);
        }
        else if (sId == R.id.minimum_length) {
            selectedMode=sId;
            ignoreSeekChange=true;
            zoomSeekBar.setMax(180);
            ignoreSeekChange=false;
            zoomSeekBar.setProgress(widthSliderValue);
        } else if (sId == R.id.maximum_length) {
            selectedMode=sId;
            ignoreSeekChange=true;
            zoomSeekBar.setMax(180);
            ignoreSeekChange=false;
            zoomSeekBar.setProgress(heightSliderValue);
        } else if (sId == R.id.level_min) {
            selectedMode=sId;
            ignoreSeekChange=true;
            zoomSeekBar.setMax(maxZoom+2);
            ignoreSeekChange=false;

            zoomSeekBar.setProgress(minLevel);
        } else if (sId == R.id.level_max) {
            selectedMode=sId;
            ignoreSeekChange=true;
            zoomSeekBar.setMax(maxZoom+2);
            ignoreSeekChange=false;
            zoomSeekBar.setProgress(maxLevel);
        } else
            return;
        // Only a real change of mode swaps the button highlight and redraws the overlay.
        if (currentMode != sId) {
            findViewById(currentMode).setBackgroundColor(Color.DKGRAY);
            findViewById(sId).setBackgroundColor(0xff49697a);
            scaleBar.postInvalidate();
        }
    }

    // 영역의 중심으로 이동하고, zoomLevel이 음수이면 영역이 화면에 들어오는 줌 레벨을 구한다
    void zoomToRect(Rect rect, int zoomLevel) {
        // halves summed: world coordinates east of 90 degrees overflow left + right (Rect.centerX)
        int centerX = rect.left / 2 + rect.right / 2;
        int centerY = rect.top / 2 + rect.bottom / 2;
        E7Point rectCenter = MapProviderRegistry.provider.getLatLngAt(centerX, centerY);
        if (rectCenter != null) {
            mapPosition.setCenter(rectCenter);
        }
        if (zoomLevel < 0) {
            int scaleX = rect.width() / mapView.getWidth();
            int scaleY = rect.height() / mapView.getHeight();
            zoomLevel = MapProviderRegistry.provider.getZoomScale(Math.max(scaleX, scaleY));
        }
        mapView.setZoomLevel(zoomLevel);
    }

    void updateInfoText() {
        // Estimated size in MB = bytes per tile × tile count / 1e6. For example, 200 tiles at
        // 10000 and 30000 bytes per tile give 2.00 ~ 6.00 Mbytes.
        float minSizeMb=minBytesPerTile*(float)countTiles(center,minMeters*2, maxMeters*2,minLevel, maxLevel)/1e6f;
        float maxSizeMb=maxBytesPerTile*(float)countTiles(center,minMeters*2, maxMeters*2,minLevel, maxLevel)/1e6f;
// 예상파일크기 = 받을타일수 * bytes/tile
        String msg= String.format(Locale.KOREAN, "줌 범위 %d - %d, Tiles = %d\n다운로드 량 : 약 %.2f ~ %.2f Mbytes",
                minLevel, maxLevel, countTiles(center, minMeters * 2, maxMeters * 2,minLevel, maxLevel),minSizeMb, maxSizeMb);
        // The free-space line is appended only when refreshFreeSpace produced one.
        if (freeSpaceText != null)
            msg += freeSpaceText;
        infoText.setText(msg);
    }


    /**
     * Sums the tiles for each zoom level after clamping the range to the provider's limits. The
     * parameters are full extents and shadow the fields of the same names. Each level's tile rect
     * counts both edges, so left 10, right 12, top 5, bottom 6 gives 3 × 2 = 6 tiles. If clamping
     * leaves minLevel above maxLevel, the count is 0.
     */
    int countTiles(E7Point centerPoint, int minMeters, int maxMeters, int minLevel, int maxLevel) {
        int nTile,minTile,maxTile;
        int count=0;
        int minimumZoomLevel= MapProviderRegistry.provider.getMinLevel();
        int maximumZoomLevel= MapProviderRegistry.provider.getMaxLevel();

        if (minLevel<minimumZoomLevel)
            minLevel=minimumZoomLevel;
        if (maxLevel>maximumZoomLevel)
            maxLevel=maximumZoomLevel;

        for (int i = minLevel; i <= maxLevel; i++) {
            Rect tileRect=FileMap.getTileRect(MapProviderRegistry.provider, centerPoint.longitude,centerPoint.latitude,minMeters,maxMeters,i);
            minTile=tileRect.top;
            maxTile=tileRect.bottom;
            nTile=(maxTile-minTile+1)*(tileRect.right-tileRect.left+1);
            count+=nTile;
        }
        return count;
    }
}
