/*
 * Map projection for a layered URL-template source. Points go through TmPoint's scaleDirect and
 * scaleInverse with factor 32, y is flipped against MAX_COORD, and 15 is the top level. addSource
 * must be called before anything that reads currentSource, such as getMaxLevel or getLayerName.
 * Each call to addSource rebuilds the layer table, and setLayerIndex then picks the current layer.
 * The world at each zoom is 3<<zoom tiles of 512 pixels, and getTileUrl flips the tile row before
 * building the URL.
 */
package app.map2;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Map;

import geo.map.E7Point;
import geo.map.MapProjection;

public class WcongMapSource implements MapProjection {
	/**
	 * Static, so the selected index is shared by every instance, and setLayerIndex on one changes
	 * getLayerIndex for all.
	 */
	static int selectedIndex=0;
	private ArrayList sources;
	private String layerTable[][];
	private UrlTemplateLayer currentSource;

	private static final int MAX_ZOOM = 15;
	private static final double MAX_COORD = 5.0331648E07;
	
	public void addSource(UrlTemplateLayer src) {
		if (sources==null) {
			sources = new ArrayList();	
			currentSource = src;
		} 
		// Once 16 sources are held, further sources are ignored without notice.
		if (sources.size() >= MAX_LAYERS) return;
		sources.add(src);
		// The table is rebuilt from the whole list, so row i always matches sources index i.
		// Column 2 is null when a layer disallows download.
		layerTable = new String[sources.size()][3];
		int index = 0;
		for (Object obj: sources) {
			UrlTemplateLayer src2 = (UrlTemplateLayer) obj;
			layerTable[index][0] = src2.layerName;  // 레이어명
			layerTable[index][1] = src2.zoomText;  // 줌량
			if (src2.allowDownload) layerTable[index][2] = src2.layerName;  // 타입명
			else layerTable[index][2] = null;  // 타입명
			index += 1;
		}
	}
	public String getCopyright() {return "0";}
	public int getMaxZoom() {return 0;}
	public int getMapId() {return 8;}
	public int getMaxLevel() {return currentSource.zoomRange;}
	public int getMinLevel() {return 0;}
	public int getMaxTileBytes() {return 0;}
	public String getDescription() {return "WCONG";}
	public String getName() {return "WCONG 지도";}
	public int getMinTileBytes() {return 0;}
	public String getLayerName() {return currentSource.layerName;}

	public String[][] getLayerTable() {return layerTable;}
	public int getTileY(int base, int zoom) {
		int sz = base / 512;
		if (sz < 0) sz = 0;
		// The upper bound is 3<<zoom tiles, so at zoom 2 there are 12 rows and base 7000 (tile 13)
		// clamps to 11.
		if (sz >= (3<<zoom)) sz = (3<<zoom) - 1;
		return sz;
	}
	/**
	 * Unlike getTileY, this lets the result go down to -1, one tile before the origin.
	 */
	public int getTileX(int base, int zoom) {
		// Division truncates toward zero, so -300 gives 0. Only a base of -512 or below reaches
		// -1, and -2000 (tile -3) clamps to -1.
		int sz = base / 512;
		if (sz < -1) sz = -1;
		if (sz >= (3<<zoom)) sz = (3<<zoom) - 1;
		return sz;
	}
	public int getLayerIndex() {return selectedIndex;}
	public int getWorldSize(int zoom) {
		return (3<<zoom) * 512;
	}
	public int getZoomScale(int meters) {
		int zz = MAX_ZOOM;
		int s = 1;
		while (zz >= 0 && meters >= s*1) {
			zz -= 1;
			s = s<<1;
		}
		// Levels above 13 are capped. Meters 0 or 1 gives 13, and meters 1000 gives 5. There is no
		// lower clamp, so huge distances return -1.
		if (zz > 13) zz = 13;
		return zz;
	}
	public double getResolution(double lat, int zoom) {
		// Ignores latitude. Zoom 0 gives 1024 and zoom 10 gives 1.
		return 1024 / (double)(1<<zoom);
	}
	public E7Point getLatLngAt(int x, int y) {
		return fromPixels(x, y, MAX_ZOOM);
	}
	public Map getRequestHeaders(int type) {
		return null;
	}
	public void setLayerIndex(int index) {
		if (index < 0 || index >= sources.size()) index = 0;
		selectedIndex = index;
		currentSource = (UrlTemplateLayer) sources.get(index);
	}
	public Point project(double x, double y, int zoom) {
		TmPoint ll = new TmPoint(x, y);
    	ll.scaleDirect(32.0);
		int px = (int)(ll.x+0.5);
		// Rounds to the nearest pixel and measures y down from MAX_COORD. The division by
		// 2^(15-zoom) then truncates.
		int py = (int)(MAX_COORD-ll.y+0.5);
		return new Point(px/(1<<(MAX_ZOOM - zoom)), py/(1<<(MAX_ZOOM - zoom)));
	}
	public E7Point fromPixels(int ix, int iy, int zoom) {
		double ll2 = 1<<(MAX_ZOOM-zoom);
		TmPoint ll = new TmPoint(ix*ll2, MAX_COORD - iy*ll2);
		ll.scaleInverse(32.0);
		// ll.y is passed first, matching the E7Point(lat, lng) order used in BaseMapSource.
		return new E7Point(ll.y, ll.x);
	}
	public Point toPoint(double lng, double lat) {
		// latlng to pix
		TmPoint ll = new TmPoint(lng, lat);
		ll.scaleDirect(32.0);
		int ix = (int)(ll.x+0.5);
		int iy = (int)(MAX_COORD - ll.y+0.5);
		return new Point(ix, iy);
	}
	public void fillTileRange(Point in, Point out, int zoom) {
		// pixel to tile coordinates
		out.x = in.x/(1<<(MAX_ZOOM-zoom));
		out.y = in.y/(1<<(MAX_ZOOM-zoom));
	}
	public String getTileUrl(int x, int y, int zoom, int layerIndex) {
		if (sources == null || layerIndex >= sources.size()) return null;
		UrlTemplateLayer layer = (UrlTemplateLayer) sources.get(layerIndex);
		int ss = 3;
		// The row is flipped within 3<<zoom rows, so at zoom 1 row 0 is requested as row 5.
		return layer.buildTileUrl(x, (ss<<zoom) - 1 - y, zoom); 
	}
	public String getTypeName(int index) {
		if (sources == null || index >= sources.size()) return "Unknown";
		UrlTemplateLayer layer = (UrlTemplateLayer) sources.get(index);
		// Unlike layerTable column 2, this returns the layer name even when download is
		// disallowed.
		return layer.layerName;
	}

	private static final int MAX_LAYERS = 16;
}
