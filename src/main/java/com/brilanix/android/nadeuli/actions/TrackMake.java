/*
 * Lets the user build a route from the map centre one leg at a time, save it as a track with turn
 * waypoints, or load a stored track to show it and, in some cases, edit its waypoints or fill its
 * missing altitudes. Each leg is fetched on a worker thread, either as a routed path with turn
 * hints or as a straight two-point leg with a looked-up altitude, and is applied on the UI thread.
 * The segments, routePoints and routeLayers lists hold one entry per leg and serve undo, saving
 * and redrawing. Stored tracks are 32-byte records, and each Location's speed carries cumulative
 * distance in metres.
 */
package com.brilanix.android.nadeuli.actions;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilanix.android.nadeuli.mapviewer.IconCache;
import com.brilanix.android.nadeuli.mapviewer.MapSelect;
import com.brilanix.android.nadeuli.mapviewer.TrackList;
import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.ProgressDialogHelper;
import com.brilanix.android.nadeuli.util.UiHelper;
import com.brilanix.maps.android.maps.MapActivity;
import com.brilanix.maps.android.maps.MapView;
import com.brilanix.maps.android.maps.MapViewPosition;
import com.brilanix.maps.android.maps.ZoomControlsOverlay;

import app.overlay.Marker;
import app.overlay.MarkerOverlay;
import app.overlay.MarkerSet;
import app.overlay.OverlayManager;
import app.overlay.PolylineData;
import app.overlay.PolylineOverlay;

import app.storage.MemoDb;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;

import geo.map.DoublePoint;
import geo.map.E7Point;
import geo.map.MapProviderRegistry;

import app.tiles.HttpClient;

import com.brilanix.android.nadeuli.R;

import androidx.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////////
/// 주의 사항
/// 자동 루트 만들기를 사용해 만들어진 루트는 정확하지 않을 수 있으므로 참조용으로만 사용하시기 바라며,
/// 잘못된 정보로 인한 어떠한 법적 책임도 개발자에게는 없음을 알려드립니다.
/// 루트는 OpenStreetMap을 기준으로 제공되며, Naver,Google map과는 상이할 수 있습니다.
///////////////////////////////////////////////////////////////////////////////////////////
@SuppressLint("SuspiciousIndentation")
public class TrackMake extends MapActivity {

	/**
	 * Static, so the caution dialog appears once per process rather than once per activity
	 * instance.
	 */
	private static boolean cautionShown;

	/** Bing Maps elevation service. */
	public static String bingElevationUrl = "http://dev.virtualearth.net/REST/v1/Elevation/List";
	/** KOFPI ArcGIS 10 m DEM altitude layer (fallback for the elevation service). */
	public static String kofpiAltitudeUrl = "http://gis.kofpi.or.kr:6080/arcgis/rest/services/kofpi/dem_altitude10m/MapServer/0/query";
	/** BRouter web routing service (used when the local BRouter app is not bound). */
	public static String brouterUrl = "http://brouter.de/brouter";

	/**
	 * Cached by onCreateOptionsMenu; loadTrack and onFetchDone call setVisible on
	 * missingAltitudeMenuItem, so the menu must exist before a track is loaded.
	 */
	MenuItem missingAltitudeMenuItem;
	MenuItem saveMenuItem;
	MenuItem clearMenuItem;
	MenuItem brouterToggleItem;

	/**
	 * Set by confirmDiscard so the one Yes listener knows whether to close the screen or only
	 * reset the route.
	 */
	boolean finishOnConfirm;

	private MapView mapView;
	private MapViewPosition mapPosition;
	private OverlayManager overlayController;
	private PolylineOverlay routeLayer;
	/**
	 * End-of-route marker, replaced by showEndMarker every time the route end moves.
	 */
	private MarkerOverlay pointMarker;
	private MarkerOverlay waypointLayer;
	/**
	 * Start marker, added at layer 0 when the first point is placed and added again on a map
	 * change and in redrawWaypoints.
	 */
	MarkerOverlay startMarker;
	Drawable markerIcon;

	/**
	 * Database id of the loaded track, or -1 when none; updateTrack and onFetchDone write under
	 * this id.
	 */
	private int trackId = -1;

	/**
	 * Current end of the route, null until the first point is placed; that first point is also
	 * kept as startLocation.
	 */
	Location lastLocation;
	Location startLocation;
	int lineWidth;
	int primaryLineColor;
	int secondaryLineColor;
	/**
	 * Raw records of the last loaded track, kept for the altitude fill and for redrawing the
	 * polyline after a map change.
	 */
	ByteBuffer trackBuffer = null;
	int missingAltitudeCount = 0;
	boolean destroyed;

	/**
	 * One point of a freshly fetched leg, in degrees, with the altitude as the service returned
	 * it, before applyRoute turns it into a Location.
	 */
	static class TrackPoint {
		double latitude;
		double longitude;
		float altitude;

		TrackPoint(double lat, double lon, float alt) {
			latitude = lat;
			longitude = lon;
			altitude = alt;
		}
	}

	/**
	 * A turn or note waypoint. While building, index is the point index inside its leg; for
	 * waypoints read from stored memos it is the record index within the saved track.
	 */
	static class RoutePoint {
		int index;
		double latitude;
		double longitude;
		String title;

		RoutePoint(int idx, double lat, double lon, String name) {
			index = idx;
			latitude = lat;
			longitude = lon;
			title = name;
		}
	}

	/**
	 * One ArrayList of Location per leg; each Location's speed holds the cumulative distance from
	 * the route start.
	 */
	final ArrayList segments = new ArrayList();
	/**
	 * One ArrayList of RoutePoint per leg, index-aligned with segments; addWaypoint picks the list
	 * by the segment index packed by findNearestPoint.
	 */
	final ArrayList routePoints = new ArrayList();

	/**
	 * One PolylineOverlay per leg built in this screen; undo removes the entry at the same index
	 * as in segments.
	 */
	final ArrayList routeLayers = new ArrayList();
	TextView coordinateLabel;

	/**
	 * Route length in metres, shown in km by updateDistanceSubtitle.
	 */
	float totalDistance = 0;
	BRouterRemote brouterService;
	/**
	 * Whether the local routing service should be tried; set on connect and flipped by the menu
	 * toggle, and fetchBrouterRoute also requires brouterService to be non-null.
	 */
	boolean serviceBound = false;
	boolean voiceHintsEnabled = true;
	/**
	 * True when segments and routePoints hold a track loaded from storage; saving then only
	 * rewrites its waypoints, and route-building items and undo are hidden.
	 */
	boolean loadedFromTrack = false;

	/**
	 * Asks the elevation service for every point's height in one GET and copies the returned
	 * values into out in response order. Returns how many were copied, or 0 when the download
	 * fails or parsing throws; an out array shorter than the response also throws inside the try
	 * and gives 0.
	 */
	private static int fetchElevations(ArrayList points, int[] out) {
		StringBuilder urlParams = new StringBuilder();
		urlParams.append("&points=");
		appendPoints(points, urlParams);

		// The point list travels in the query string, which is why ElevationFetcher sends points
		// in bounded batches.
		String response = HttpClient
				.downloadString(bingElevationUrl + "?key=YOUR_BING_MAPS_KEY&heights=sealevel" + urlParams, 5000, null);
		if (response == null) {
			return 0;
		} else {
			try {
				JSONObject jsonResponse = new JSONObject(response);
				JSONArray resources = jsonResponse
						.getJSONArray("resourceSets")
						.getJSONObject(0)
						.getJSONArray("resources");
				JSONArray elevations = resources.getJSONObject(0).getJSONArray("elevations");
				int pointCount = elevations.length();

				for (int i = 0; i < pointCount; ++i) {
					out[i] = elevations.getInt(i);
				}

				return pointCount;
			} catch (Exception e) {
				ErrorLogger.logException(e);
				return 0;
			}
		}
	}

