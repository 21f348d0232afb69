/*
 * Web Mercator projection shared by map sources, built on 512-pixel tiles with 22 as the top
 * level, plus static helpers that convert between longitude/latitude, pixels and meters per pixel.
 * Subclasses supply a layer table and per-layer tile byte bounds. currentIndex selects the row of
 * those arrays, and setLayerIndex keeps it inside the table. Several other members return null or
 * fixed defaults for subclasses to override.
 */
package app.map2;

import android.graphics.Point;

import java.util.Map;

import geo.map.E7Point;
import geo.map.MapProjection;

public abstract class BaseMapSource implements MapProjection {
	private final String layerTable[][];
	private final int minTileBytes[], maxTileBytes[];
	
	public BaseMapSource(String layerTable[][], int minTileBytes[], int maxTileBytes[]) {
		this.layerTable = layerTable;
		this.minTileBytes = minTileBytes;
		this.maxTileBytes = maxTileBytes;
	}
	
	private static final int MAX_ZOOM = 22;
    public static final int TILE_SIZE = 512;
    
    public static E7Point tileToGeoPoint(int tileX, int tileY, int zoom) {
    	// World width in pixels at this zoom. The long type keeps 512 shifted by 22 (2^31) from
    	// overflowing int.
    	long size = (long)TILE_SIZE << zoom;
    	if (tileY < 0 || tileY > size) return null;
		// Inverse Mercator: tileY = size/2 gives exp(0) = 1 and atan = π/4, so lat is 0. tileY = 0
		// gives about 85.05 degrees.
		double lat = 90-Math.atan(Math.exp(-(0.5-(double)tileY/size)*2*Math.PI))*360/Math.PI;
		if (tileX < 0 || tileX > size) return null;
		double lng = (double)tileX/size-0.5;
		return new E7Point(lat, lng*360);
    }
	private static double latToMercatorY(double lat, int zoom) {
		double factor = Math.sin(Math.PI/180 * lat);
		// Mercator y as a fraction of world height. It is 0.5 at the equator because log(1) = 0,
		// so latitude 0 at zoom 0 gives 256.
		double d = (0.5 - Math.log((factor + 1) / (1 - factor)) / (4 * Math.PI));
		return ((long)TILE_SIZE << zoom) * d;
    }
	public static double metersPerPixel(double lat, int zoom) {
		// Equatorial circumference over world width, scaled by cos(lat). Latitude 0 at zoom 0
		// gives about 78271.5 meters per pixel.
		return Math.cos(lat*(Math.PI/180)) * 40075016.686 / ((long)TILE_SIZE << zoom);
	}
	public static Point lngLatToPixel(double lng, double lat) {
		int y = (int)(latToMercatorY(lat, MAX_ZOOM));
		int x = (int)((lng+180)/360*((long)TILE_SIZE<<MAX_ZOOM));
		return new Point(x, y);
    }
    
	/**
	 * Protected so subclasses such as Wgs84MapSource can set it directly. It indexes layerTable
	 * and both tile byte arrays.
	 */
	protected int currentIndex = 0;
	public String getTypeName(int index) {
		return (layerTable == null || index >= layerTable.length ? "Unknown" : layerTable[index][2]);
	}
	public void setLayerIndex(int index) {
		if (index < 0 || index >= layerTable.length) currentIndex = 0;
		else currentIndex = index;
	}

	///////////////////////////////////////////
	// default implementations
	///////////////////////////////////////////
	public Map getRequestHeaders(int type) {
		return null;
	}
	public int getMaxZoom() {return 6;}
	public String getTileUrl(int x, int y, int zoom, int layerIndex) {return null;}
	public String getLayerName() {return layerTable[currentIndex][0];}
	public double getResolution(double lat, int zoom) {
		return BaseMapSource.metersPerPixel(lat, zoom);
	}
	public String getCopyright() {return null;}
	public int getTileY(int base, int zoom) {
		// Pixel to tile index, clamped to 0..2^zoom-1. For example, base 5000 at zoom 3 gives 9,
		// which is clamped to 7.
		int sz = base / TILE_SIZE;
		if (sz < 0) sz = 0;
		if (sz >= (1<<zoom)) sz = (1<<zoom) - 1;
		return sz;
	}
	public int getTileX(int base, int zoom) {
		int sz = base / TILE_SIZE;
		if (sz < 0) sz = 0;
		if (sz >= (1<<zoom)) sz = (1<<zoom) - 1;
		return sz;
	}
	public int getWorldSize(int zoom) {
		int sz = TILE_SIZE;
		return sz*(1<<zoom);
	}
	public int getLayerIndex() {return currentIndex;}
	public Point toPoint(double x, double y) {
		return project(x, y, MAX_ZOOM);
	}
	public int getZoomScale(int meters) {
		int zz = MAX_ZOOM;
		int s = 1;
		// Each doubling of s that meters still reaches lowers the level by one. Meters 1000 passes
		// s = 1..512, which is ten steps, so 22 becomes 12. Meters 0 stays at 22.
		while (zz >= 0 && meters >= s*1) {
			zz -= 1;
			s = s<<1;
		}
		// For very large distances the loop exits with zz at -1, so the result is floored at 0.
		if (zz < 0) zz = 0;
		return zz;
	}
	public Point project(double x, double y, int z) {
		int py = (int)(latToMercatorY(y, z));
		int px = (int)((x+180)/360*((long)TILE_SIZE<<z));
		return new Point(px, py);
	}
	public E7Point fromPixels(int ix, int iy, int zoom) {
		return tileToGeoPoint(ix, iy, zoom);
	}
	public E7Point getLatLngAt(int x, int y) {
		return fromPixels(x, y, MAX_ZOOM);
	}
	public void fillTileRange(Point in, Point out, int zoom) {
		// pixel to tile coordinates
		out.x = in.x/(1<<(MAX_ZOOM-zoom));
		out.y = in.y/(1<<(MAX_ZOOM-zoom));
	}
	public String[][] getLayerTable() {return layerTable;}
	public String getDescription() {return null;}
	public String getName() {return null;}
	public int getMaxLevel() {return MAX_ZOOM;}
	public int getMinLevel() {return 0;}
	/**
	 * Both per-layer tile byte counts are indexed by currentIndex, so setLayerIndex must keep it
	 * inside the arrays. Without tables the result is 0.
	 */
	public int getMaxTileBytes() {return (maxTileBytes==null?0:maxTileBytes[currentIndex]);}
	public int getMinTileBytes() {return (minTileBytes==null?0:minTileBytes[currentIndex]);}
}
