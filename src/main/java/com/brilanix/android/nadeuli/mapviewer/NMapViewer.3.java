package com.brilanix.android.nadeuli.mapviewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.preference.PreferenceManager;
import com.kakao.util.helper.log.Logger;
import com.brilanix.android.nadeuli.services.LocAlarmService;
import com.brilanix.android.nadeuli.util.AesCipherUtil;
import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.maps.android.maps.MapView;
import com.brilanix.maps.android.maps.MapViewPosition;
import com.brilanix.maps.android.maps.ZoomControlsOverlay;
import geo.map.CoordinateValidator;
import geo.map.E7Point;
import geo.map.MapProviderRegistry;
import legacy.LegacyNotice;
import app.map2.BaseTileSource;
import app.map2.NaverMapSource;
import app.map2.OfflineMapFiles;
import app.map2.TileLoader;
import app.overlay.Marker;
import app.overlay.MarkerOverlay;
import app.overlay.MarkerSet;
import app.overlay.OverlayManager;
import overlay.PathOverlay;
import app.overlay.PolylineOverlay;
import app.storage.FileMap;
import app.storage.MbtilesReader;
import app.storage.PhotoDatabase;
import vectormap.VectorMapSupport;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("SuspiciousIndentation")
public class NMapViewer extends com.brilanix.maps.android.maps.MapActivity {

	private static boolean sessionFlag;
	private static boolean launchFlag;
	static String currentTrackName;
	private static final E7Point DEFAULT_CENTER = new E7Point(37.5666091, 126.978371);
	private static int defaultZoomLevel = 0;
	private static int defaultMapMode = 2;
	private static int defaultTrackStyle = 2;
	private static int customPrecisionDistance = 10;
	private static int lastGpsState = 0;
	public static boolean receiverRegistered = false;
	private LinearLayout infoLayout;
	MenuItem alarmMenuItem;
	E7Point centerPoint;
	private int offPosition;
	private String currentMapName;
	private boolean fitPending;
	int[] menuFlags;
	String[] trackNames;
	private boolean alarmActive;

	// 트래킹 알람
	private boolean traceAlarm;
	private boolean overlayDirty;
	private boolean fullscreen;
	private boolean reverseTrack;
	private boolean onlyTrack;
	private MapContainerView mapContainer;
	private int mapState;
	private MapView mapView4;
	private SharedPreferences prefs;
	private MapViewPosition mapController;
	private PathOverlay overlayManager;
	private PolylineOverlay baseLayer;
	private PolylineOverlay currentLayer;
	private MarkerOverlay currentOverlay;
	private MarkerOverlay cachedLayer;
	private MarkerOverlay trackOverlay;
	private MarkerOverlay alarmOverlay;
	private MarkerOverlay trackOverlay2;
	private MarkerOverlay dragOverlay;
	private OverlayManager overlayManager2;
	private MarkerOverlay markerLayer;
	private MarkerOverlay infoOverlay;
	private Marker focusedItem;
	private MarkerOverlay currentOverlay2;
	MenuItem trackMenuItem;
	private int activeTrackId = -1;
	private int displayMode = 3;
	private ElevationProfileView trackView = null;
	private AlarmLocation alarmPoint = null;
	private final MarkerOverlay.DeselectListener infoListener = new  MarkerOverlay.DeselectListener()
														  {
															@Override
															public void onDeselect(MarkerOverlay overlay, Marker item) {
																if(accuracyText!=null) {
																	if (item == null) {
																		accuracyText.setVisibility(View.GONE);
																	}
																}
															}
														   };
	Intent pendingIntent = null;
	boolean locationFound = false;


	static class AlarmLocation {
		double longitude;
		double latitude;
		String title;
		AlarmLocation(double lon, double lat, String title) {
			longitude = lon;
			latitude = lat;
			this.title = title;
		}
	}

	public static class PhotoEntry {
		public int offset;
		long timestamp;
		String label;
		public String description;
	}

