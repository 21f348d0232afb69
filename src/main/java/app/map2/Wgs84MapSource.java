/*
 * Keeps a list of URL-template layers in place of a fixed table and builds its own layer table as
 * sources are added. Tile requests go to the chosen layer with coordinates unchanged. The Mercator
 * math and currentIndex come from BaseMapSource, and zoom limits come from the current layer.
 */
package app.map2;

import java.util.ArrayList;

public class Wgs84MapSource extends BaseMapSource {
	public Wgs84MapSource() {
		// With no tables, the base getMinTileBytes and getMaxTileBytes return 0, so table lookups
		// are overridden here.
		super(null, null, null);
	}

	private static final int MAX_LAYERS = 16;

	private ArrayList sources;
	private String layerTable2[][];
	private UrlTemplateLayer currentSource;
	
	public void addSource(UrlTemplateLayer src) {
		if (sources==null) {
			sources = new ArrayList();
			currentSource = src;
		} 
		// Capped at 16, and later sources are dropped. The table is rebuilt so row i matches
		// sources index i.
		if (sources.size() >= MAX_LAYERS) return;
		sources.add(src);
		layerTable2 = new String[sources.size()][3];
		int index = 0;
		for (Object obj: sources) {
			UrlTemplateLayer src2 = (UrlTemplateLayer) obj;
			layerTable2[index][0] = src2.layerName;  // 레이어명
			layerTable2[index][1] = src2.zoomText;  // 줌량
			if (src2.allowDownload) layerTable2[index][2] = src2.layerName;  // 타입명
			else layerTable2[index][2] = null;  // 타입명
			index += 1;
		}
	}

	/**
	 * Depends on addSource having filled layerTable2 and sources. An out-of-range index selects
	 * layer 0.
	 */
	public void setLayerIndex(int index) {
		if (index < 0 || index >= layerTable2.length) this.currentIndex = 0;
		else this.currentIndex = index;
		// Keeps currentSource on the same layer that currentIndex names, so getLayerName and the
		// zoom limits agree.
		currentSource = (UrlTemplateLayer) sources.get(this.currentIndex);
	}
	public String getTileUrl(int x, int y, int zoom, int layerIndex) {
		if (sources == null || layerIndex >= sources.size()) return null;
		UrlTemplateLayer layer = (UrlTemplateLayer) sources.get(layerIndex);
		// Unlike WcongMapSource, the row is passed through without flipping.
		return layer.buildTileUrl(x, y, zoom);
	}
	public int getMapId() {return 9;}
	/**
	 * currentSource stays null until the first addSource.
	 */
	public int getMaxLevel() {return currentSource.maxZoom;}
	public int getMinLevel() {return currentSource.minZoom;}
	public int getMaxTileBytes() {return 0;}
	public String getDescription() {return "WGS84_MAP";}
	public String getName() {return "WGS84 지도";}
	public int getMinTileBytes() {return 0;}
	public String getLayerName() {return layerTable2[currentIndex][0];}
	
	public String[][] getLayerTable() {return layerTable2;}
	public String getTypeName(int index) {
		// Returns null for layers added with allowDownload false.
		if (index < layerTable2.length) return layerTable2[index][2];
		else return "Unknown";
	}
}
