package app.map2;

import app.map.MapManager;
import com.brilanix.android.nadeuli.util.ErrorLogger;

/**
 * Offline vector map (map id 11): a mapsforge .map file rendered by MapManager into 512-px Web
 * Mercator tiles.
 */
public class MapsforgeSource extends BaseMapSource {
    private static final String[][] layers = {{"벡터 지도", "zoom 0-20", "벡터"}};
    private String mapPath = null;

    public MapsforgeSource() {
        super(layers, null, null);
    }

    /**
     * Opens the .map file (a name in OfflineMapFiles.getMapDirectory()) for rendering. The renderer
     * of the previous file is disposed; the same file keeps its renderer.
     */
    public void setMapPath(String name) {
        MapManager old = MapManager.instance;
        // Reopening the file already loaded would only throw away its renderer; mapPath is left as
        // it is.
        if (old != null && name != null && name.equals(old.mapName))
            return;
        mapPath = name;
        // The old renderer is disposed even when name is null, which closes the vector map.
        if (old != null)
            old.dispose();
        if (name == null)
            return;
        try {
            new MapManager(OfflineMapFiles.getMapDirectory(), name);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public String getMapPath() {
        return mapPath;
    }

    @Override
    public int getMapId() {
        return 11;
    }

    @Override
    public int getMaxLevel() {
        return 20;
    }

    @Override
    public String getName() {
        return "벡터 지도";
    }
}