	/**
	 * Writes each point's y then x with six decimals, all comma-separated; points (x 127, y 37.5)
	 * and (x 127.1, y 37.6) append 37.500000,127.000000,37.600000,127.100000.
	 */
	private static void appendPoints(ArrayList points, StringBuilder sb) {
		boolean isFirst = true;

		for (DoublePoint point : (ArrayList<DoublePoint>) points) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append(',');
			}

			// Locale.ENGLISH keeps the decimal separator a dot whatever the device locale, so the
			// list splits correctly on commas.
			sb.append(String.format(Locale.ENGLISH, "%.6f,%.6f", point.y, point.x));
		}

	}

	/**
	 * Replaces the end marker with one at the given position; the old overlay is removed first so
	 * only one end marker is shown.
	 */
	private void showEndMarker(Double lon, Double lat) {
		if (pointMarker != null) {
			overlayController.remove(pointMarker);
		}

		MarkerSet markers = new MarkerSet(1);
		markers.addMarker(lon, lat, "도착", markerIcon).flags = 4;
		pointMarker = new MarkerOverlay(markers);
		pointMarker.setActive(true);
		overlayController.add(pointMarker, -1);
		mapView.postInvalidate();
	}

	/**
	 * Reads the stored records, validates every coordinate, draws them as one polyline and zooms
	 * to it. If no route is being built, the track has flag bit 16 and memos exist, it also turns
	 * the track into one editable segment with its memos as waypoints. An invalid coordinate stops
	 * with a toast before trackId or trackBuffer change.
	 */
	private void loadTrack(int id) {
		if (loadedFromTrack) {
			// the segment and waypoints came from the track loaded before, and go with it
			segments.clear();
			routePoints.clear();
			redrawWaypoints();
			invalidateOptionsMenu();
		}
		// Reset before the read so an early return below leaves no loaded-track state behind.
		loadedFromTrack = false;
		ByteBuffer track = TrackFileStore.readTrack(id);
		if (track == null) {
			return;
		}

		// The previous polyline is removed only once the new file has been read.
		if (routeLayer != null) {
			overlayController.remove(routeLayer);
			routeLayer = null;
		}

		// 32-byte records: lon/lat as 1e-7 degree ints at +4/+8, altitude at +20,
		// cumulative distance at +24, flags at +28
		int trackLength = track.capacity();
		int numPoints = trackLength / 32;
		PolylineData polylineData = new PolylineData(numPoints);
		polylineData.clear();
		missingAltitudeCount = 0;
		// Coordinates are integer 1e-7 degrees: 375000000 becomes 37.5.
		double lat = (double) track.getInt(8) / 10000000.0;
		double lon = (double) track.getInt(4) / 10000000.0;
		if (lat < -90.0 || lat > 90.0) {
			Toast.makeText(this, "Invalid latitude : " + lat, Toast.LENGTH_SHORT).show();
			return;
		}
		if (lon < -180.0 || lon > 180.0) {
			Toast.makeText(this, "Invalid longitude : " + lon, Toast.LENGTH_SHORT).show();
			return;
		}
		// An altitude of exactly 0 counts as missing, the same test ElevationFetcher uses to pick
		// points to fill.
		if (track.getFloat(20) == 0.0) {
			++missingAltitudeCount;
		}

		// The first point is always added with true; later points take bit 0 of their flag word
		// instead.
		polylineData.addPoint(lon, lat, true);

		for (int offset = 32; offset < trackLength; offset += 32) {
			lat = (double) track.getInt(offset + 8) / 10000000.0;
			lon = (double) track.getInt(offset + 4) / 10000000.0;
			boolean trackPoint;
			if (lat >= -90.0 && lat <= 90.0) {
				if (lon >= -180.0 && lon <= 180.0) {
					trackPoint = (track.getInt(offset + 28) & 1) != 0;
				} else {
					Toast.makeText(this, "Invalid longitude : " + lon, Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				Toast.makeText(this, "Invalid latitude : " + lat, Toast.LENGTH_SHORT).show();
				return;
			}

			polylineData.addPoint(lon, lat, trackPoint);
			if (track.getFloat(offset + 20) == 0.0) {
				++missingAltitudeCount;
			}
		}

		trackId = id;
		// trackBuffer is kept in both cases; only the altitude-fill item's visibility depends on
		// the count.
		if (missingAltitudeCount > 0) {
			trackBuffer = track;
			missingAltitudeMenuItem.setVisible(true);
		} else {
			trackBuffer = track;
			missingAltitudeMenuItem.setVisible(false);
		}

		routeLayer = new PolylineOverlay(polylineData);
		overlayController.add(routeLayer, 0);
		routeLayer.setLineColor(secondaryLineColor);
		routeLayer.setLineWidth(lineWidth);
		zoomToFit(polylineData.bounds);
		// While a route is being built the track is only shown, not turned into segments.
		if (lastLocation != null) {
			return;
		}

		int flags = TrackDatabase.getTrackFlags(id);
		// Without flag bit 16 the track stays display-only.
		if ((flags & 16) == 0) {
			return;
		}

		MemoDb.MemoItem[] memos = MemoDb.getMemos(id);
		if (memos == null || memos.length == 0) {
			return;
		}

		// The whole track becomes one segment; speed is loaded from offset 24, where saveTrack
		// stored cumulative distance, so undo and applyRoute keep reading distance from getSpeed.
		ArrayList trackPoints = new ArrayList(numPoints);

		for (int offset = 0; offset < trackLength; offset += 32) {
			lat = (double) track.getInt(offset + 8) / 10000000.0;
			lon = (double) track.getInt(offset + 4) / 10000000.0;
			float altitude = track.getFloat(offset + 20);
			float speed = track.getFloat(offset + 24);
			Location location = new Location("route");
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setAltitude(altitude);
			location.setSpeed(speed);
			trackPoints.add(location);
		}

		segments.add(trackPoints);
		ArrayList waypoints = new ArrayList(memos.length);

		for (MemoDb.MemoItem wpItem : memos) {
			// saveTrack stores memo time as record index times 1000, so dividing restores the
			// index: 45000 gives 45.
			waypoints.add(new RoutePoint((int) (wpItem.time / 1000), wpItem.lat, wpItem.lon, wpItem.title));
		}

		routePoints.add(waypoints);
		loadedFromTrack = true;
		// The primary color marks the track as editable, unlike the secondary color of a
		// display-only track.
		routeLayer.setLineColor(primaryLineColor);
		invalidateOptionsMenu();
		redrawWaypoints();
	}

	// Web Mercator (EPSG:102100) projection
	static double lonToMercatorX(double lon) {
		final double PI = 3.14159265358979323846;
		final double R = 6378137;
		// Linear in longitude: R·π/180 is about 111319.49 m per degree, so longitude 127 gives
		// about 14137575.
		return lon * PI * R / 180.0;
	}

	/**
	 * Latitude 0 gives tan(π/4) = 1 and so y 0; y grows without bound as latitude nears ±90.
	 */
	static double latToMercatorY(double lat) {
		final double PI = 3.14159265358979323846;
		final double R = 6378137;
		return R * Math.log(Math.tan(PI * (lat + 90) / 360.0));
	}

	/**
	 * Fallback altitude lookup: projects the point to Web Mercator, asks the map-server query
	 * endpoint for features intersecting it, and stores the first alt_valu found on the location.
	 * Returns 1 on success, 0 when the download fails, no feature has the value or parsing throws.
	 */
	private static int queryAltitude(Location location) {
		double x = lonToMercatorX(location.getLongitude());
		double y = latToMercatorY(location.getLatitude());

		String urlStr = kofpiAltitudeUrl + "?" + "f=json&where=&" +
						"returnGeometry=true&" +
						"spatialRel=esriSpatialRelIntersects&geometry=" + URLEncoder.encode("{\"x\":" + x + ",\"y\":" + y +
						",\"spatialReference\":{\"wkid\":102100}}") + "&" +
						"geometryType=esriGeometryPoint&inSR=102100&outFields=alt_valu&" +
								"outSR=102100";

		String response = HttpClient.downloadString(urlStr, 5000, null);
		if (response != null) {
			try {
				JSONObject data = new JSONObject(response);
				if (!data.has("features")) {
					return 0;
				}

				JSONArray features = data.getJSONArray("features");
				int features_len = features.length();
				for (int i = 0; i < features_len; i++) {
					JSONObject alt = features.getJSONObject(i);
					if (alt.has("attributes")) {
						alt = alt.getJSONObject("attributes");
						if (alt.has("alt_valu")) {
							double altitude = alt.getDouble("alt_valu");
							location.setAltitude(altitude);
							return 1;
						}
					}
				}

			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
		return 0;
	}

	/**
	 * Writes the route as a new stored track plus one memo per waypoint. A track loaded from
	 * storage is not rewritten; only its memos are replaced through updateTrack.
	 */
	private void saveTrack() {
		String header;

		if (loadedFromTrack) {
			updateTrack();
			return;
		}
		int trackSize = 0;

		for (int i = 0; i < segments.size(); i++) {
			trackSize += ((ArrayList) segments.get(i)).size();
		}

		int[] segmentStarts = new int[segments.size()];
		// One 32-byte record per point of every leg.
		ByteBuffer track = ByteBuffer.allocate(trackSize * 32);
		int offset = 0;
		// Only the first record written gets flags 3; every later record, in any leg, gets 0.
		int flags = 3;
		float prevSpeed = -1;

		// 32-byte records; the speed slot carries the cumulative distance
		int index = 0;
		for (int i = 0; i < segments.size(); i++) {
			ArrayList segment = (ArrayList) segments.get(i);
			// segmentStarts holds the record index of each leg's first written record, used below
			// to locate its waypoints.
			segmentStarts[index++] = offset / 32;

			for (int j = 0; j < segment.size(); j++) {
				Location location = (Location) segment.get(j);
				float speed = location.getSpeed();
				// A point whose cumulative distance equals the previously written one added no
				// distance and is skipped, so record indices can fall behind point indices.
				if (prevSpeed == speed) {
					continue;
				}

				track.putInt(offset, 0);
				track.putInt(offset + 4, (int) (location.getLongitude() * 10000000.0));
				track.putInt(offset + 8, (int) (location.getLatitude() * 10000000.0));
				track.putFloat(offset + 12, 0);
				track.putFloat(offset + 16, 0);
				track.putFloat(offset + 20, (float) location.getAltitude());
				track.putFloat(offset + 24, speed);
				track.putInt(offset + 28, flags);
				flags = 0;
				prevSpeed = speed;
				offset += 32;
			}
			track.position(offset);
		}

		// Type 24 with the Navi prefix when any leg has waypoints, otherwise type 8 with Route.
		int trackType = 8;
		header = "Route";
		Iterator iterator = routePoints.iterator();
		while (iterator.hasNext()) {
			if (!((ArrayList) iterator.next()).isEmpty()) {
				trackType = 24;
				header = "Navi";
				break;
			}
		}

		Calendar c = Calendar.getInstance();
		// The name is the prefix followed by the current year-month-day hour:minute.
		String trackName = String.format(Locale.ENGLISH,
				header + " %1$tY-%2$tm-%3$td %4$tH:%5$tM",
				c, c, c, c, c);

		ContentValues values = new ContentValues();
		values.put("name", trackName);
		values.put("flags", Integer.valueOf(trackType));
		values.put("grp", "만든 루트");
		// A negative id means the insert failed, and neither the file nor memos are written.
		int trackId = TrackDatabase.insertTrack(values);
		if (trackId < 0) {
			return;
		}
		TrackFileStore.writeTrack(trackId, track, false);
		ArrayList memoItems = new ArrayList();
		index = 0;

		for (int i = 0; i < routePoints.size(); i++) {
			ArrayList waypoints = (ArrayList) routePoints.get(i);
			offset = segmentStarts[index++];

			for (int j = 0; j < waypoints.size(); j++) {
				RoutePoint waypoint = (RoutePoint) waypoints.get(j);
				int mlon = (int) (waypoint.longitude * 10000000.0);
				int mlat = (int) (waypoint.latitude * 10000000.0);
				// Skipped points move records earlier, so the search starts at leg start plus the
				// waypoint's point index and walks back to the first record whose stored
				// coordinates match exactly. Example: start 120, index 15 tries 135, then 134, and
				// so on.
				int i2 = offset + waypoint.index;

				while (i2 >= offset) {
					int tidx = i2 * 32;
					int tlon = track.getInt(tidx + 4);
					int tlat = track.getInt(tidx + 8);
					if (tlon == mlon && tlat == mlat) {
						break;
					}
					--i2;
				}

				// With no match, i2 ends one below the leg start; the memo is still inserted with
				// that value.
				if (i2 < offset) {
					Log.e("Nadeuli.TrackMake", "Not found idx=" + waypoint.index + " title=" + waypoint.title);
				}
				values = new ContentValues();
				values.put("track", Integer.valueOf(trackId));
				values.put("name", waypoint.title);
				values.put("lat", Double.valueOf(waypoint.latitude));
				values.put("lon", Double.valueOf(waypoint.longitude));
				// Record index times 1000 goes into ctime, which loadTrack divides back into
				// RoutePoint.index.
				values.put("ctime", Long.valueOf((long) i2 * 1000L));
				memoItems.add(values);
			}

		}
		if (!memoItems.isEmpty()) {
			MemoDb.insertMemos(memoItems);
		}
		TrackDatabase.refreshTrack(trackId);
		Toast.makeText(this, trackName + " Saved", Toast.LENGTH_LONG).show();
	}

	/**
	 * Replaces every memo of the loaded track with the current waypoints and leaves the track file
	 * as it is; indexes here are already record indices, so ctime is index times 1000.
	 */
	private void updateTrack() {
		ArrayList memoItems = new ArrayList();

		for (Object routePoint : routePoints) {
			ArrayList waypoints = (ArrayList) routePoint;
			Iterator iterator = waypoints.iterator();

			while (iterator.hasNext()) {
				RoutePoint waypoint = (RoutePoint) iterator.next();
				ContentValues v = new ContentValues();

				v.put("track", Integer.valueOf(this.trackId));
				v.put("name", waypoint.title);
				v.put("lat", Double.valueOf(waypoint.latitude));
				v.put("lon", Double.valueOf(waypoint.longitude));
				v.put("ctime", waypoint.index * 1000L);
				memoItems.add(v);
			}
		}

		// Old memos are deleted first so renamed or removed waypoints do not remain.
		MemoDb.deleteMemosByTrack(trackId);
		if (!memoItems.isEmpty()) {
			MemoDb.insertMemos(memoItems);
		}

		TrackDatabase.refreshTrack(trackId);
		Toast.makeText(this, "방향 지시 업데이트", Toast.LENGTH_LONG).show();
	}


	/**
	 * Centres the map on the middle of bounds and zooms out far enough to fit them; it never zooms
	 * in.
	 */
	void zoomToFit(Rect bounds) {
		// Halving each side before adding keeps the sum from overflowing int for large
		// coordinates.
		int cen_x = (bounds.left / 2) + (bounds.right / 2);
		int cen_y = (bounds.top / 2) + (bounds.bottom / 2);


		E7Point p = MapProviderRegistry.provider.getLatLngAt(cen_x, cen_y);
		if (p != null) {
			mapPosition.setCenter(p);
		}

		// Before layout the view reports a size of 0, so the display size is used instead.
		int screenWidth = mapView.getWidth();
		int screenHeight = mapView.getHeight();
		if (screenWidth <= 0 || screenHeight <= 0) {
			WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			if (wm == null) {
				return;
			}
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}

		int wi = bounds.right - bounds.left;
		int hi = bounds.bottom - bounds.top;
		int wdist = wi < 0 ? -wi : wi;
		int hdist = hi < 0 ? -hi : hi;
		// Map units per screen pixel on each axis, in integer steps; the larger one wins. Example:
		// 20000 wide on 1080 px gives 18, 30000 high on 1920 px gives 15, so resolution is 18.
		int wres = wdist / screenWidth;
		int hres = hdist / screenHeight;
		int resolution = wres <= hres ? hres : wres;
		int newZoom = MapProviderRegistry.provider.getZoomScale(resolution);

		// The new level is applied only when it is below the current one.
		if (newZoom < ZoomControlsOverlay.getCurrentZoom()) {
			mapView.setZoomLevel(newZoom);
		}
	}

	/**
	 * Finds the waypoint whose formatted longitude, latitude and title equal the marker's
	 * subtitle, then renames it or, when newTitle is null, removes it. Only the first match
	 * changes, and the format must stay identical to the one in redrawWaypoints or nothing
	 * matches.
	 */
	void updateWaypoint(Marker marker, String newTitle) {
		boolean found = false;

		for (ArrayList waypoints : (ArrayList<ArrayList>) routePoints) {
			Iterator iterator = waypoints.iterator();
			while (iterator.hasNext()) {
				RoutePoint rt = (RoutePoint) iterator.next();
				String ms = String.format(Locale.ENGLISH, "%.6f,%.6f,%s",
						rt.longitude, rt.latitude, rt.title);

				if (!ms.equals(marker.subtitle)) continue;

				if (newTitle != null) {
					rt.title = newTitle;
				} else {
					// Both loops end right after this removal, so the iterator is not used again.
					waypoints.remove(rt);
				}

				found = true;
				break;
			}
			if (found) {
				break;
			}
		}

		if (found) {
			redrawWaypoints();
		}
	}

	/**
	 * Shown from onCreate; the static flag makes later screens skip it.
	 */
	void showCautionDialog() {
		if (cautionShown) {
			return;
		}
		cautionShown = true;
		AlertDialog.Builder builder = DialogHelper.newIconTitledBuilderWithText(this, android.R.drawable.ic_dialog_alert, "주의 사항");

		builder.setMessage("자동 루트 만들기는 정확하지 않을 수 있으므로 참조용으로만 사용하시기 바라며, 잘못된 정보로 인한 어떠한 법적 책임도 개발자에게는 없음을 알려드립니다.\n루트는 OpenStreetMap을 기준으로 제공되며, Naver,Google map과는 상이할 수 있습니다.");
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	/**
	 * A track-list result loads the chosen track; a map change rebuilds the waypoint markers, leg
	 * polylines, start and end markers and, for a display-only track, its polyline.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == R.id.menu_load_track) {
			if (resultCode == RESULT_OK) {
				loadTrack(data.getIntExtra("trackid", -1));
			}
		} else if (requestCode == R.id.menu_map_select) {
			mapView.reloadTiles();
			redrawWaypoints();
			rebuildRouteLayers();
			// The start marker is recreated at layer 0, and the end marker follows only if a route
			// end exists.
			if (startLocation != null) {
				overlayController.remove(startMarker);
				MarkerSet markers = new MarkerSet(1);
				markers.addMarker(startLocation.getLongitude(), startLocation.getLatitude(), "시작", markerIcon);
				startMarker = new MarkerOverlay(markers);
				startMarker.setActive(true);
				overlayController.add(startMarker, 0);
				if (lastLocation != null) {
					showEndMarker(lastLocation.getLongitude(), lastLocation.getLatitude());
				}
			}
			// A display-only track has no segments to rebuild, so its polyline is redrawn from
			// trackBuffer in the secondary color.
			if (!loadedFromTrack && trackBuffer != null) {
				overlayController.remove(routeLayer);
				int trackLength = trackBuffer.capacity();
				PolylineData polylineData = new PolylineData(trackLength / 32);
				polylineData.clear();

				for (int i = 0; i < trackLength; i += 32) {
					double lat = (double) trackBuffer.getInt(i + 8) / 10000000.0;
					double lon = (double) trackBuffer.getInt(i + 4) / 10000000.0;
					boolean trackPoint = (trackBuffer.getInt(i + 28) & 1) != 0;
					polylineData.addPoint(lon, lat, trackPoint);
				}

				routeLayer = new PolylineOverlay(polylineData);
				overlayController.add(routeLayer, 0);
				routeLayer.setLineColor(secondaryLineColor);
				routeLayer.setLineWidth(lineWidth);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Unsaved legs need confirmation before leaving.
		if (!segments.isEmpty()) {
			confirmDiscard(true);
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		destroyed = false;
		setContentView(R.layout.track_make);
		UiHelper.applySystemBarInsets(findViewById(R.id.root_layout));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		IconCache.load(this);
		markerIcon = IconCache.get(9);
		coordinateLabel = findViewById(R.id.coordinate_text);
		mapView = this.findViewById(R.id.map_view);
		mapView.setClickable(true);
		mapView.setEnabled(true);
		mapView.setFocusable(true);
		mapView.setFocusableInTouchMode(true);
		mapView.requestFocus();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With screen_zoomin on, the default, digital zoom 1 is set and
		// ZoomControlsOverlay.baseZoom is set to match.
		if (prefs.getBoolean("screen_zoomin", true)) {
			mapView.setDigitalZoomIn(1);
			ZoomControlsOverlay.baseZoom = 1;
		}
		mapPosition = mapView.getMapViewPosition();
		int zoomLevel = ZoomControlsOverlay.getCurrentZoom();
		mapView.getMapZoomControls().updateZoomButtons(zoomLevel);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		primaryLineColor = prefs.getInt("track_line_color", 0xcc0f88fd);
		secondaryLineColor = prefs.getInt("track_line_color1", 0xccff0000);
		lineWidth = UiHelper.getTrackLineWidthPx(this, prefs);
		overlayController = mapView.getOverlayController();
		// Keeps the screen on and shows the activity over the lock screen while routing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		showCautionDialog();
		ImageButton addButton = this.findViewById(R.id.add_waypoint_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Waypoints need at least one leg to attach to.
				if (routePoints.isEmpty()) {
					return;
				}

				Location location = findNearestPoint();
				final EditText input = new EditText(TrackMake.this);
				AlertDialog.Builder builder = DialogHelper.newBuilder(TrackMake.this);
				if (location != null) {
					// location is null when no leg point lies within 20 m of the map centre; then
					// only a hint to move the map is shown.
					builder.setTitle("방향 지시 추가").setView(input).setPositiveButton("확인", (dialog, whichButton) -> addWaypoint(input, location, dialog, whichButton)).setNegativeButton("취소", null);
				} else {
					builder.setMessage("화면 중심을 루트 포인트와 근접한 곳으로 이동하세요").setPositiveButton("확인", null);
				}

				builder.create().show();
			}

			private void addWaypoint(EditText input, Location location, DialogInterface dialog, int whichButton) {
				String name = input.getText().toString().trim();
				// A blank or whitespace-only name adds nothing.
				if (!name.isEmpty()) {
					// getTime carries the position packed by findNearestPoint: 131077 decodes to
					// segment 2 and point 5.
					int time = (int) location.getTime();
					int segidx = time >> 16;
					RoutePoint point = new RoutePoint(time & 65535, location.getLatitude(), location.getLongitude(), name);
					if (segidx >= 0 && segidx < routePoints.size()) {
						((ArrayList) routePoints.get(segidx)).add(point);
						redrawWaypoints();
					}
				}
			}
		});
		Intent intent = new Intent();
		// Binds to the external routing app's service by explicit class name; if it never
		// connects, brouterService stays null and routing uses the web API.
		intent.setClassName("btools.routingapp", "btools.routingapp.BRouterService");
		bindService(intent, brouterConnection, BIND_AUTO_CREATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.track_make, menu);
		this.missingAltitudeMenuItem = menu.findItem(R.id.menu_add_altitude);
		this.saveMenuItem = menu.findItem(R.id.menu_save);
		this.clearMenuItem = menu.findItem(R.id.menu_clear);
		brouterToggleItem = menu.findItem(R.id.menu_use_brouter);
		brouterToggleItem.setChecked(serviceBound);
		// The toggle becomes usable only after the service has connected.
		brouterToggleItem.setEnabled(brouterService != null);
		menu.findItem(R.id.menu_voice_hints).setChecked(voiceHintsEnabled);
		menu.findItem(R.id.menu_add_route_point).setVisible(!loadedFromTrack);
		menu.findItem(R.id.menu_add_straight_point).setVisible(!loadedFromTrack);
		menu.findItem(R.id.menu_undo).setVisible(!loadedFromTrack);

		updateDistanceSubtitle();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate.
		destroyed = true;
		mapView.setVisibility(View.GONE);
		unbindService(brouterConnection);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed on press so the system volume stays unchanged; the zoom itself
		// happens on release in onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mapView.zoomOut();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mapView.zoomIn();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two add-point items share the final branch; every other item is handled first.
		int id = item.getItemId();
		Location loc;

		if (id != R.id.menu_add_route_point && id != R.id.menu_add_straight_point) {
			if (id == R.id.menu_undo) {
				// Drops the last leg from segments, routePoints and routeLayers together, then
				// moves the end marker and distance back to the previous leg's last point, or to
				// the start point when no leg remains.
				int segCount = segments.size();
				if (segCount > 0) {
					segments.remove(segCount - 1);
					routePoints.remove(segCount - 1);
					redrawWaypoints();
					PolylineOverlay removed = (PolylineOverlay) routeLayers.remove(segCount - 1);
					overlayController.remove(removed);
					if (segCount - 1 > 0) {
						ArrayList prevSegment = (ArrayList) segments.get(segCount - 2);
						loc = (Location) prevSegment.get(prevSegment.size() - 1);
					} else {
						loc = startLocation;
					}
					showEndMarker(loc.getLongitude(), loc.getLatitude());
					// Distance comes from the point's speed; startLocation never had one set, so
					// it gives 0.
					totalDistance = loc.getSpeed();
				} else {
					// With no legs only the start point exists; undoing it clears the main
					// overlays and ends the route.
					overlayController.clearMain();
					loc = null;
					totalDistance = 0;
				}

				lastLocation = loc;
				updateCoordinateLabel();
				invalidateOptionsMenu();
			} else if (id == R.id.menu_save) {
				if (!segments.isEmpty()) {
					// The screen closes right after saving.
					saveTrack();
					this.finish();
				}
			} else if (id == R.id.menu_clear) {
				if (!segments.isEmpty()) {
					confirmDiscard(false);
				}
			} else if (id == R.id.menu_load_track) {
				startActivityForResult(new Intent(this, TrackList.class), R.id.menu_load_track);
			} else if (id == R.id.menu_add_altitude) {
				ElevationFetcher fetcher = new ElevationFetcher();
				// Works on trackBuffer, the last loaded track; the item is shown only when that
				// track has missing altitudes.
				fetcher.startFetch(this, trackBuffer);
			} else if (id == R.id.menu_map_select) {
				startActivityForResult(new Intent(this, MapSelect.class), R.id.menu_map_select);
			} else if (id == R.id.menu_use_brouter) {
				// Only switches whether fetchBrouterRoute tries the local service; the binding
				// itself stays.
				serviceBound = !serviceBound;
				item.setChecked(serviceBound);
			} else if (id == R.id.menu_voice_hints) {
				voiceHintsEnabled = !voiceHintsEnabled;
				item.setChecked(voiceHintsEnabled);
			}
		} else {

			// New points always come from the map centre.
			E7Point center = mapPosition.getCenterLatLong();
			Location location = new Location("route");
			location.setLatitude(center.latitude);
			location.setLongitude(center.longitude);
			// The first point becomes both start and end; the request with a null start only looks
			// up this point's altitude, so no leg is added and just the coordinate label updates.
			if (lastLocation == null) {
				lastLocation = location;
				startLocation = location;
				MarkerSet markers = new MarkerSet(1);
				markers.addMarker(center.longitude, center.latitude, "시작", markerIcon);
				startMarker = new MarkerOverlay(markers);
				startMarker.setActive(true);
				overlayController.add(startMarker, 0);
				showEndMarker(center.longitude, center.latitude);
				(new RouteFetcher()).requestRoute(this, null, location, true);
			} else {
				RouteFetcher fetcher = new RouteFetcher();
				// The straight-point item takes the elevation path, which yields a two-point leg;
				// the other item asks the routing service.
				fetcher.requestRoute(this, lastLocation, location, id == R.id.menu_add_straight_point);
			}

			invalidateOptionsMenu();
		}
		updateDistanceSubtitle();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Save and clear are offered only while at least one leg exists.
		this.saveMenuItem.setVisible(!this.segments.isEmpty());
		this.clearMenuItem.setVisible(!this.segments.isEmpty());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Asks before discarding. With finish true, Yes closes the screen; otherwise it resets every
	 * route, marker and loaded-track field in place so a new route can start.
	 */
	void confirmDiscard(boolean finish) {
		finishOnConfirm = finish;
		AlertDialog.Builder builder = DialogHelper.newBuilder(this);
		builder.setMessage("루트 만들기를 취소 하시겠습니까?");
		builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finishOnConfirm) {
					TrackMake.this.finish();
				} else {
					TrackMake.this.segments.clear();
					TrackMake.this.routePoints.clear();
					TrackMake.this.routeLayers.clear();
					TrackMake.this.overlayController.clear();
					TrackMake.this.totalDistance = 0.0F;
					TrackMake.this.lastLocation = null;
					TrackMake.this.startLocation = null;
					TrackMake.this.routeLayer = null;
					TrackMake.this.pointMarker = null;
					TrackMake.this.waypointLayer = null;
					TrackMake.this.startMarker = null;
					TrackMake.this.trackBuffer = null;
					TrackMake.this.trackId = -1;
					if (TrackMake.this.loadedFromTrack) {
						TrackMake.this.loadedFromTrack = false;
						TrackMake.this.invalidateOptionsMenu();
					}

					TrackMake.this.updateDistanceSubtitle();
				}
			}
		}).setNegativeButton("아니오", null);
		builder.create().show();
	}

	void updateDistanceSubtitle() {
		// Metres to km with two decimals: 1500 shows as 1.50 km.
		String subtitle = String.format(Locale.KOREA, "거리 : %.2f km", totalDistance / 1000.0f);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(subtitle);
		}
		mapView.postInvalidate();
	}

	void updateCoordinateLabel() {
		if (lastLocation != null) {
			// Altitude is shown without decimals.
			String text = String.format(Locale.KOREA, "위도: %.6f\n경도: %.6f\n고도: %.0f",

										lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude());
			coordinateLabel.setText(text);
			coordinateLabel.setVisibility(View.VISIBLE);
		} else {
			coordinateLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Connecting turns local routing on and enables the menu toggle; disconnecting turns both off,
	 * and the toggle is only touched once the menu exists.
	 */
	private final ServiceConnection brouterConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			brouterService = BRouterRemote.Stub.asInterface(binder);
			serviceBound = true;
			if (brouterToggleItem != null) {
				brouterToggleItem.setEnabled(true);
				brouterToggleItem.setChecked(true);
			}
			Log.i("Nadeuli.TrackMake", "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			brouterService = null;
			if (brouterToggleItem != null) {
				brouterToggleItem.setEnabled(false);
				brouterToggleItem.setChecked(false);
			}
			Log.i("Nadeuli.TrackMake", "onServiceDisconnected");
		}
	};

	/**
	 * Rebuilds one marker layer from every leg's waypoints. clearMain runs before the new layer is
	 * added, so the start and end markers are added again around it; with no waypoints left, only
	 * the old waypoint layer is removed.
	 */
	void redrawWaypoints() {
		int wpCount = 0;
		for (ArrayList wpList : (ArrayList<ArrayList>) routePoints) {
			wpCount += wpList.size();
		}
		if (wpCount > 0) {
			MarkerSet markerSet = new MarkerSet(wpCount);
			Drawable icon = IconCache.get(5);
			for (ArrayList wpList : (ArrayList<ArrayList>) routePoints) {
				for (RoutePoint point : (ArrayList<RoutePoint>) wpList) {
					Marker marker = markerSet.addMarker(point.longitude, point.latitude, point.title, icon);
					// The subtitle is the key updateWaypoint uses to find the waypoint behind a
					// tapped marker.
					marker.setSubtitle(String.format(Locale.ENGLISH,
						"%.6f,%.6f,%s", point.longitude, point.latitude, point.title));
				}
			}
			overlayController.clearMain();
			waypointLayer = new MarkerOverlay(markerSet);
			waypointLayer.setSelectionListener(markerTapListener);
			if (startMarker != null) {
				overlayController.add(startMarker, 0);
			}
			overlayController.add(waypointLayer, -1);
			if (pointMarker != null) {
				overlayController.add(pointMarker, -1);
			}
		} else if (waypointLayer != null) {
			overlayController.remove(waypointLayer);
			waypointLayer = null;
		}
		mapView.postInvalidate();
	}

	/**
	 * Recreates one polyline per leg from segments after removing transient overlays; each leg's
	 * first point is added with true.
	 */
	void rebuildRouteLayers() {
		overlayController.removeTransient();
		routeLayers.clear();
		for (ArrayList segment : (ArrayList<ArrayList>) segments) {
			PolylineData polylineData = new PolylineData(segment.size());
			polylineData.clear();
			boolean first = true;
			for (Object obj : segment) {
				Location location = (Location) obj;
				polylineData.addPoint(location.getLongitude(), location.getLatitude(), first);
				first = false;
			}
			PolylineOverlay layer = new PolylineOverlay(polylineData);
			routeLayers.add(layer);
			overlayController.add(layer, -1);
			layer.setLineColor(primaryLineColor);
			layer.setLineWidth(lineWidth);
		}
	}

	/**
	 * Picks the leg point nearest the map centre by squared degree difference, then accepts it
	 * only if its real distance is under 20 m. The accepted Location in segments has its time
	 * overwritten with its packed position.
	 */
	Location findNearestPoint() {
		E7Point center = mapPosition.getCenterLatLong();
		Location centerLoc = new Location("route");
		centerLoc.setLatitude(center.latitude);
		centerLoc.setLongitude(center.longitude);
		Location nearest = null;
		double minDist = Double.MAX_VALUE;
		int nearestSeg = 0;
		int nearestPt = 0;
		for (int si = 0; si < segments.size(); si++) {
			ArrayList segment = (ArrayList) segments.get(si);
			for (int pi = 0; pi < segment.size(); pi++) {
				Location loc = (Location) segment.get(pi);
				double latDiff = loc.getLatitude() - center.latitude;
				double lonDiff = loc.getLongitude() - center.longitude;
				double distSq = latDiff * latDiff + lonDiff * lonDiff;
				if (distSq < minDist) {
					minDist = distSq;
					nearest = loc;
					nearestSeg = si;
					nearestPt = pi;
				}
			}
		}
		// Example of the packing: segment 2, point 5 gives 2<<16|5 = 131077; point indexes must
		// stay below 65536 to decode back correctly.
		if (nearest != null && centerLoc.distanceTo(nearest) < 20) {
			// segment index in the upper bits, point index in the lower 16 bits
			nearest.setTime((long) nearestSeg << 16 | nearestPt);
			return nearest;
		}
		return null;
	}

	/**
	 * Tapping a waypoint marker opens a dialog that renames it through OK or deletes it through
	 * the neutral button, both via updateWaypoint.
	 */
	private final MarkerOverlay.SelectionListener markerTapListener = new MarkerOverlay.SelectionListener() {
		@Override
		public void onMarkerTap(MarkerOverlay overlay, final Marker marker) {
			final EditText input = new EditText(TrackMake.this);
			input.setText(marker.title);
			AlertDialog.Builder dialog = DialogHelper.newBuilder(TrackMake.this);
			dialog.setTitle("방향 지시 변경")
				.setView(input)
				.setPositiveButton("확인", (d, which) -> editWaypoint(marker, input, d, which))
				.setNegativeButton("취소", null)
				.setNeutralButton("삭제", (d, which) -> deleteWaypoint(marker, d, which));
			dialog.create().show();
		}

		@Override
		public void onMarkerSelect(MarkerOverlay overlay, Marker marker) {}

		private void editWaypoint(Marker marker, EditText input, DialogInterface dialog, int whichButton) {
			updateWaypoint(marker, input.getText().toString());
		}

		private void deleteWaypoint(Marker marker, DialogInterface dialog, int whichButton) {
			updateWaypoint(marker, null);
		}
	};

	/**
	 * Computes one leg on a worker thread and applies it on the UI thread. A new instance is made
	 * per request, because applyRoute hands its routeHints list to the activity as that leg's
	 * waypoint list.
	 */
	private static class RouteFetcher {
		/**
		 * elevationPoints collects the leg's points from either path; routeHints collects its
		 * waypoints.
		 */
		ArrayList elevationPoints = new ArrayList(1000);
		ArrayList routeHints = new ArrayList(100);
		ProgressDialogHelper progressDialog;
		TrackMake owner;
		int responseCode;
		int rateLimitRemaining;

		/**
		 * Clears earlier results, then fills them by one of two paths; runs off the UI thread.
		 */
		private void computeRoute(Location start, Location end, boolean useElevationApi) {
			elevationPoints.clear();
			routeHints.clear();
			responseCode = 0;
			if (useElevationApi) {
				fetchElevationsBetween(start, end);
			} else {
				fetchBrouterRoute(start, end);
			}
		}

		/**
		 * Turns the fetched points into a new leg when there are at least two. Distance continues
		 * from the previous leg's last point: if that was at 1200 m and the first new point lies 3
		 * m from it, the new point gets 1203. With fewer points only the coordinate label changes.
		 */
		private void applyRoute(TrackMake activity) {
			float currentDistance;
			Location lastLoc = null;
			if (elevationPoints.size() > 1) {
				ArrayList pathPoints = new ArrayList(elevationPoints.size());
				PolylineData polylineData = new PolylineData(elevationPoints.size());
				polylineData.clear();
				currentDistance = 0;
				if (!activity.segments.isEmpty()) {
					ArrayList prevSegment = (ArrayList) activity.segments.get(activity.segments.size() - 1);
					lastLoc = (Location) prevSegment.get(prevSegment.size() - 1);
					currentDistance = lastLoc.getSpeed();
				}
				boolean first = true;
				for (Object obj : elevationPoints) {
					TrackPoint tp = (TrackPoint) obj;
					polylineData.addPoint(tp.longitude, tp.latitude, first);
					Location loc = new Location("route");
					loc.setLatitude(tp.latitude);
					loc.setLongitude(tp.longitude);
					loc.setAltitude(tp.altitude);
					if (lastLoc != null) {
						float dist = lastLoc.distanceTo(loc);
						currentDistance += dist;
					}
					loc.setSpeed(currentDistance);
					pathPoints.add(loc);
					first = false;
					lastLoc = loc;
				}
				activity.lastLocation = lastLoc;
				activity.showEndMarker(lastLoc.getLongitude(), lastLoc.getLatitude());
				// The leg, its hints and its overlay are appended together so the three lists stay
				// index-aligned.
				activity.segments.add(pathPoints);
				activity.routePoints.add(routeHints);
				activity.totalDistance = currentDistance;
				PolylineOverlay overlay = new PolylineOverlay(polylineData);
				activity.routeLayers.add(overlay);
				activity.overlayController.add(overlay, -1);
				overlay.setLineColor(activity.primaryLineColor);
				overlay.setLineWidth(activity.lineWidth);
				activity.updateDistanceSubtitle();
				activity.redrawWaypoints();
			}
			activity.updateCoordinateLabel();
		}

		void requestRoute(TrackMake activity, final Location currentEnd, final Location newPos, final boolean useElevationApi) {
			// Routing requests within 1 m of the current end are skipped; the null start of a
			// first point only comes with useElevationApi true, so distanceTo is never called on
			// null.
			if (!useElevationApi && currentEnd.distanceTo(newPos) < 1) {
				return;
			}
			owner = activity;
			progressDialog = new ProgressDialogHelper(activity);
			if (useElevationApi) {
				progressDialog.setMessage("고도 조회 중");
			} else {
				progressDialog.setMessage("경로 조회 중");
			}
			// Network work runs on a new thread; the result is applied and the dialog dismissed on
			// the UI thread.
			new Thread(new Runnable() {
				public void run() {
					computeRoute(currentEnd, newPos, useElevationApi);
					owner.runOnUiThread(new Runnable() {
						public void run() {
							applyRoute(owner);
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					});
				}
			}).start();

		}

		/**
		 * Plain GET that returns the body only for HTTP 200 and null otherwise, including on any
		 * exception. It records responseCode and, when the header parses as an integer, the
		 * remaining rate limit.
		 */
		String httpGet(String urlStr) {
			try {
				URL url = new URL(urlStr);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				try {
					conn.setRequestProperty("accept-encoding", "gzip");
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(5000);
					conn.connect();
					responseCode = conn.getResponseCode();
					String limit = conn.getHeaderField("X-RateLimit-Remaining");
					if (limit != null) {
						try {
							rateLimitRemaining = Integer.parseInt(limit);
						} catch (Exception ignored) {
						}
					}
					if (responseCode == HttpURLConnection.HTTP_OK) {
						return HttpClient.readString(conn);
					}
				} catch (Exception ex) {
				} finally {
					conn.disconnect();
				}
				return null;
			} catch (Exception ex) {
			}
			return null;
		}

		/**
		 * Looks up the end point's altitude, trying the main service twice with a one-second
		 * pause, then the fallback. Only when an altitude is found are the start, if any, and the
		 * end added as a two-point straight leg; otherwise nothing is added and applyRoute draws
		 * nothing.
		 */
		void fetchElevationsBetween(Location start, Location end) {
			ArrayList queryPoints = new ArrayList(1);
			int[] elevations = new int[1];
			queryPoints.add(new DoublePoint(end.getLongitude(), end.getLatitude()));
			int retry = 0;
			while (retry < 2) {
				if (fetchElevations(queryPoints, elevations) > 0) {
					end.setAltitude(elevations[0]);
					if (start != null) {
						// The start keeps the altitude it already has as the previous end.
						TrackPoint startPt = new TrackPoint(start.getLatitude(), start.getLongitude(), (float) start.getAltitude());
						elevationPoints.add(startPt);
					}

					TrackPoint endPt = new TrackPoint(end.getLatitude(), end.getLongitude(), (float) end.getAltitude());
					elevationPoints.add(endPt);
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					ErrorLogger.logException(ie);
				}
				retry++;
			}

			if (queryAltitude(end) == 1) {
				if (start != null) {
					TrackPoint startPt = new TrackPoint(start.getLatitude(), start.getLongitude(), (float) start.getAltitude());
					elevationPoints.add(startPt);
				}
				TrackPoint endPt = new TrackPoint(end.getLatitude(), end.getLongitude(), (float) end.getAltitude());
				elevationPoints.add(endPt);
			}

		}

		/**
		 * Gets a trekking-profile route from the local routing service when enabled and connected,
		 * otherwise, or when that returns nothing or throws, from the web API. Feature coordinates
		 * become points and voice hints become titled waypoints.
		 */
		void fetchBrouterRoute(Location start, Location end) {
			final TrackMake activity = owner;
			String response = null;
			if (activity.serviceBound && activity.brouterService != null) {
				// Local BRouter request (preferred)
				Bundle params = new Bundle();
				params.putString("trackFormat", "json");
				params.putString("profile", "trekking");
				params.putString("lonlats", String.format(Locale.ENGLISH,
					"%.6f,%.6f|%.6f,%.6f",
					start.getLongitude(), start.getLatitude(),
					end.getLongitude(), end.getLatitude()));
				params.putString("timode", "1");
				try {
					response = activity.brouterService.getTrackFromParams(params);
				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			}
			if (response == null) {
				// Fallback to brouter.de HTTP API
				String url = String.format(Locale.ENGLISH,
					brouterUrl + "?lonlats=%.6f,%.6f|%.6f,%.6f&profile=trekking&alternativeidx=0&format=geojson&timode=1",
					start.getLongitude(), start.getLatitude(),
					end.getLongitude(), end.getLatitude());
				response = httpGet(url);
			}
			if (response != null) {
				// A parse error anywhere keeps whatever points and hints were added before it.
				try {
					JSONArray features = new JSONObject(response).getJSONArray("features");
					int featureCount = features.length();
					for (int f = 0; f < featureCount; f++) {
						JSONObject feature = features.getJSONObject(f);
						JSONObject geometry = feature.getJSONObject("geometry");
						JSONObject details = feature.getJSONObject("properties");
						JSONArray coords = geometry.getJSONArray("coordinates");
						int coordCount = coords.length();
						// Hint geometry indexes count from this feature's first coordinate, so
						// baseIndex shifts them into elevationPoints.
						int baseIndex = elevationPoints.size();
						for (int i = 0; i < coordCount; i++) {
							JSONArray coord = coords.getJSONArray(i);
							double lon = coord.getDouble(0);
							double lat = coord.getDouble(1);
							// Each coordinate is read as longitude, latitude, altitude.
							double alt = coord.getDouble(2);
							elevationPoints.add(new TrackPoint(lat, lon, (float) alt));
						}
						if (activity.voiceHintsEnabled && details.has("voicehints")) {
							JSONArray hints = details.getJSONArray("voicehints");
							int hintCount = hints.length();
							for (int h = 0; h < hintCount; h++) {
								JSONArray hint = hints.getJSONArray(h);
								int geoIndex = hint.getInt(0);
								int hintType = hint.getInt(1);
								int exitNum = hint.getInt(2);
								int angle = hint.getInt(4);
								// Shifts the angle by 15 degrees and maps it to a clock hour in
								// 30-degree steps, with 0 becoming 12. Example: -90 becomes -75,
								// then 285, then 9; 0 becomes 15, then 0, then 12.
								if ((angle += 15) < 0) {
									angle += 360;
								}
								int clockIndex = angle / 30;
								if (clockIndex == 0) {
									clockIndex = 12;
								}
								String prefix = clockIndex + "시 방향 ";
								String title;
								int pointIndex = baseIndex + geoIndex;
								// Hints pointing past the parsed points are dropped.
								if (pointIndex < elevationPoints.size()) {
									TrackPoint point = (TrackPoint) elevationPoints.get(pointIndex);
									switch (hintType) {
										case 1:
											title = "경로 유지";
											break;
										case 2:
											title = prefix + "좌회전";
											break;
										case 3:
											title = prefix + "약간 좌회전";
											break;
										case 4:
											title = prefix + "급좌회전";
											break;
										case 5:
											title = prefix + "우회전";
											break;
										case 6:
											title = prefix + "약간 우회전";
											break;
										case 7:
											title = prefix + "급우회전";
											break;
										case 8:
											title = prefix + "왼쪽길 유지";
											break;
										case 9:
											title = prefix + "오른쪽길 유지";
											break;
										case 10:
											title = prefix + "왼쪽길 유턴";
											break;
										case 11:
											title = prefix + "오른쪽길 유턴";
											break;
										case 12:
											title = "경로 이탈";
											break;
										case 13:
											title = prefix + "교차로 오른쪽" + exitNum + "번째 출구";
											break;
										case 14:
											// exitNum is negated here, so a negative count prints
											// as a positive number.
											title = prefix + "교차로 왼쪽" + -exitNum + "번째 출구";
											break;
										case 15:
											title = "유턴";
											break;
										case 16:
											title = "직진";
											break;
										// Unknown hint types continue to the next hint without
										// adding a waypoint.
										default:
											continue;
									}
									routeHints.add(new RoutePoint(pointIndex, point.latitude, point.longitude, title));
								}
							}
						}
					}
				} catch (Exception ex) {
					// parse error
				}
			}
		}
	}

	/**
	 * Fills the zero altitudes of a stored track in place from the elevation service on a worker
	 * thread, then saves the track file if every one was filled.
	 */
	static class ElevationFetcher {
		/** Points per elevation request: the service turns away a query string over 2048 characters, about 85 points. */
		static final int BATCH_POINTS = 80;
		ProgressDialogHelper progressDialog;

		/**
		 * Returns 0 when nothing was missing or every missing altitude was filled, and -1 for a
		 * null track or any shortfall. Filled values stay in track even when the result is -1.
		 */
		int fillElevations(ByteBuffer track) {
			if (track == null) {
				return -1;
			}

			int trackLength = track.capacity();
			int pointCount = trackLength / 32;
			ArrayList points = new ArrayList(pointCount);
			// offsets[k] holds the byte offset of the k-th record whose altitude is zero.
			int[] offsets = new int[pointCount];
			int[] elevations = new int[pointCount];
			int missingCount = 0;

			int i;
			for (i = 0; i < trackLength; i += 32) {
				// Only an exact 0 counts as missing, matching loadTrack's count.
				if (track.getFloat(i + 20) != 0.0F) {
					continue;
				}

				points.add(new DoublePoint((double) track.getInt(i + 4) / 10000000.0, (double) track.getInt(i + 8) / 10000000.0));
				offsets[missingCount++] = i;
			}

			int rval = 0;
			if (missingCount > 0) {
				// The points go in the request URL, so they are asked in batches short enough for it;
				// a batch that comes back short ends the run.
				for (int first = 0; first == rval && first < missingCount; first += BATCH_POINTS) {
					// The loop condition first == rval holds only while every earlier batch came
					// back full. Example: 200 missing points and a second batch returning 50 gives
					// rval 130 while first moves to 160, so the run stops.
					ArrayList batch = new ArrayList(points.subList(first, Math.min(first + BATCH_POINTS, missingCount)));
					int fetched;
					i = 0;

					// Each batch is tried up to three times, with a one-second pause after each
					// failed try.
					while (true) {
						fetched = fetchElevations(batch, elevations);
						if (fetched > 0) {
							break;
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							ErrorLogger.logException(e);
						}

						++i;
						if (i >= 3) {
							break;
						}
					}

					// Returned values are matched to points by position within the batch;
					// elevations is reused from index 0 for every batch.
					for (i = 0; i < fetched; ++i) {
						track.putFloat(offsets[first + i] + 20, (float) elevations[i]);
					}
					rval += fetched;
				}

				track.position(trackLength);

				if (rval == missingCount) {
					return 0;
				}
				return -1;
			} else {
				return 0;
			}
		}

		/**
		 * Shows a progress dialog and runs fillElevations on a new thread through ElevationTask,
		 * whose callback brings the result back to onFetchDone on the UI thread.
		 */
		void startFetch(TrackMake activity, ByteBuffer track) {
			progressDialog = new ProgressDialogHelper(activity);
			this.progressDialog.setMessage("고도 조회 중");
			new Thread(new ElevationTask(this, track, activity)).start();
		}

		/**
		 * On failure it shows a failure message and dismisses the dialog after a delay without
		 * writing the file. On success it hides the altitude-fill item and rewrites the file under
		 * the activity's trackId.
		 */
		void onFetchDone(TrackMake activity, ByteBuffer track, int result) {
			if (result != 0 || track == null) {
				if (progressDialog != null) {
					progressDialog.setMessage("고도 추가 실패");
					progressDialog.dismissDelayed(1000, new Runnable() {
						public void run() {
						}
					});
				}
				return;
			}

			activity.missingAltitudeMenuItem.setVisible(false);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			TrackFileStore.writeTrack(activity.trackId, track, false);
		}
	}
}
