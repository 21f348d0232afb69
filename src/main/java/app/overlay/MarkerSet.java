package app.overlay;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import geo.map.MapProviderRegistry;

/**
 * Marker set, used by MarkerOverlay and MarkerIconOverlay
 *
 */
public class MarkerSet {
	
	public List<Marker> markers;
	
	private final int capacity;
	
	public boolean initialized;
	
	public MarkerSet(int capacity) {
		this.capacity = capacity;
		// The list exists from construction, so markers can be added at once.
		initialize();
	}
	
	private void initialize() {
		// Zero or negative capacity falls back to the default list size.
		if (capacity > 0)
			markers = new ArrayList<Marker>(capacity);
		else
			markers = new ArrayList<Marker>();
		initialized = true;
	}
	
	
	/**
	 * Add a marker, projecting into world coordinates with current projection 
	 * 
	 * @param lon
	 * @param lat
	 * @param title
	 * @param markerIcon
	 */
	public Marker addMarker(double lon, double lat, String title, Drawable markerIcon) {
		Point worldCoords = MapProviderRegistry.provider.toPoint(lon, lat);
    	int x = worldCoords.x;
    	int y = worldCoords.y;
		// The projected point is copied so the marker owns its position.
		Marker m = new Marker(new Point(x, y), title, markerIcon);
		markers.add(m);
		return m;
	}
	
	/** 
	 * Add a marker at the given world pixel coordinates
	 * @param x
	 * @param y
	 */
	public void addMarkerAtPixel(int x, int y, String title, Drawable markerIcon) { 
		// x and y are used as world pixels as given, with no projection.
		Marker m = new Marker(new Point(x, y), title, markerIcon);
		markers.add(m);
	}
}
