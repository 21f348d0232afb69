package app.overlay;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import geo.map.MapProviderRegistry;

public class Marker extends ProjectedPoint {
	
	/**
	 * Title of the marker
	 */
	public String title; 
	
	/**
	 * Subtitle of the marker
	 */
	public String subtitle; 
	
	/**
	 * Snippet of the marker
	 */
	public String snippet; 

	/**
	 * Drawable resource for this marker
	 */
	final Drawable icon;
	
	public int flags;

    /**
	 * Constructor
	 * 
	 * @param point
	 * @param title
	 * @param markerIcon
	 */
	Marker(Point point, String title, Drawable markerIcon) {
		super(point);
		this.title = title;
		this.icon = markerIcon;
		flags = 0;
	}
	
	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	/**
	 * Sets the position of this marker
	 * Updates the "geoPoint"
	 * @param lon
	 * @param lat
	 */
	public void setPosition(double lon, double lat) {
		// The arguments are passed to toPoint in (lon, lat) order, as in addMarker.
		Point worldCoords = MapProviderRegistry.provider.toPoint(lon, lat);
		geoPoint.x = worldCoords.x;
		geoPoint.y = worldCoords.y;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setTitle(String title) {
		// A null title becomes an empty string, but the constructor stores null as given.
		this.title = title == null ? "" : title;
	}	
}
