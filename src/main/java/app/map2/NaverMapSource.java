package app.map2;

import android.content.Context;

/**
 * Online Naver map (map id 0). It uses the same UTM-K grid and tile host as NaverHdTileSource,
 * but keeps its saved tiles in a folder of its own.
 */
public class NaverMapSource extends NaverHdTileSource {

    /**
     * Drops the cached tile version, so the next tile request fetches the current one.
     */
    public static void refreshVersions(Context context) {
        // A static field, so this also resets the version NaverHdTileSource uses; context is not
        // used.
        version = null;
    }

    @Override
    public int getMapId() {
        return 0;
    }

    @Override
    public String getName() {
        return "네이버 지도";
    }

    @Override
    public String getDescription() {
        return "NaverMap";
    }
}
