package app.map2;

import java.util.Locale;

public class VworldMapSource extends BaseMapSource {
	public VworldMapSource() {
		// minTileBytes becomes the per-layer getMinTileBytes value and maxTileBytes the
		// getMaxTileBytes value, so both arrays must have one entry per layerNames row.
		super(layerNames, minTileBytes, maxTileBytes);
	}

	public int getMapId() {return 1;}
	public int getMaxLevel() {return 19;}
	public int getMinLevel() {return 6;}
	public String getDescription() {return "VworldMap";}
	public String getName() {return "국토부 브이월드";}
	
	public String getTileUrl(int x, int y, int zoom, int layerIndex) {
		// The arguments fill the template as base/zoom/y/x. Locale.ENGLISH keeps the numbers in
		// ASCII digits whatever the device locale is.
		return String.format(Locale.ENGLISH, 
			tileUrlFormats[layerIndex], "http://api.vworld.kr/req/wmts/1.0.0/YOUR_API_KEY", zoom, y, x);
	}
	
	/**
	 * The index must match the row order of layerNames: 0 is the general map, 1 is satellite.
	 */
	private static final String tileUrlFormats[] = {
		"%s/Base/%d/%d/%d.png",
		"%s/Satellite/%d/%d/%d.jpeg"
	};
	
	private static final String layerNames[][] = {			// 지도 일반, 위성
		{"VWORLD 일반", "zoom 6-19", "일반"},
		{"VWORLD 위성", "zoom 6-19", "위성"},
	};
	
	private static final int maxTileBytes[] = {
		24960, 98340
	};
	private static final int minTileBytes[] = {
		8500, 16780
	};

}