	// =========================================================================
	//  NOTICE / BACKUP PROMPTS
	// =========================================================================

	private void showNotices() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (Build.VERSION.SDK_INT >= 30) {
			// The notice is shown at most twice; the counter only advances when the user presses
			// the confirm button.
			int count = sp.getInt("NaverNoti_3", 0) + 1;
			if (count < 3) {
				AlertDialog.Builder builder = DialogHelper.newIconTitledBuilderWithText(
						this, android.R.drawable.ic_dialog_alert, "앱 삭제 관련 안내");
				builder.setMessage("앱 삭제 시 트랙과 오프라인 지도도 함께 삭제됩니다.\n" +
						"트랙은 앱 재설치 시 완전히 복구되지 않을 수 있습니다.\n" +
						"앱 삭제 전 '메뉴->기타 메뉴->데이터 백업 복원->데이터 백업'하시기 바랍니다.\n" +
						"앱 삭제 후 재설치를 원하실 경우 주의 바랍니다.");
				builder.setPositiveButton("확인", (dialog, which) -> {
					final SharedPreferences.Editor e = sp.edit();
					e.putInt("NaverNoti_3", count);
					e.apply();
				});
				AlertDialog dlg = builder.create();
				dlg.show();
			}
		}
		// The auto-backup question repeats until answered; both buttons set AutoBackupNoti so it
		// is asked once.
		if(!sp.getBoolean("AutoBackupNoti", false)) {
			AlertDialog.Builder builder = DialogHelper.newIconTitledBuilderWithText(
					this, android.R.drawable.ic_dialog_alert, "트랙 자동 백업 관련 안내");
			builder.setMessage("트랙 기록이 종료되면 트랙을 구글 드라이버에 자동 저장하는 기능이 추가 되었습니다.\n" +
					"'설정->트랙 설정->트랙 자동 백업'에서 변경 가능합니다.\n" +
					"자동 백업 기능을 사용하시겠습니까?");
			builder.setPositiveButton("사용 함", (dialog, which) -> {
				final SharedPreferences.Editor e = sp.edit();
				e.putBoolean("AutoBackupNoti", true);
				e.putBoolean("track_auto_backup", true);
				e.apply();
			});
			builder.setNegativeButton("사용 안함", (dialog, which) -> {
				final SharedPreferences.Editor e = sp.edit();
				e.putBoolean("AutoBackupNoti", true);
				e.putBoolean("track_auto_backup", false);
				e.apply();
			});
			AlertDialog dlg = builder.create();
			dlg.show();
		}
		// The legacy notice runs once; removing the key stops it from running again.
		if(prefs.contains("NaverNoti_2")) {
			LegacyNotice.handle(this);
			final SharedPreferences.Editor e = prefs.edit();
			e.remove("NaverNoti_2");
			e.apply();
		}
		int datacopy = sp.getInt("OldData_Copy",-1);
		Log.i("Nadeuli","datacopy="+datacopy);
		// Opens the track list with a copy notice only when the stored copy state is exactly 0 and
		// no copy_noti key exists yet.
		if(datacopy==0 && !sp.contains("copy_noti")) {
			final Intent intent = new Intent(this, TrackList.class);
			intent.putExtra("copy_noti",true);
			startActivity(intent);
		}
	}

	// =========================================================================
	//  MARKER HELPERS
	// =========================================================================

	private void showStartPoint(boolean moveCamera) {
		if (currentOverlay2 != null) {
			overlayManager2.remove(currentOverlay2);
		}
		// Any earlier start-point overlay is removed first so only one exists at a time.
		MarkerSet markerSet = new MarkerSet(1);
		android.graphics.drawable.Drawable icon = IconCache.getIcon(8);
		if (alarmPoint.title==null) {
			alarmPoint.title = "";
		}
		Marker m = markerSet.addMarker(alarmPoint.longitude, alarmPoint.latitude,
				alarmPoint.title, icon);
		m.flags = 4;
		currentOverlay2 = new MarkerOverlay(markerSet);
		currentOverlay2.setActive(true);
		currentOverlay2.setSelectionListener(overlayItemListener);
		overlayManager2.add(currentOverlay2, -1);
		if (moveCamera) {
			mapController.setCenter(new E7Point(alarmPoint.latitude, alarmPoint.longitude));
			// Moving the camera to a new start point also stops a running location alarm.
			if (alarmActive) {
				alarmActive = false;
				Intent service = new Intent(this, LocAlarmService.class);
				stopService(service);
			}
		}
		mapView4.postInvalidate();
	}

	// 멀리 떨어진 구간은 더 많은 점을 건너뛰며 pt와의 거리를 검사
	private boolean isClearOf(ByteBuffer buf, Point pt, double minDistSq, int stride) {
		// The whole capacity is scanned, not just up to the limit, so the buffer must hold only
		// complete records.
		int limit = buf.capacity();
		double dist;
		for (int i = 0; i < limit; ) {
			// Each 32-byte record stores longitude at byte 4 and latitude at byte 8 as integers
			// scaled by 1E7.
			double lat = buf.getInt(i+8)/1E7;
			double lon = buf.getInt(i+4)/1E7;
			Point pt2 = BaseTileSource.lngLatToPixel(lon, lat);
			double dx = pt.x-pt2.x;
			double dy = pt.y-pt2.y;
			dist = dx*dx+dy*dy;
			// Records are 32 bytes apart; a point more than 4x the squared minimum distance away
			// skips 2x stride records, more than 16x skips 4x stride, so distant stretches are
			// sampled sparsely. Example: minDistSq 100 and stride 1, a point at squared distance
			// 2000 advances 128 bytes.
			i += 32 * ((dist>16.0*minDistSq)?stride*4:(dist>4.0*minDistSq)?stride*2:stride);
			// The check runs after the step is chosen, so a point already closer than the limit
			// still ends the scan at once with false.
			if (dist<minDistSq) {
				return false;
			}
		}
		return true;
	}

	// =========================================================================
	//  URI INTENT PARSING  —  longitude, latitude, msg
	// =========================================================================

	private void handleUriIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null)
			return;

		String lon = uri.getQueryParameter("longitude");
		String lat = uri.getQueryParameter("latitude");
		String msg = uri.getQueryParameter("msg");
		if (msg == null) {
			msg = "";
		}
		if (lon == null || lat == null)
			return;

		try {
			final double dLong = java.lang.Double.parseDouble(lon);
			final double dLat = Double.parseDouble(lat);
			// A zero longitude or latitude is treated as absent, so the point is ignored.
			if (dLong != 0 && dLat != 0) {
				alarmPoint = new AlarmLocation(dLong, dLat, msg);
				// The camera moves only when no center point has been set yet.
				showStartPoint(centerPoint == null);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	// =========================================================================
	//  TRACKING
	// =========================================================================

	// 현재 트랙 파일에서 offset 이후의 내용을 읽음
	public static ByteBuffer readFileFromOffset(int offset) {
		if (currentTrackName==null)
			return null;

		File file = new File(currentTrackName);
		// The cast to int caps usable track files at 2 GB; any offset at or past the end yields
		// null rather than an empty buffer.
		int fileSize = (int)file.length();
		if (fileSize<=offset) {
			return null;
		}

		int toRead = fileSize-offset;
		ByteBuffer buffer = null;
		try {
			buffer = ByteBuffer.allocate(toRead);
			FileInputStream fis = new FileInputStream(file);
			int skipped = (int)fis.skip(offset);
			// A short skip or short read returns null, so callers never get a partially filled
			// buffer.
			if (skipped==offset) {
				int read = fis.read(buffer.array(), 0, toRead);
				// Position is reset to 0 so callers read the remainder of the file from its start.
				buffer.position(0);
				if (read != toRead) {
					buffer = null;
				}
			} else {
				buffer = null;
			}

			fis.close();
		} catch (Exception e) {
			Logger.e(e);
			return null;
		}

		return buffer;
	}

	/**
	 * Shows the semicolon-separated encoded positions as markers and replaces the track info view.
	 */
	private void showPoints(String encoded, boolean showMessage) {
		String[] parts = encoded.split(";");
		int n = parts.length;
		if(n<1)
			return;
		hideTrackInfo();
		MarkerSet markerSet = new MarkerSet(n);
		long now = System.currentTimeMillis();
		resetBounds();
		int dstAlarmMarkerCount = 0;
		StringBuilder invalidNames = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// Each part decodes to three ints: longitude and latitude scaled by 1E7 and time in
			// seconds, then the marker name in the remaining bytes; parts that fail to decode are
			// skipped.
			ByteBuffer buf = AesCipherUtil.decodeToBuffer(parts[i]);
			if(buf==null)
				continue;
			double lon = buf.getInt()/1E7;
			double lat = buf.getInt()/1E7;
			long timetick = buf.getInt()*1000L;
			if(lon<-180.0 || lon>180.0 || lat<-90.0 || lat>90.0)
				continue;

			int dataOffset = buf.position();
			String msg = new String(buf.array(), dataOffset, buf.limit()-dataOffset);
			// A zero coordinate means the position is unknown; such names are collected for a
			// single toast instead of becoming markers.
			if(lon==0.0||lat==0.0) {
				if(invalidNames.length()!=0)
					invalidNames.append(',');
				invalidNames.append(msg);
				continue;
			}
			Marker m;
			// The first entry gets its own icon and is left out of the bounds, so zooming fits
			// only the other markers; it is centered only when it is the sole entry.
			if(i==0){
				m = markerSet.addMarker(lon, lat, msg, IconCache.getIcon(2));
				if(m!=null) {
					try {
						m.setSnippet(String.format("%s", DateFormat.format("M/d kk:mm:ss", timetick)));
					}catch(Exception e) {
						Logger.e(e);
					}
				}
				if(n==1)
					mapController.setCenter(new E7Point(lat, lon));
			}else{

				android.graphics.drawable.Drawable icon;
				// Positions older than ten minutes (600000 ms) get a different icon from recent
				// ones.
				if((now-timetick)>600000) {
					icon = IconCache.getIcon(4);
				} else {
					icon = IconCache.getIcon(1);
				}

				expandBounds(lon, lat);
				m = markerSet.addMarker(lon,lat,msg,icon);
				if(m!=null) {
					try {
						m.setSnippet(String.format("%s", DateFormat.format("M/d kk:mm:ss", timetick)));
					}catch(Exception e) {
						Logger.e(e);
					}
				}
				++dstAlarmMarkerCount;
			}
		}
		if(showMessage && invalidNames.length()!=0) {
			Toast.makeText(this, "위치 모름 : "+invalidNames, Toast.LENGTH_LONG).show();
		}

		if(!markerSet.markers.isEmpty()) {
			currentOverlay = new MarkerOverlay(markerSet);
			overlayManager2.add(currentOverlay, -1);
			if (showMessage && centerPoint == null) {
				// Zoom to the bounds only when at least one non-first marker widened them; the
				// first marker alone never triggers a fit.
				if(dstAlarmMarkerCount>0)
					zoomToBounds(true);
				defaultZoomLevel = 0;
				applyRotationMode(0);
			}
			currentOverlay.setDeselectListener(infoListener);
			currentOverlay.setSelectionListener(overlayItemListener);
		}
		mapView4.postInvalidate();
	}

	// =========================================================================
	//  STORAGE CHECK & STARTUP NOTICES
	// =========================================================================

	private void checkStorageWritable() {
		File dbDir = new File(StoragePaths.getDatabasesDir());
		final boolean isDbDirWritable = dbDir.canWrite();
		// Without a writable database directory the process exits before any notice is shown.
		if(!isDbDirWritable) {
			finish();
			System.exit(0);
		}
		showNotices();
	}

	private void handleLocationIntent(Intent intent) {
		double lon = intent.getDoubleExtra("lon", 0.0);
		double lat = intent.getDoubleExtra("lat", 0.0);
		String msg = intent.getStringExtra("mesg");
		// Same rule as the URI path: zero coordinates mean no point.
		if(lon!=0 && lat!=0) {
			if (msg==null) {
				msg = "";
			}
			alarmPoint = new AlarmLocation(lon, lat, msg);
			showStartPoint(centerPoint==null);
		}
	}

	// =========================================================================
	//  TRACK MANAGEMENT
	// =========================================================================

	private void clearTrackState() {
		clearOverlays();
		overlayManager2.removeTransient();
		menuFlags = null;
		trackNames = null;
		if (baseLayer != null) {
			baseLayer = null;
			currentLayer = null;
		}
		activeTrackId = -1;
		trackMenuItem.setVisible(false);
		mapView4.postInvalidate();
		final SharedPreferences.Editor e = prefs.edit();
		// Storing -1 means no track is reopened on the next start.
		e.putInt("call_track", activeTrackId);
		e.apply();
		// Trace alarm state is stopped and saved only when one was on, so the service is not
		// stopped needlessly.
		if (traceAlarm || overlayDirty) {
			stopTraceService();
			traceAlarm = false;
			overlayDirty = false;
			fullscreen = false;
			saveTraceAlarmPrefs();
		}
		if (displayMode == 3) {
			if(overlayManager!=null) {
				overlayManager2.remove(overlayManager);
				overlayManager = null;
			}
		}
	}

	// MediaStore에서 파일명이 일치하는 사진을 찾아 마커 오버레이로 만듦
	private MarkerOverlay makeMediaOverlay(PhotoDatabase.PhotoRecord[] matchingPhotos) {
		Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		if(queryUri==null)
			return null;

		String[] projection = new String[] {
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media._ID,
		};

		StringBuilder nameBuilder = new StringBuilder();
		HashMap<String, PhotoDatabase.PhotoRecord> firstSeenMap = new HashMap<>(matchingPhotos.length);
		for (PhotoDatabase.PhotoRecord pi : matchingPhotos) {
			// Records with no creation time are left out of the query and the map.
			if (pi.creationTime==0)
				continue;
			if(nameBuilder.length()!=0) {
				nameBuilder.append("','");
			}else{
				nameBuilder.append('\'');
			}

			// Single quotes are doubled so each name stays one SQL string literal inside the IN
			// list.
			nameBuilder.append(String.valueOf(pi.name).replace("'", "''"));
			// A later record with the same name replaces the earlier one in the map.
			firstSeenMap.put(pi.name, pi);
		}
		// With no names the IN clause would be empty, so return before querying.
		if(nameBuilder.length()==0){
			return null;
		}

		nameBuilder.append('\'');
		MarkerOverlay mediaLayer = null;
		try (Cursor cursor = getContentResolver().query(queryUri, projection, MediaStore.Images.Media.DISPLAY_NAME+" in ( "+nameBuilder+" )", null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				MarkerSet ms = new MarkerSet(cursor.getCount());
				android.graphics.drawable.Drawable icon = IconCache.getIcon(0);
				do {
					String dispName = cursor.getString(0);
					String itemId = cursor.getString(1);
					// Rows whose display name has no matching record are ignored.
					PhotoDatabase.PhotoRecord pInfo = firstSeenMap.get(dispName);
					if(pInfo != null) {
						Marker me = ms.addMarker(pInfo.lon,pInfo.lat,pInfo.name,icon);
						if(me!=null) {
							// subtitle에 MediaStore에서 읽어온 id를 저장
							me.setSubtitle(itemId);
						}
					}
				} while (cursor.moveToNext());
				if (!ms.markers.isEmpty()) {
					mediaLayer = new MarkerOverlay(ms);
					overlayManager2.add(mediaLayer, 0);
					mediaLayer.setSelectionListener(overlayItemListener);
				}
			}
		}catch(Exception e){
			return null;
		}
		return mediaLayer;
	}

	/**
	 * Places photo markers at the track positions given by queryPhotos; returns null when there
	 * are none.
	 */
	private MarkerOverlay makeTrackOverlay(long minTime, long maxTime, ByteBuffer trackBuffer) {
		ArrayList<PhotoEntry> photoEntries = queryPhotos(minTime, maxTime, trackBuffer);
		if (photoEntries.isEmpty())
			return null;

		Marker m;
		MarkerSet set = new MarkerSet(photoEntries.size());
		android.graphics.drawable.Drawable d = IconCache.getIcon(0);
		MarkerOverlay layer = null;
		double lon;
		double lat;
		for (PhotoEntry photo : photoEntries) {
			// photo.offset points at a 32-byte track record, with latitude at byte 8 and longitude
			// at byte 4.
			lat = trackBuffer.getInt(photo.offset+8)/1E7;
			lon = trackBuffer.getInt(photo.offset+4)/1E7;
			m = set.addMarker(lon,lat,photo.description,d);
			if(m!=null) {
				m.setSubtitle(photo.label);
			}
		}
		if (!set.markers.isEmpty()) {
			layer = new MarkerOverlay(set);
			overlayManager2.add(layer, 0);
			layer.setSelectionListener(overlayItemListener);
		}
		return layer;
	}

	// =========================================================================
	//  STATE RESTORE
	// =========================================================================

	private void restoreState() {
		prefs = getPreferences(Context.MODE_PRIVATE);
		migrateOldData();
		// Keys end in E6 but the values are read as 1E7-scaled integers.
		int lonE7 = prefs.getInt("centerLongitudeE6", DEFAULT_CENTER.getLongitudeE7());
		int latE7 = prefs.getInt("centerLatitudeE6", DEFAULT_CENTER.getLatitudeE7());
		final int zoom = prefs.getInt("zoomLevel", 11);
		int mainmap = prefs.getInt("mainmap", 0);
		int submap = prefs.getInt("submap", 0);
		boolean offline = prefs.getBoolean("offline",false);
		NaverMapSource.refreshVersions(this);
		offPosition = prefs.getInt("off_pos", -1);
		MapSelect.initMapLists(this);
		TileLoader.setOffline(offline);
		MapSelect.selectMap(mainmap, submap);
		mapView4.reloadTiles();
		currentMapName = MapProviderRegistry.provider.getUrl();
		if(offline) {
			FileMap.MapInfo mi=null;
			// Map 11 is handled as a vector file and map 6 as an MBTiles file; other offline maps
			// use the stored offline position, and nothing when it is negative.
			if (mainmap == 11) {
				VectorMapSupport.init(this);
				final String vectorKey = prefs.getString("submapname", null);
				if (vectorKey != null) {
					MapSelect.vectorMap.selectMapFile(vectorKey);
					TileLoader.setMode(3);
					mi = OfflineMapFiles.readMapInfo(vectorKey);
				}
			} else if (mainmap == 6) {
				final String mbtilesKey = prefs.getString("submapname", null);
				if (mbtilesKey != null) {
					MapSelect.dbMap.selectDbFile(mbtilesKey);
					TileLoader.setMode(2);
					mi = MbtilesReader.readTileSetInfo(mbtilesKey);
				}
			} else if (offPosition >= 0) {
				mi = FileMap.readMapInfo(MapProviderRegistry.provider, offPosition);
			}
			if(mi!=null){
				// The zoom range is the intersection of the provider limits and the file limits.
				int maxZoom = Math.min(MapProviderRegistry.provider.getPadding(), mi.totalMaxLevel);
				int minZoom = Math.max(MapProviderRegistry.provider.getWidth(), mi.totalMinLevel);
				ZoomControlsOverlay.setZoomRange(minZoom, maxZoom);
				mapView4.setZoomLevel(zoom);

				currentMapName = mi.name;
			}
		}
		requestGpsStart();
		receiverRegistered = false;
		refreshLocationSharing();
		mapState = 0;
		traceAlarm = false;
		overlayDirty = false;
		fullscreen = false;
		int callTrack = prefs.getInt("call_track", -1);
		if(callTrack>=0) {
			onlyTrack = prefs.getBoolean("only_track", false);
			fitPending = true;
			selectTrack(callTrack,false);
			traceAlarm = prefs.getBoolean("trace_alm", false);
			overlayDirty = prefs.getBoolean("trace_alm_wpt", false);
			fullscreen = prefs.getBoolean("trace_wpt_scr", false);
			reverseTrack = prefs.getBoolean("rvs_track", false);
			if(traceAlarm || overlayDirty) {
				long savedTime = prefs.getLong("trace_alm_time", 0L);
				// A trace alarm saved more than a day ago (86400000 ms) is dropped instead of
				// restarted.
				if(System.currentTimeMillis() - savedTime>86400000) {
					traceAlarm = false;
					overlayDirty = false;
					fullscreen = false;
					saveTraceAlarmPrefs();
				} else {
					startTraceIfAllowed(callTrack);
				}
			}
			// Fullscreen only applies together with the waypoint alarm.
			if(!overlayDirty) {
				fullscreen = false;
			}
		}
		if(!traceAlarm && !overlayDirty) {
			stopTraceService();
		}

		mapView4.setZoomLevel(zoom);
		double lon = lonE7/1E7;
		double lat = latE7/1E7;
		// An invalid saved center falls back to the default center.
		try {
			CoordinateValidator.validateLatitude(lat);
			CoordinateValidator.validateLongitude(lon);
		}catch(Exception e) {
			lon = DEFAULT_CENTER.getLongitudeE7()/1E7;
			lat = DEFAULT_CENTER.getLatitudeE7()/1E7;
		}
		mapController.setCenter(new E7Point(lat, lon));
		FileMap.refreshConfig();

		alarmActive = prefs.getBoolean("loc_alm", false);
		// A saved alarm point is restored when marked valid or when the alarm is still active;
		// missing coordinates become 0.
		if (prefs.getBoolean("loc_valid", false) || alarmActive) {
			lon = prefs.getInt("loc_lon", 0)/1E7;
			lat = prefs.getInt("loc_lat", 0)/1E7;
			String mesg = prefs.getString("loc_title", "alarm");
			alarmPoint = new AlarmLocation(lon, lat, mesg);
		}
	}

	private void clearOverlays() {
		// After clearing, the persistent overlays are added back in a fixed order so they keep
		// their stacking.
		overlayManager2.clearMain();
		if (trackOverlay != null) {
			overlayManager2.add(trackOverlay, -1);
		}
		if(alarmOverlay!=null) {
			overlayManager2.add(alarmOverlay, -1);
		}
		if(trackOverlay2 !=null) {
			overlayManager2.add(trackOverlay2, -1);
		}
		updateWaypointOverlay();
		if (currentOverlay2 != null) {
			overlayManager2.add(currentOverlay2, -1);
		}
		markerLayer = null;
		focusedItem = null;
		cachedLayer = null;
		dragOverlay = null;
		infoOverlay = null;
		// The elevation view's bitmap is released when it is removed from the layout.
		if(trackView != null) {
			infoLayout.removeView(trackView);
			infoLayout.setVisibility(View.GONE);
			trackView.releaseBitmap();
			trackView = null;
		}
		resetPendingCount();
	}
}
