/*
 * Builds tile URLs for three layers selected by currentIndex and reports each layer's maximum
 * zoom. The arrays are parallel, so index i of each table describes the same layer.
 */
package app.map2;

import java.util.Locale;

// 구글 타일 서버의 세 가지 레이어(일반/Terrain/위성)와 레이어별 최대 줌.
public class GoogleTileSource extends BaseMapSource {
	
	private static final String[] layerParams = { "m@121", "t,r", "s,m" };
	
	private static final int[] maxZooms = { 19, 15, 19 };
	
	private static final String[][] mapTypes = {
		{ "구글 지도", "zoom 0-19", "일반" },
		{ "구글 Terrain", "zoom 0-15", "Terrain" },
		{ "구글 위성", "zoom 0-19", "위성"}
	};

	private static final int[] minTileBytes = { 840, 14200, 9400 };
	private static final int[] maxTileBytes = { 12300, 19200, 20400 };
	
	public GoogleTileSource() {
		super(mapTypes, minTileBytes, maxTileBytes);
	}

	@Override
	public String getTileUrl(int x, int y, int zoom, int layerIndex) {
		// Because + binds tighter than &, (x + y) & 3 spreads tiles over servers mt0 to mt3; x=5,
		// y=6 gives 11 & 3 = 3.
		return String.format(Locale.ENGLISH, "https://mt%d.google.com/vt/lyrs=%s&hl=%s&x=%d&y=%d&z=%d", 
				x + y & 0x3, layerParams[currentIndex], "ko_KR", x, y, zoom);
	}

	@Override
	public int getMapId() {
		return 2;
	}

	@Override
	public String getName() {
		return "구글 지도";
	}
	@Override
	public int getMaxLevel() {
		// An index past the table falls back to zoom 19.
		return (currentIndex < maxZooms.length) ? maxZooms[currentIndex] : 19;
	}
	@Override
	public String getDescription() {
		return "GoogleMap";
	}

}
