package com.brilanix.android.nadeuli.mapviewer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.preference.PreferenceManager;
import com.kakao.util.helper.log.Logger;
import com.brilanix.android.nadeuli.util.DataMigration;
import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.maps.android.maps.MapActivity;
import com.brilanix.maps.android.maps.MapViewPosition;

import app.storage.MemoDb;
import app.storage.MemoDb.MemoItem;
import app.storage.PhotoDatabase;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;

import overlay.LiveTrackOverlay;
import app.overlay.MarkerIconOverlay;
import app.overlay.MarkerOverlay;
import app.overlay.MarkerSet;
import app.overlay.Marker;
import app.overlay.MyLocationOverlay;
import app.overlay.OverlayManager;
import app.overlay.PolylineData;
import app.overlay.PolylineOverlay;

import geo.map.E7Point;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.map2.BaseTileSource;

/**
 * 지도를 표시하는 기본 액티비티
 */
@SuppressLint("SuspiciousIndentation")
public class NMapViewer extends MapActivity {

	private static final E7Point DEFAULT_CENTER = new E7Point(37.5666091, 126.978371);

	private SharedPreferences prefs;
	private MapViewPosition mapController;
	private OverlayManager overlayManager2;
	private LiveTrackOverlay overlayManager;
	private PolylineOverlay baseLayer;
	private PolylineOverlay currentLayer;
	private MarkerOverlay cachedLayer;
	private MarkerOverlay trackOverlay;
	private MarkerOverlay alarmOverlay;
	private MarkerOverlay dragOverlay;

	private TextView statusText;
	MarkerIconOverlay pendingSession = null;
	private int drawCount = 0;					// 기록 파일에서 이미 읽어 그린 바이트 수
	public static int currentTrackId = -1;
	private static int defaultZoomLevel = 0;
	private int activeTrackId = -1;

	private int displayMode = 3;				// 현재 상단에 보이는 정보 모드
	private static int mapZoomLevel;
	private static int lastZoom;
	private static int defaultMapMode = 2;
	private static int customPrecisionDistance = 10;
	private static int defaultTrackStyle = 2;

	private int mapState;
	private boolean networkEnabled;
	private boolean onlyTrack;
	private boolean fitPending;
	private static boolean isMapReady;
	private static int lastRequestId;
	private ElevationProfileView trackView = null;	// 트랙 표시에 사용되는 뷰

	private static boolean callTrackMode;
	private boolean hasPhotoFlag = false;
	public int startTime = 0;
	float maxAltitude;
	float altitude;						// 현재 고도
	private static int lastGpsState = 0;
	private boolean needsRefresh = false;
	private static int gpsRequestCount = 0;
	int pendingCount;
	int[] menuFlags;
	String[] menuLabels;
	E7Point lastPoint;
	long lastEventTime = 0L;
	boolean stateSaved = false;

	private LocationManager locationManager = null;

	private boolean distanceMode = false;

	public static DisplayMetrics displayMetrics;
	MenuItem trackMenuItem;
	MenuItem alarmMenuItem;

	Intent pendingIntent = null;
	Intent pendingPictureIntent = null;
	private LinearLayout infoLayout;
	ArrayList memoList = null;

	/**
	 * Holds one photo entry tied to a track; offset is the byte position of its 32-byte record in
	 * the track buffer, used to read the lat/lon at offset+8 and offset+4.
	 */
	public static class PhotoEntry {
		public int offset;
		long timestamp;
		String label;
		public String description;
	}

