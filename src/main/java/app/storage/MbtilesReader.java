/*
 * Reads MBTiles SQLite files stored under FileMap.baseDir. One tile set at a time stays open in a
 * static database handle that openTileSet, readTile and closeDatabase share, so openTileSet must
 * succeed before readTile can return data. openTileSet also rebuilds zoomLevelMask from the levels
 * found in the tiles table. The scan methods, findTileSetFor and listTileSets, open each candidate
 * file briefly in read-only mode, read its "bounds" metadata row and zoom range, and close it
 * again. Failures are passed to ErrorLogger and turned into 0, null or false rather than thrown.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import app.map2.MbTilesSource;
import com.brilanix.android.nadeuli.mapviewer.MapSelect;
import com.brilanix.android.nadeuli.util.ErrorLogger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public abstract class MbtilesReader {
    /**
     * The tile set opened by openTileSet, or null when none is open.
     */
    private static SQLiteDatabase tileDatabase;
    /**
     * Bit z is set when zoom level z (0 to 22) has at least one tile in the open set; tiles at
     * levels 5 and 7 give 32 + 128 = 160.
     */
    public static int zoomLevelMask = 0;

    public static void closeDatabase() {
        try {
            if (tileDatabase != null) {
                // The field is cleared before close is called, so even if close throws, the shared
                // field no longer refers to the old database.
                SQLiteDatabase tmpDatabase = tileDatabase;
                tileDatabase = null;
                tmpDatabase.close();
            }
        }
        catch(Exception ex) {
            ErrorLogger.logException(ex);
        }
    }


    /**
     * The suffix check ignores case through lowercasing. A null name or any other suffix scores 0,
     * and findTileSetFor never picks a file that scores 0.
     */
    public static double boundsDistance(String db, double x, double y) {
        if (db == null)
            return 0.0;

        if (db.toLowerCase(Locale.KOREA).endsWith(".mbtiles"))
            return boundsMargin(db, x, y);

        return 0.0;
    }


    /**
     * Looks for the "bounds" metadata row, read as left,bottom,right,top. When the point lies
     * strictly inside, the result is its distance to the nearest edge, in the same units as the
     * bounds. For bounds 126,37,128,38 and the point (127, 37.2), the edge gaps are 1, 1, 0.2 and
     * 0.8, so the result is 0.2. A point on an edge or outside the bounds gives 0.
     */
    private static double boundsMargin(String db, double x, double y) {
        Cursor c = null;
        SQLiteDatabase sqdb = null;
        double ret = 0.0;
        try {
            sqdb = SQLiteDatabase.openDatabase(FileMap.baseDir + "/" + db, null, SQLiteDatabase.OPEN_READONLY);
            c = sqdb.query("metadata", new String[]{"name", "value"}, null, null, null, null, null);
            while (c.moveToNext()) {
                String name = c.getString(0);
                if ("bounds".equals(name)) {
                    String value = c.getString(1);
                    String[] b = value.split(",");
                    if (b.length == 4) {
                        double left = Double.parseDouble(b[0]);
                        double bottom = Double.parseDouble(b[1]);
                        double right = Double.parseDouble(b[2]);
                        double top = Double.parseDouble(b[3]);
                        if (x > left && x < right && y > bottom && y < top) {
                            ret = x - left;
                            double d = right - x;
                            if (d < ret)
                                ret = d;
                            d = y - bottom;
                            if (d < ret)
                                ret = d;
                            d = top - y;
                            if (d < ret)
                                ret = d;
                        }
                    }
                    // The scan stops at the first "bounds" row, even when that row did not split
                    // into four parts.
                    break;
                }
            }
            c.close();
        }
        catch(Exception ex) {
            // An unreadable file, a missing table or a bad number is logged; ret is only assigned
            // after all four numbers parse, so these cases return 0.
            ErrorLogger.logException(ex);
        }
        finally {
            if (c != null) c.close();
            if (sqdb != null) sqdb.close();
        }
        return ret;
    }

    // uznaje nejakou mapku v location, ale ne nutne vhodnou
    public static String findTileSetFor(double x, double y) {
        File f;
        if (FileMap.baseDir == null)
            return null;

        f = new File(FileMap.baseDir);
        if (!f.exists())
            return null;

        if (!f.isDirectory())
            return null;

        // scan directory
        double maxmargin = 0;
        String newDb = null;
        // listFiles returns null when the directory cannot be read.
        File[] files = f.listFiles();
        if (files == null)
            return null;

        // Keeps the file with the widest margin around the point. With margins of 0.2 and 0.5, the
        // 0.5 file wins. On a tie, the file seen first in listFiles order is kept. The result is
        // null when no file contains the point.
        for (File file : files) {
            if (file.isHidden() || !file.isFile())
                continue;

            double margin = boundsDistance(file.getName(), x, y);
            if (margin > maxmargin) {
                maxmargin = margin;
                newDb = file.getName();
            }
        }
        return newDb;
    }


    public static ArrayList listTileSets(Map dataMap) {
        File d;
        dataMap.remove("desc");
        // "desc" is reset to a zero size first, so it shows 0.00 Mbytes even when the directory
        // checks below return null.
        dataMap.put("desc", String.format(Locale.ENGLISH, "Size = %.2f Mbytes", 0.0f));
        if (FileMap.baseDir == null)
            return null;

        d = new File(FileMap.baseDir);
        if (!d.exists())
            return null;

        if (!d.isDirectory())
            return null;

        // scan directory
        return listInfoFiles(d.listFiles(), dataMap, ".mbtiles".length(), MbtilesReader::readTileSetInfo);
    }

    /**
     * One entry per file that readInfo accepts, named without its suffix; the "desc" entry in
     * dataMap gets the total size. The .map files of OfflineMapFiles are listed the same way.
     */
    public static ArrayList listInfoFiles(File[] files, Map dataMap, int suffixLength, Function<String, FileMap.MapInfo> readInfo) {
        // A null file array returns null and leaves dataMap untouched.
        if (files == null)
            return null;

        long totalSize = 0;
        ArrayList list = new ArrayList();
        for (File file : files) {
            if (file.isHidden() || file.isDirectory() || !file.isFile())
                continue;

            // readInfo decides which files are listed; a null result skips the file, and that file
            // does not count toward the total size.
            FileMap.MapInfo mapinfo = readInfo.apply(file.getName());
            if (mapinfo == null)
                continue;

            HashMap submap = new HashMap();
            // The characters removed are the suffix (".mbtiles", ".map"); readInfo returns null
            // for any other name, so the cut is always valid.
            submap.put("submap", mapinfo.name.substring(0, mapinfo.name.length() - suffixLength));  // remove the suffix
            // A 12345 by 6789 metre set with levels 10 to 16 in a 5242880-byte file reads
            // "12.3x6.8 km, Z(10-16) size=5.24 Mbytes".
            submap.put("desc", String.format(Locale.ENGLISH, "%.1fx%.1f km, Z(%d-%d) size=%.2f Mbytes", mapinfo.width / 1000.0f, mapinfo.height / 1000.0f, mapinfo.minLevel, mapinfo.maxLevel, file.length() / 1e6f));
            submap.put("org_name", file.getName());
            totalSize += file.length();
            list.add(submap);
        }

        // The final "desc" sums only the file sizes of the accepted entries.
        dataMap.remove("desc");
        dataMap.put("desc", String.format(Locale.ENGLISH, "Size = %.2f Mbytes", totalSize / 1e6f));
        return list;
    }

    // return single int from an sqlite query, close the cursor object
    // input sql contains single value query (select max(column) from table)
    private static int queryInt(SQLiteDatabase db, String sql) {
        // The result is 0 when the query returns no row or fails, so a failure cannot be told
        // apart from a real value of 0.
        Cursor c = null;
        int ret = 0;
        try {
            c = db.rawQuery(sql, null);
            if (c.moveToFirst())
                ret = c.getInt(0);

            c.close();
        }
        catch(Exception ex) {
            ErrorLogger.logException(ex);
        }
        finally {
            if (c != null) c.close();
        }
        return ret;
    }


    /**
     * Probes each level from the minimum to the maximum with a LIMIT 1 query instead of reading
     * every tile. When the range is 3 to 5 but only levels 3 and 5 hold tiles, the mask becomes 8
     * + 32 = 40. Levels outside 0 to 22 set no bit.
     */
    private static void loadZoomLevels(SQLiteDatabase db) {
        zoomLevelMask = 0;
        int minLevel = queryInt(db, "select min(zoom_level) from tiles");
        int maxLevel = queryInt(db, "select max(zoom_level) from tiles");
        for (int level=minLevel; level<=maxLevel; level++) {
            Cursor c = null;
            try {
                // level is a loop int, so building the SQL by concatenation inserts only digits.
                String sql = "SELECT zoom_level FROM tiles where zoom_level=" + level + " LIMIT 1";
                c = db.rawQuery(sql, null);
                if (c.moveToFirst()) {
                    int z = c.getInt(0);      // test if this level exists
                    if (z >= 0 && z <= 22)
                        zoomLevelMask |= (1 << z);
                }
                c.close();
            }
            catch(Exception ex) {
                ErrorLogger.logException(ex);
                // The first failure ends the scan, and the mask keeps the bits of the lower levels
                // already found.
                return;
            }
            finally {
                if (c != null) c.close();
            }
        }
    }


    public static boolean openTileSet(String db) {
        try {
            // The previous set is closed before the new one is opened. If the open then fails,
            // tileDatabase stays null and the method returns false.
            if (tileDatabase != null) {
                SQLiteDatabase tmpDatabase = tileDatabase;
                tileDatabase = null;
                tmpDatabase.close();
            }
            tileDatabase = SQLiteDatabase.openDatabase(FileMap.baseDir + "/" + db, null, SQLiteDatabase.OPEN_READONLY);
            loadZoomLevels(tileDatabase);
        }
        catch(Exception ex) {
            ErrorLogger.logException(ex);
        }
        return (tileDatabase != null);
    }


    /**
     * Only names ending in ".mbtiles" (ignoring case) get metadata. This is what lets
     * listInfoFiles cut the suffix safely when it uses this method as readInfo.
     */
    public static FileMap.MapInfo readTileSetInfo(String name) {
        FileMap.MapInfo info = null;
        if (name.toLowerCase(Locale.KOREA).endsWith(".mbtiles"))
            info = readTileSetMetadata(name);

        return info;
    }

    /**
     * Returns null when no set is open, when MapSelect.dbMap.getLayerIndex() is not 0, or when no
     * tile matches.
     */
    public static ByteBuffer readTile(int z, int x, int y) {
        if (tileDatabase == null)
            return null;

        Cursor c = null;
        try {
            if (MapSelect.dbMap.getLayerIndex() != 0)
                return null;

            // The tile_row used in the query is the value that MbTilesSource.flipY(y, z) returns,
            // not the y the caller passed in.
            y = MbTilesSource.flipY(y, z);
            String sql = String.format(Locale.ENGLISH, "SELECT tile_data FROM tiles WHERE zoom_level=%d AND tile_column=%d AND tile_row=%d", z, x, y);
            c = tileDatabase.rawQuery(sql, null);
            if (c.moveToFirst()) {
                byte[] buf = c.getBlob(0);
                // After put, the buffer's position equals the blob length, so a reader must flip
                // or rewind the buffer first.
                ByteBuffer bb = ByteBuffer.allocate(buf.length);
                bb.put(buf);
                // Returning from inside the try still runs the finally block, which closes the
                // cursor.
                return bb;
            }

            c.close();
        }
        catch(Exception ex) {
            ErrorLogger.logException(ex);
        }
        finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Null when the file can't be opened or read.
     */
    private static FileMap.MapInfo readTileSetMetadata(String db) {
        // info exists before the query runs, so a file without a valid "bounds" row still returns
        // an entry with its default size and origin.
        FileMap.MapInfo info = new FileMap.MapInfo();
        Cursor c = null;
        SQLiteDatabase sqdb = null;
        try {
            sqdb = SQLiteDatabase.openDatabase(FileMap.baseDir + "/" + db, null, SQLiteDatabase.OPEN_READONLY);
            c = sqdb.query("metadata", new String[]{"name", "value"}, null, null, null, null, null);
            while (c.moveToNext()) {
                String name = c.getString(0);
                if ("bounds".equals(name)) {
                    String value = c.getString(1);
                    String[] b = value.split(",");
                    if (b.length == 4) {
                        double left = Double.parseDouble(b[0]);
                        double bottom = Double.parseDouble(b[1]);
                        double right = Double.parseDouble(b[2]);
                        double top = Double.parseDouble(b[3]);
                        Location leftBPoint = new Location("mbtile");
                        Location rightPoint = new Location("mbtile");
                        leftBPoint.setLatitude(bottom);
                        leftBPoint.setLongitude((left + right) / 2.0);
                        rightPoint.setLatitude(top);
                        rightPoint.setLongitude((left + right) / 2.0);
                        // Height is the distance along the middle longitude from the bottom to the
                        // top latitude; Location.distanceTo gives metres. Bounds 126,37,128,38
                        // give about 111 km.
                        info.height = (int) leftBPoint.distanceTo(rightPoint);
                        leftBPoint.setLatitude((bottom + top) / 2.0);
                        leftBPoint.setLongitude(left);
                        rightPoint.setLatitude((bottom + top) / 2.0);
                        rightPoint.setLongitude(right);
                        // Width is measured along the middle latitude, so for the same bounds it
                        // is about 2 × 111 km × cos 37.5°, which is roughly 177 km.
                        info.width = (int) leftBPoint.distanceTo(rightPoint);
                        info.originLongitude = (left + right) / 2.0;
                        info.originLatitude = (bottom + top) / 2.0;
                    }
                    break;
                }
            }
            c.close();
            info.name = db;
            info.minLevel = queryInt(sqdb, "select min(zoom_level) from tiles");
            info.maxLevel = queryInt(sqdb, "select max(zoom_level) from tiles");
            // The total zoom range is set to the file's own range.
            info.totalMaxLevel = info.maxLevel;
            info.totalMinLevel = info.minLevel;
            sqdb.close();
            // Clearing sqdb after the explicit close keeps the finally block from closing it
            // again.
            sqdb = null;
        }
        catch(Exception ex) {
            ErrorLogger.logException(ex);
            // Any failure discards the partly filled info, so callers skip this file.
            info = null;
        }
        finally {
            if (c != null) c.close();
            if (sqdb != null) sqdb.close();
        }
        return info;
    }
}
