/*
 * Keeps one lazily opened SQLite connection to Memos.db in a static field and creates the memos
 * table and its track index when the database's user version is below 1. The public load methods
 * build a selection with bound arguments, queryFiltered optionally adds a name/text filter, and
 * queryMemos turns the cursor into a MemoItem array; the write methods build rows through
 * toValues. Every use of the connection goes through getDatabase inside a method synchronized on
 * the class, so after closeDatabase the next call reopens the file.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.StoragePaths;

import java.util.List;

/**
 * Static helpers over Memos.db, which holds the memos (track below 0) and the waypoints of tracks
 * (track = track id) in one table.
 */
public abstract class MemoDb
{

    public static synchronized void init()
    {
        // Opens, and on first use creates, the database early; a failure is logged and leaves the
        // connection unset.
        getDatabase();
    }

    public static synchronized void closeDatabase()
    {
        // The field is cleared before closing, so a later getDatabase opens a new connection
        // instead of returning a closed one.
        SQLiteDatabase db = database;
        database = null;
        if (db != null)
            db.close();
    }

    private static SQLiteDatabase getDatabase()
    {
        // After a failed open the field stays null, so every later call tries to open the file
        // again.
        if (database != null)
            return database;

        // The file name is appended with no separator, so this directory path has to end with one.
        String databasesPath = StoragePaths.getDatabasesDir();
        try
        {
            database = SQLiteDatabase.openDatabase(
                    databasesPath + "Memos.db", null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);

            // A newly created file has user version 0; version 1 is the schema built below.
            int version = database.getVersion();
            if (version < 1)
            {
                // desc is quoted because DESC is an SQL keyword.
                database.execSQL("CREATE TABLE memos" +
                        "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " track INTEGER," +
                        " lat DOUBLE," +
                        " lon DOUBLE," +
                        " alt FLOAT," +
                        " ctime LONG," +
                        " name TEXT," +
                        " \"desc\" TEXT" +
                        ");");
                database.execSQL("CREATE INDEX memo_track_index on memos(track);");
                database.setVersion(1);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
            // Dropping the reference makes callers see the database as unavailable even when the
            // open worked but the table creation failed.
            database = null;
            return null;
        }
        return database;
    }

    /**
     * Bit 8 sorts by name, bit 4 turning it descending; otherwise 0/1 sort by time newest/oldest
     * first and 2/3 group by track (memos first / waypoints of the newest tracks first).
     */
    public static String sortClause(int mode)
    {
        if ((mode & 8) != 0)
            return (mode & 4) == 0 ? "name ASC" : "name DESC";
        // Without bit 8, bit 4 has no effect: mode 6 gives 6 & 3 = 2, which is "track ASC, ctime
        // DESC".
        switch (mode & 3)
        {
            case 1:
                return "ctime ASC";
            case 2:
                return "track ASC, ctime DESC";
            case 3:
                return "track DESC, ctime DESC";
            default:
                return "ctime DESC";
        }
    }

    /**
     * trackId -1 gives the memos without a track, -2 the memos and all waypoints, any other value
     * the waypoints of that track. A non-empty query keeps rows whose name or text contains it.
     */
    public static MemoItem[] loadMemosByTrack(int trackId, String query, String order)
    {
        String selection;
        String[] args;
        if (trackId == -1)
        {
            // Memos that belong to no track are stored with a negative track value.
            selection = "track<0";
            args = new String[0];
        }
        else if (trackId == -2)
        {
            // A constant-true condition, so every row matches and queryFiltered can still wrap it
            // in parentheses.
            selection = "1";
            args = new String[0];
        }
        else
        {
            selection = "track=?";
            args = new String[] {
                "" + trackId
            };
        }
        return queryFiltered(selection, args, query, order);
    }

    /**
     * commaIds is a comma-separated list of row ids, e.g. "3,7,12".
     */
    public static MemoItem[] loadMemosByIds(String commaIds, String query, String order)
    {
        // One placeholder is made per id, so the ids are bound rather than pasted into the SQL:
        // "3, 7" becomes ["3","7"] and "_id IN (?,?)".
        String[] ids = commaIds.split(",");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = ids[i].trim();
            marks.append(i == 0 ? "?" : ",?");
        }
        return queryFiltered("_id IN (" + marks + ")", ids, query, order);
    }

    private static MemoItem[] queryFiltered(String selection, String[] args, String query, String order)
    {
        // A null or empty query means no text filter.
        if (query == null || query.isEmpty())
            return queryMemos(selection, args, order);
        // Placeholders bind by position and the LIKE clause comes after the selection, so its two
        // arguments go after the original ones.
        String[] allArgs = new String[args.length + 2];
        System.arraycopy(args, 0, allArgs, 0, args.length);
        allArgs[args.length] = "%" + query + "%";
        allArgs[args.length + 1] = "%" + query + "%";
        // The parentheses keep the selection whole next to the OR: "(track=?) AND (name LIKE ? OR
        // "desc" LIKE ?)".
        return queryMemos("(" + selection + ") AND (name LIKE ? OR \"desc\" LIKE ?)", allArgs, order);
    }

