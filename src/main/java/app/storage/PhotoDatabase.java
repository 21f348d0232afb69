/*
 * Keeps photo records tied to tracks in one SQLite table, reached through a single handle that is
 * opened lazily and held in a static field. Every public entry point goes through getDatabase,
 * which opens or creates the file and builds the schema on first use. When that fails, each entry
 * point gives up quietly, returning null, -1 or nothing. queryPhotos turns reads into PhotoRecord
 * arrays, and writes take ContentValues whose track column is set here. Most methods lock on the
 * class, so nested calls such as copyPhotos reading through getPhotosByTrack reenter the same
 * monitor.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.StoragePaths;

import java.util.ArrayList;

public abstract class PhotoDatabase
{

    /**
     * The field is cleared before close so that a later call reopens the file instead of using a
     * closed handle. A second call sees null and does nothing.
     */
    public static synchronized void closeDatabase()
    {
        SQLiteDatabase db = database;
        database = null;
        if (db != null)
            db.close();
    }

    /**
     * Photos whose time is 0 are not copied. The copy runs in its own transaction.
     */
    public static synchronized void copyPhotos(int srcTrackId, int dstTrackId)
    {
        // Reading happens before the transaction starts. A null result means either no rows or no
        // database, and both end the copy with nothing written.
        PhotoRecord[] photoRecords = getPhotosByTrack(srcTrackId);
        if (photoRecords == null)
            return;

        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;

        db.beginTransaction();
        try
        {
            // Example: a source track with three photos, one of them with time 0, gives two new
            // rows under dstTrackId. Each gets a fresh _id because toValues leaves the id out.
            for (PhotoRecord photoRecord : photoRecords)
                if (photoRecord.time != 0)
                {
                    ContentValues values = toValues(photoRecord);
                    values.put("track", dstTrackId);
                    db.insert("photos", null, values);
                }

            // Without this mark, endTransaction rolls back, so an exception from any insert leaves
            // the destination track with none of the copies.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public static synchronized void deleteByTrack(int trackId)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        try
        {
            // Removes every photo row of the track in one statement; a track with no photos simply
            // deletes nothing.
            db.delete("photos", "track= ?", new String[] {
                "" + trackId
            });
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }

    /**
     * On an open or schema failure, null is returned and the field is cleared, so the next call
     * tries again; the version is set only once the table and index exist.
     */
    private static SQLiteDatabase getDatabase()
    {
        if (database != null)
            return database;

        String databasesPath = StoragePaths.getDatabasesDir();
        try
        {
            database = SQLiteDatabase.openDatabase(
                    databasesPath + "Photos.db", null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);

            // A newly created file reports version 0, which is what triggers the schema build
            // below.
            int version = database.getVersion();
            if (version < 1)
            {
                database.execSQL("CREATE TABLE photos" +
                        "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " track INTEGER," +
                        " lat DOUBLE," +
                        " lon DOUBLE," +
                        " name TEXT," +
                        " ctime LONG" +
                        ");");
                database.execSQL("CREATE INDEX track_index on photos(track);");
                database.setVersion(1);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
            database = null;
            return null;
        }
        return database;
    }

    /**
     * Drops the reference without closing it, unlike closeDatabase, so the next call opens a fresh
     * handle.
     */
    public static void reset()
    {
        database = null;
    }

    /**
     * Rows come back in SQLite's own order because no orderBy is passed. The result is null for no
     * photos or no database, never an empty array.
     */
    public static PhotoRecord[] getPhotosByTrack(int trackId)
    {
        return queryPhotos("track= ?", new String[] {
            "" + trackId
        }, null);
    }

    public static synchronized int insertPhoto(int trackId, ContentValues cv)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return -1;

        // The caller's ContentValues is changed in place. The result is the new row id, or -1 when
        // the database could not be opened.
        cv.put("track", trackId);
        return (int) db.insert("photos", null, cv);
    }

    public static synchronized void insertPhotos(int trackId, ArrayList<ContentValues> pics)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        // One transaction covers the whole list, so an exception on any insert also undoes the
        // earlier ones. An empty list commits nothing.
        db.beginTransaction();
        try
        {
            for (ContentValues cv : pics)
            {
                cv.put("track", trackId);
                db.insert("photos", null, cv);
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public static synchronized PhotoRecord[] queryPhotos(String selection, String[] selectionArgs, String orderBy)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("photos");

        // The column indices read below follow the order of the columns field, so the two must
        // change together.
        Cursor cursor = qb.query(db, columns, selection, selectionArgs, null, null, orderBy);

        if (cursor != null)
        {
            PhotoRecord[] records = null;
            // records stays null when the cursor has no first row, so an empty result is reported
            // as null.
            if (cursor.moveToFirst())
            {
                // The array is sized from getCount, and each row fills the next slot as i runs
                // from 0 to count-1.
                records = new PhotoRecord[cursor.getCount()];
                int i = 0;
                do
                {
                    PhotoRecord record = new PhotoRecord();
                    record.id = cursor.getInt(0);
                    record.trackId = cursor.getInt(1);
                    record.lat = cursor.getDouble(2);
                    record.lon = cursor.getDouble(3);
                    record.name = cursor.getString(4);
                    record.time = cursor.getLong(5);

                    records[(i++)] = record;
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            return records;
        }
        return null;
    }

    /**
     * Only position, name and time are mapped, with time stored under ctime. id and track are left
     * for the insert or the caller to supply.
     */
    private static ContentValues toValues(PhotoRecord photoRecord)
    {
        ContentValues values = new ContentValues();
        values.put("lat", photoRecord.lat);
        values.put("lon", photoRecord.lon);
        values.put("name", photoRecord.name);
        values.put("ctime", photoRecord.time);
        return values;
    }

    private static SQLiteDatabase database = null;

    /**
     * The order matters: queryPhotos reads _id at index 0 through ctime at index 5.
     */
    private static final String[] columns = {
        "_id", "track", "lat", "lon", "name", "ctime"
    };

    /**
     * A plain holder filled from one row: id comes from _id, trackId from track and time from
     * ctime.
     */
    public static class PhotoRecord
    {
        public int id;
        public int trackId;
        public double lat;
        public double lon;
        public String name;
        public long time;
    }
}
