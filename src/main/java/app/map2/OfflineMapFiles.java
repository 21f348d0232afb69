package app.map2;

import android.content.Context;
import android.location.Location;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;

import app.map.MapManager;
import app.storage.FileMap;
import app.storage.MbtilesReader;
import appcontext.AppContextHolder;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The mapsforge .map files in the vector-map folder: the vector counterpart of MbtilesReader.
 */
public abstract class OfflineMapFiles {
    /**
     * Null until init runs or getMapDirectory fills it in.
     */
    private static String mapDir;

    public static void init(Context context) {
        mapDir = StoragePaths.getVectorMapDir(context);
    }

    public static String getMapDirectory() {
        // Stays null when the holder has no context either.
        if (mapDir == null && AppContextHolder.context != null)
            init(AppContextHolder.context);
        return mapDir;
    }

    /**
     * Closes the open vector map: the renderer holds the file.
     */
    public static void closeReader() {
        MapManager m = MapManager.instance;
        if (m != null)
            m.dispose();
    }

    /**
     * Builds one entry per readable .map file. The "desc" entry in dataMap gets the total size.
     */
    public static ArrayList listMapFiles(Map dataMap) {
        dataMap.remove("desc");
        // Reset to 0.00 before listing, so a missing folder still leaves a size text.
        // Locale.ENGLISH keeps the decimal point a dot.
        dataMap.put("desc", String.format(Locale.ENGLISH, "Size = %.2f Mbytes", 0.0f));
        String dir = getMapDirectory();
        // No folder gives null, not an empty list.
        if (dir == null)
            return null;
        // The extension length, 4, is passed to the shared listing code.
        return MbtilesReader.listInfoFiles(new File(dir).listFiles(), dataMap, ".map".length(), OfflineMapFiles::readMapInfo);
    }

    /**
     * Reads the header of a .map file: centre (originLatitude, originLongitude), size in
     * metres and zoom range. Null for another extension or an unreadable file.
     */
    public static FileMap.MapInfo readMapInfo(String name) {
        // The extension check ignores case, so "x.MAP" is accepted.
        if (name == null || !name.toLowerCase(Locale.KOREA).endsWith(".map"))
            return null;
        MapFile mf = null;
        try {
            mf = new MapFile(new File(getMapDirectory(), name));
            MapFileInfo mfi = mf.getMapFileInfo();
            BoundingBox b = mfi.boundingBox;
            FileMap.MapInfo info = new FileMap.MapInfo();
            float[] d = new float[1];
            // Height: north-south distance along the centre meridian, in metres.
            Location.distanceBetween(b.minLatitude, b.getCenterPoint().longitude, b.maxLatitude, b.getCenterPoint().longitude, d);
            // The cast truncates, e.g. 1234.9 m becomes 1234.
            info.height = (int) d[0];
            // Width: east-west distance along the centre latitude; e.g. at 37° one degree of
            // longitude is about 89 km.
            Location.distanceBetween(b.getCenterPoint().latitude, b.minLongitude, b.getCenterPoint().latitude, b.maxLongitude, d);
            info.width = (int) d[0];
            info.originLatitude = b.getCenterPoint().latitude;
            info.originLongitude = b.getCenterPoint().longitude;
            info.name = name;
            info.minLevel = mfi.zoomLevelMin;
            info.maxLevel = mfi.zoomLevelMax;
            // A .map file has one zoom range, so the totals equal it.
            info.totalMinLevel = info.minLevel;
            info.totalMaxLevel = info.maxLevel;
            return info;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        } finally {
            // Only the header is needed, so the file is closed on success as well.
            if (mf != null) mf.close();
        }
    }
}