    /**
     * The waypoints of one track in time order, or null when there are none.
     */
    public static MemoItem[] getMemos(int trackId)
    {
        return queryMemos("track=?", new String[] {
            "" + trackId
        }, "ctime ASC");
    }

    public static MemoItem findMemo(int id)
    {
        // _id is the primary key, so at most one row comes back; queryMemos returns null instead
        // of an empty array, which makes items[0] safe to read.
        MemoItem[] items = queryMemos("_id=?", new String[] {
            "" + id
        }, null);
        return items == null ? null : items[0];
    }

    public static synchronized int countWaypoints(int trackId)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return 0;
        // Returns 0 both for a track with no waypoints and for an unavailable database.
        return (int) DatabaseUtils.queryNumEntries(db, "memos", "track=?", new String[] {
            "" + trackId
        });
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public static synchronized int insertMemo(MemoItem memo)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return -1;
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, which becomes the -1
        // failure value here.
        return (int) db.insert("memos", null, toValues(memo));
    }

    /**
     * Each ContentValues uses the column names; all rows go in one transaction.
     */
    public static synchronized void insertMemos(List<ContentValues> rows)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        // Committing once for all rows; if an insert throws, endTransaction runs without
        // setTransactionSuccessful and the whole batch is rolled back.
        db.beginTransaction();
        try
        {
            for (ContentValues cv : rows)
                db.insert("memos", null, cv);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public static synchronized void updateMemo(int id, MemoItem memo)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        // The row is chosen by the id argument, not memo.id; all stored columns except _id are
        // overwritten from memo.
        db.update("memos", toValues(memo), "_id=?", new String[] {
            "" + id
        });
    }

    public static synchronized void deleteMemo(int id)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        db.delete("memos", "_id=?", new String[] {
            "" + id
        });
    }

    /**
     * Deletes only the rows whose checked flag is set.
     */
    public static synchronized void deleteMemos(MemoItem[] memos)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        db.beginTransaction();
        try
        {
            for (MemoItem memo : memos)
                if (memo.checked)
                    db.delete("memos", "_id=?", new String[] {
                        "" + memo.id
                    });
            // Reached only when no delete threw, so either all checked rows go or none do.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public static synchronized void deleteMemosByTrack(int trackId)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        // Removes every waypoint of the track in one statement.
        db.delete("memos", "track=?", new String[] {
            "" + trackId
        });
    }

    /**
     * Returns null both for no matching rows and for an unavailable database.
     */
    private static synchronized MemoItem[] queryMemos(String selection, String[] selectionArgs, String orderBy)
    {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("memos");

        // The projection order in columns fixes the cursor indexes 0 to 7 read below.
        Cursor cursor = qb.query(db, columns, selection, selectionArgs, null, null, orderBy);
        if (cursor == null)
            return null;

        MemoItem[] items = null;
        if (cursor.moveToFirst())
        {
            // The array is sized from the cursor count, so it holds exactly the matching rows.
            items = new MemoItem[cursor.getCount()];
            int i = 0;
            do
            {
                MemoItem item = new MemoItem();
                item.id = cursor.getInt(0);
                item.trackId = cursor.getInt(1);
                item.lat = cursor.getDouble(2);
                item.lon = cursor.getDouble(3);
                item.alt = cursor.getFloat(4);
                item.time = cursor.getLong(5);
                item.title = cursor.getString(6);
                item.content = cursor.getString(7);

                items[(i++)] = item;
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    private static ContentValues toValues(MemoItem memo)
    {
        ContentValues values = new ContentValues();
        // _id is left out, so insert gets a new AUTOINCREMENT id and update keeps the existing
        // one; checked is never stored.
        values.put("track", memo.trackId);
        values.put("lat", memo.lat);
        values.put("lon", memo.lon);
        values.put("alt", memo.alt);
        values.put("ctime", memo.time);
        values.put("name", memo.title);
        values.put("desc", memo.content);
        return values;
    }

    private static SQLiteDatabase database = null;

    /**
     * desc is quoted here as in the table definition; the order must match the getInt/getDouble
     * indexes in queryMemos.
     */
    private static final String[] columns = {
        "_id", "track", "lat", "lon", "alt", "ctime", "name", "\"desc\""
    };

    public static class MemoItem
    {
        public int id;
        public int trackId;
        public String title;
        public String content;
        public long time;
        public double lat;
        public double lon;
        public float alt;
        /**
         * A selection flag for lists only; deleteMemos removes just the items where it is set.
         */
        public boolean checked;
    }
}