	// 알림 설정 또는 앱 설정 열기
	private void openAppSettings() {
		// On API 33 and above, a missing notification permission sends the user to this app's
		// notification settings instead of the general application settings.
		if (Build.VERSION.SDK_INT >= 33) {
			if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, "com.brilanix.android.nadeuli");
				startActivity(intent);
				return;
			}
		}
		try {
			startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * 예전 데이터의 복사 상태를 확인하여 OldData_Copy 설정에 기록한다
	 */
	private void migrateOldData() {
		// Old-data migration only runs on API 30 and above; OldData_Copy stays -1 on older
		// devices.
		if (Build.VERSION.SDK_INT < 30) return;

		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int oldDataCopy = appPrefs.getInt("OldData_Copy", -1);
		new StringBuilder().append("OldData_Copy : ").append(oldDataCopy);
		// Values 2 and above mean migration is already settled; 3 is written when there was
		// nothing to copy.
		if (oldDataCopy > 1) return;

		// A fresh install (no "mainmap" key and no prior state) has nothing to migrate, so it is
		// marked done with 3 without copying.
		if ((oldDataCopy < 0) && (!prefs.contains("mainmap"))) {
			SharedPreferences.Editor editor = appPrefs.edit();
			editor.putInt("OldData_Copy", 3);
			editor.apply();
			return;
		}

		// Copying needs all-files access; without it, or when the copy fails, 0 is stored so the
		// check runs again next time.
		if (Environment.isExternalStorageManager()){
			if (DataMigration.copyOldData(this)) {
				SharedPreferences.Editor editor = appPrefs.edit();
				editor.putInt("OldData_Copy", 1);
				editor.apply();
				return;
			}
		}
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putInt("OldData_Copy", 0);
		editor.apply();
	}

	// 배터리 최적화 예외 앱이 아니면 권한 안내를 표시함
	private void showBatteryOptimizationDialog() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())){
				AlertDialog.Builder alert = DialogHelper.newTitledBuilderWithText(this, "산길샘 권한 안내");
				alert.setMessage("[선택] 배터리 최적화 예외 앱\n화면이 꺼져있을 때 위치정보 오류 발생을 예방하는데 필요합니다\n\n" +
						"배터리 최적화 예외 권한 변경은 '메뉴->설정->배터리 최적화 예외 설정'에서 가능합니다");
				alert.setPositiveButton("허용", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					}
				});
				alert.setNegativeButton("거부", null);
				alert.setCancelable(false);
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		}
	}

	/**
	 * Appends the subtitle of every marker whose screen bounds intersect the given rect,
	 * comma-separated, and returns how many were added. r is scratch space and is overwritten for
	 * each marker.
	 */
	private int appendVisibleIds(MarkerOverlay mkLayer, StringBuilder visibleTrackIds, Rect zoomLevel, Rect r) {
		int count=0;
		MarkerSet markerSet = mkLayer.markers;
		for (Marker marker:(List<Marker>) markerSet.markers) {
			mkLayer.getMarkerBounds(marker, r);			// 마커가 차지하는 화면 영역을 r에 설정
			if (Rect.intersects(zoomLevel, r)) {				// 마커가 주어진 영역과 겹치면
				// The comma goes only between entries, so a builder that already holds ids from
				// another layer continues the same list.
				if (visibleTrackIds.length() != 0) visibleTrackIds.append(',');
				visibleTrackIds.append(marker.subtitle);
				count++;
			}
		}
		return count;
	}

	// 필요한 권한을 확인하고 없으면 요청함
	private boolean checkPermissions() {
		// Flags combine with OR; for example, missing storage and notification permission gives
		// 1|8 = 9. Any nonzero value opens the request dialog, and this method then returns false.
		int requestFlags = 0;		// 1:저장공간, 2:위치, 8:알림
		List<String> required = new ArrayList<>();
		// The storage permission depends on the API level: write below 30, media images from 33,
		// read in between.
		if (Build.VERSION.SDK_INT < 30) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				required.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				requestFlags = 1;
			}
		}
		else if (Build.VERSION.SDK_INT >= 33) {
			if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
					!= PackageManager.PERMISSION_GRANTED) {
				required.add(Manifest.permission.READ_MEDIA_IMAGES);
				requestFlags = 1;
			}
		}
		else {
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				required.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				requestFlags = 1;
			}
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			required.add(Manifest.permission.ACCESS_FINE_LOCATION);
			requestFlags |= 2;
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			required.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			requestFlags |= 2;
		}

		if (Build.VERSION.SDK_INT >= 33) {
			if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
				required.add(Manifest.permission.POST_NOTIFICATIONS);
				requestFlags |= 8;
			}
		}

		if (requestFlags > 0) {
			String[] array = required.toArray(new String[0]);
			showPermissionDialog(array, requestFlags);
			return false;
		}
		// Storage writability is checked only once every permission is already held.
		checkStorageWritable();
		return true;
	}

	// 절전모드가 설정되어 있으면 해제를 권하는 메시지를 표시함
	private void showPowerSaveDialog() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (powerManager != null) {
			if (powerManager.isPowerSaveMode()){
				AlertDialog.Builder alert = DialogHelper.newTitledBuilderWithText(this, "절전모드");
				alert.setMessage("절전 모드가 설정되어 있으면 화면이 꺼졌을 때 위치 정보를 받을 수 없을 수도 있습니다\n절전 모드를 해제하시겠습니까?");
				alert.setPositiveButton("예", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
						startActivity(intent);
					}
				});
				alert.setNegativeButton("아니오", null);
				alert.setCancelable(false);
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		}
	}

	private void resetPendingCount() {
		if (pendingCount != 0) {
			pendingCount = 0;
		}
	}

	private void exportPhotoRecords(int trackId) {
		ByteBuffer record = TrackFileStore.readTrack(trackId);
		if (record != null) {
			// The first int of the track buffer is the track timestamp, read as unsigned seconds,
			// so values above 2^31 stay positive.
			long trackTimestamp = record.getInt(0) & 0xFFFFFFFFL;
			ArrayList<PhotoEntry> photos = queryPhotos(trackTimestamp, System.currentTimeMillis() / 1000, record);
			// With no photos, one placeholder row named "empty_photo" is stored at the first
			// point's position, which still marks the track as processed.
			if (photos.isEmpty()) {
				ContentValues values = new ContentValues();
				values.put("name", "empty_photo");
				values.put("ctime", 0L);
				// Coordinates are stored as int degrees times 1e7, latitude at +8 and longitude at
				// +4; for example, 375666091 becomes 37.5666091.
				values.put("lat", record.getInt(8) / 10000000.0);
				values.put("lon", record.getInt(4) / 10000000.0);
				PhotoDatabase.insertPhoto(trackId, values);
				return;
			}

			ArrayList<ContentValues> rows = new ArrayList<>(photos.size());
			for (PhotoEntry photo : photos) {
				ContentValues values = new ContentValues();
				values.put("name", photo.description);
				values.put("ctime", photo.timestamp);
				values.put("lat", record.getInt(photo.offset + 8) / 10000000.0);
				values.put("lon", record.getInt(photo.offset + 4) / 10000000.0);
				rows.add(values);
			}
			PhotoDatabase.insertPhotos(trackId, rows);
		}
	}

	/**
	 * Returns the smallest squared pixel distance from the point to any 32-byte record, starting
	 * from the given bound. Records far from the point are skipped to speed up the scan.
	 */
	private double findNearestDistance(ByteBuffer buffer, Point zoomLevel, double step) {
		int capacity = buffer.capacity();

		for (int mkStep = 0; mkStep < capacity; mkStep += 32) {
			Point inc = BaseTileSource.toPixel(buffer.getInt(mkStep + 4) / 1E07, buffer.getInt(mkStep + 8) / 1E07);
			double dx = zoomLevel.x - inc.x;
			double dy = zoomLevel.y - inc.y;
			double crtLabel = dx * dx + dy * dy;
			int stride = 32;
			if (crtLabel < step) step = crtLabel;
			else if (crtLabel > 16.0 * step) stride = 128;
			else if (crtLabel > 4.0 * step) stride = 64;
			// The loop header adds 32 itself, so only the extra stride beyond one record is added
			// here.
			mkStep += (stride - 32);
		}
		return step;
	}

	// 지정한 배열에 있는 모든값이 0인지 검사함
	private boolean checkAllZero(int[] grantResults) {
		// An empty result array counts as not granted; the request may have been cancelled.
		if (grantResults.length < 1) return false;

		for (int singleResult : grantResults) {
			if (singleResult != 0) return false;
		}
		checkStorageWritable();
		return true;
	}

	private void updateGpsXtraDaily() {
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
		int lastGPSXtra = prefs.getInt("lastGPSXtra", 0);
		// Days since the epoch in UTC. Assisted-GPS data is injected again only when at least 5
		// days have passed since the last success.
		int currentDay = (int) (System.currentTimeMillis() / 86400000L);
		if (lastGPSXtra + 5 > currentDay) return;
		boolean success = ApplicationPreferenceActivity.injectAgpsData(this,false);
		// The day is recorded only on success, so a failed injection is retried on the next call.
		if (success) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("lastGPSXtra", currentDay);
			editor.apply();
		}
	}

	// 고도와 위성 수를 표시함
	private void updateAltitudeText() {
		String message = String.format(Locale.KOREA, "고도 : %.1f m", altitude);
		message += String.format(Locale.KOREA, "\n위성 : %d/%d", MyLocationOverlay.fixedSatelliteCount, MyLocationOverlay.satelliteCount);
		statusText.setText(message, TextView.BufferType.NORMAL);
	}

	// 거리, 경과 시간, 고도, 속도, 위성 수를 표시함
	private void updateInfoText() {
		if (distanceMode) {
			updateAltitudeText();
			return;
		}
		long currentTime = System.currentTimeMillis() / 1000;
		// Elapsed seconds since startTime; for example, 3725 is shown as 01:02:05.
		int totalSeconds = (int)currentTime - startTime;
		// maxAltitude is shown here as the distance, in metres converted to km.
		String message = String.format(Locale.KOREA,
				"거리 : %.3f km\n시간 : %02d:%02d:%02d\n고도 : %.1f m",
				maxAltitude/1000, totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60,
				altitude
		);
		Location lastLocation;
		float currentSpeed;
		if (needsRefresh) {
			lastLocation = getLastKnownLocation();
			currentSpeed = 0;
			if (lastLocation != null) currentSpeed = lastLocation.getSpeed();
			// Location speed is in m/s; multiplying by 3.6 gives km/h. Speed shows 0 when there is
			// no fix.
			message += String.format(Locale.KOREA, "\n속도 : %.1f km/h", currentSpeed * 3.6f);
		}
		message += String.format(Locale.KOREA, "\n위성 : %d/%d", MyLocationOverlay.fixedSatelliteCount, MyLocationOverlay.satelliteCount);
		statusText.setText(message, TextView.BufferType.NORMAL);
	}

	/**
	 * GPS로 받은 마지막 위치를 돌려준다
	 * @return 위치 권한이 없으면 권한을 요청하고 null
	 */
	private Location getLastKnownLocation() {
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Without fine location permission, permission is requested again and null is
			// returned, so callers must handle null.
			checkPermissions();
			return null;
		}
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	/**
	 * 정보 표시 형식을 토글함
	 * @param view 클릭된 뷰
	 */
	private void onToggleClick(View view) {
		distanceMode = !distanceMode;
		if (displayMode == 1) updateInfoText();
	}

	private void buildTrackOverlay(ByteBuffer tracks, int index) {
		int capacity = tracks.capacity();
		PolylineData points = new PolylineData(capacity / 32);
		points.clear();
		boolean markStart = true;
		// Starts at 32: the first 32-byte record is a header, not a point.
		for (int i = 32; i < capacity; i += 32) {
			double latitude = ((double)tracks.getInt(i + 8)) / 10000000.0;
			double longitude = ((double)tracks.getInt(i + 4)) / 10000000.0;
			// An out-of-range coordinate stops drawing the whole track, so no partial overlay is
			// added.
			if (latitude < -90.0 || latitude > 90.0) {
				Toast.makeText(this, "Invalid latitude : " + latitude, Toast.LENGTH_SHORT).show();
				return;
			} else if (longitude < -180.0 || longitude > 180.0) {
				Toast.makeText(this, "Invalid longitude : " + longitude, Toast.LENGTH_SHORT).show();
				return;
			}
			// The first point, and every record with bit 0 of the flag int at +28 set, begins a
			// new line segment.
			markStart = ((tracks.getInt(i + 28) & 1) != 0) || (markStart);		// 플래그 비트가 있으면 새 구간의 시작으로 표시함
			points.addPoint(longitude, latitude, markStart);
			markStart = false;
		}
		PolylineOverlay trackOverlay = new PolylineOverlay(points);
		// Track colours cycle through lookupTable by index.
		trackOverlay.setLineColor(lookupTable[index % lookupTable.length]);
		trackOverlay.setLineWidth(defaultMapMode);
		overlayManager2.add(trackOverlay, -1);
	}

	private void loadTrackMarkers(int trackId) {
		MarkerOverlay previousOverlay = alarmOverlay;
		if (previousOverlay != null) {
			overlayManager2.remove(previousOverlay);
			alarmOverlay = null;
		}
		MemoItem[] memoItems = MemoDb.getMemos(trackId);
		if (memoItems == null) {
			// gpsRequestCount holds the number of memos for the track and is 0 when there are
			// none.
			gpsRequestCount = 0;
			return;
		}
		gpsRequestCount = memoItems.length;
		MarkerSet markerSet = new MarkerSet(memoItems.length);
		Drawable icon = IconCache.getIcon(5);
		for (MemoItem memoItem : memoItems) {
			String title = memoItem.title;
			if (title != null) {
				Marker marker = markerSet.addMarker(memoItem.longitude, memoItem.latitude, title, icon);
				String message = memoItem.memo;
				// The snippet is set only when the memo differs from the title, so the same text
				// is not shown twice.
				if ((message != null) && (!memoItem.title.equals(message))) {
					marker.snippet = memoItem.memo;
				}
				marker.setSubtitle("" + memoItem.id);
			}
		}
		// An overlay is created only when at least one memo has a title; memos without a title are
		// skipped.
		if (!markerSet.markers.isEmpty()) {
			alarmOverlay = new MarkerOverlay(markerSet);
			overlayManager2.add(alarmOverlay, -1);
			alarmOverlay.setSelectionListener(overlayItemListener);
		}
	}

	private void selectTrack(int trackId, boolean rememberSelection) {
		// Selecting a track resets the stored zoom level, even when trackId is -1 and nothing else
		// changes.
		defaultZoomLevel = 0;
		if (trackId != -1) {
			activeTrackId = trackId;
			networkEnabled = false;
			// Only a remembered selection is persisted, so the same track can be restored later
			// from call_track.
			if (rememberSelection) {
				onlyTrack = false;
				callTrackMode = false;
				isMapReady = false;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("call_track", activeTrackId);
				editor.putBoolean("only_track", onlyTrack);
				editor.putBoolean("rvs_track", networkEnabled);
				editor.apply();
			}
			if (trackMenuItem != null) trackMenuItem.setVisible(true);
			clearOverlays();
			if (baseLayer != null) {
				currentLayer = baseLayer;
				currentLayer.setLineColor(lastRequestId);
			}
			overlayManager2.clearTop();
			menuFlags = null;
			ByteBuffer trackBuffer = null;
			// The base polyline layer goes in at index 0, below the track and marker overlays
			// added after it.
			if (currentLayer != null) overlayManager2.add(currentLayer, 0);
			// Bounds are reset before drawing so that drawTrack and loadPhotoMarkers grow them
			// from this track alone before zoomToBounds.
			resetBounds();
			trackBuffer = TrackFileStore.readTrack(trackId);
			if (trackBuffer != null) drawTrack(trackBuffer, trackId);			// 트랙 표시
			if (overlayManager != null) overlayManager2.add(overlayManager, -1);
			if (!onlyTrack) {
				if (trackBuffer != null && baseLayer != null) {
					trackView = new ElevationProfileView(this, trackId);
					infoLayout.addView(trackView);
					infoLayout.setVisibility(View.VISIBLE);
				}
				loadPhotoMarkers(trackId);
				// When a fit is already pending, zooming is skipped here; the flag is cleared just
				// below in either case.
				if (!fitPending) zoomToBounds(false);
			}
			fitPending = false;
			mapState = MemoDb.getMemoCount(trackId);
			hasPhotoFlag = false;
			if (mapState > 0) {
				// Bit 0x10 in the track flags marks photo data; it is consulted only when the
				// track has memos.
				if ((TrackDatabase.getFlags(trackId) & 0x10) != 0) {
					hasPhotoFlag = true;
				}
			}
		}
	}

	private void loadPhotoMarkers(int trackId) {
		MarkerOverlay previousOverlay = dragOverlay;
		if (previousOverlay != null) {
			overlayManager2.remove(previousOverlay);
			dragOverlay = null;
		}
		MemoItem[] memoItems = MemoDb.getMemos(trackId);
		if (memoItems == null) {
			return;
		}
		MarkerSet markerSet = new MarkerSet(memoItems.length);
		Drawable icon = IconCache.getIcon(5);
		for (MemoItem memoItem : memoItems) {
			String title = memoItem.title;
			if (title != null) {
				Marker marker = markerSet.addMarker(memoItem.longitude, memoItem.latitude, title, icon);
				String message = memoItem.memo;
				if ((message != null) && (!memoItem.title.equals(message))) {
					marker.snippet = memoItem.memo;
				}
				marker.setSubtitle("" + memoItem.id);
				expandBounds(memoItem.longitude, memoItem.latitude);
			}
		}
		if (!markerSet.markers.isEmpty()){
			dragOverlay = new MarkerOverlay(markerSet);
			overlayManager2.add(dragOverlay, -1);
			dragOverlay.setSelectionListener(overlayItemListener);
		}
	}

	private void handleMemoIntent(Intent intent, int trackId) {
		double longitude = intent.getDoubleExtra("memo_lon", 0.0);
		double latitude = intent.getDoubleExtra("memo_lat", 0.0);
		int memoTrackId = intent.getIntExtra("memo_trackid", -1);
		String memoTitle = intent.getStringExtra("memo_title");
		// A lat or lon of exactly 0.0 is treated as absent, so points on the equator or the prime
		// meridian are ignored.
		if (memoTitle != null && longitude != 0.0 && latitude != 0.0) {
			// A memo from the track already shown only recentres the map, with no extra marker.
			if (memoTrackId > 0 && (memoTrackId == activeTrackId || memoTrackId == currentTrackId)) {
				mapController.setCenter(new E7Point(latitude, longitude));
				return;
			}
			String trackKey = "" + trackId;
			MarkerSet markerSet;
			if (trackOverlay != null) {
				markerSet = trackOverlay.markers;
				// Each track key keeps at most one marker: the old one is removed before its
				// replacement is added. Removal breaks right away to avoid modifying the list
				// while iterating.
				for (Marker marker : (List<Marker>) markerSet.markers) {
					if (trackKey.equals(marker.subtitle)) {
						markerSet.markers.remove(marker);
						break;
					}
				}
				// The overlay is removed and recreated so the changed marker set is drawn again.
				overlayManager2.remove(trackOverlay);
			} else {
				markerSet = new MarkerSet(1);
			}
			// Icon 5 marks memos that belong to a track, icon 3 marks standalone ones.
			Drawable icon = memoTrackId > 0 ? IconCache.getIcon(5) : IconCache.getIcon(3);
			Marker marker = markerSet.addMarker(longitude, latitude, memoTitle, icon);
			marker.setSubtitle(trackKey);
			trackOverlay = new MarkerOverlay(markerSet);
			trackOverlay.setSelectionListener(overlayItemListener);
			overlayManager2.add(trackOverlay, -1);
			mapController.setCenter(new E7Point(latitude, longitude));
		}
	}

	/**
	 * 기록 파일에 새로 추가된 위치를 현재 트랙선에 이어 그리고 정보 표시를 갱신한다
	 */
	private void onLocationUpdate(Location location) {
		if (overlayManager == null) {
			resetMapLayers();
		}
		PolylineData data = overlayManager.lineData;
		data.cancelSegment();
		// drawCount is the byte offset already drawn, so only newly appended 32-byte records are
		// read.
		ByteBuffer buffer = readFileFromOffset(drawCount);					// drawCount 이후에 기록된 위치를 읽음
		if (buffer != null) {
			int limit = buffer.capacity();
			for (int offset = 0; offset < limit; offset += 32) {
				data.appendPoint(((double)buffer.getInt(offset + 4)) / 10000000.0, ((double)buffer.getInt(offset + 8)) / 10000000.0);
			}
			// The last record's trailing floats hold the running distance (limit-8) and the
			// altitude (limit-12).
			maxAltitude = buffer.getFloat(limit - 8);
			altitude = buffer.getFloat(limit - 12);
			data.changed = true;
			drawCount += limit;
			// Once the live line passes 256 points it is swapped for a fresh PolylineData. New
			// points go into the new buffer, which bounds the cost of redrawing.
			if (data.points.size() > 256) {
				data = new PolylineData(256);
				data.clear();
				overlayManager.lineData = data;
				overlayManager.applyLineData(data);
			}
		}
		if (location != null) {
			// The current fix starts a provisional segment that is cancelled at the next update,
			// before the recorded points are appended.
			data.beginSegment(location.getLongitude(), location.getLatitude());
			data.changed = true;
		}
		updateInfoText();
	}

}
