/*
 * Keeps the index of recorded tracks in one SQLite table. Track groups live in the same table as
 * marker rows whose flags equal TRACK_GROUP. openDatabase opens a static handle lazily, building
 * the version 3 schema on a new file or upgrading versions 1 and 2 in place. Track queries filter
 * out the marker rows, while group queries read the distinct grp values of all rows. refreshTracks
 * and refreshWaypointCountsWhere bring the cached point counts, waypoint counts and bounds in line
 * with TrackFileStore and MemoDb, calling TrackBackup.deleteTrackFiles for each row they change.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.brilanix.android.nadeuli.mapviewer.TrackList;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.android.nadeuli.util.TrackBackup;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public abstract class TrackDatabase
{
	private static SQLiteDatabase database = null;
	
	/**
	 * When openDatabase returns null, the field stays null and the next call tries again.
	 */
	private static SQLiteDatabase getDatabase()
	{
		if (database != null)
			return database;
		database = openDatabase();
		return database;
	}
	
	public synchronized static void addGroup(String name)
	{
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return;
		
		// A distinct query on the name tells whether any row, track or marker, already uses the
		// group. If one does, nothing is inserted.
		Cursor cursor = db.query(true, "tracks", new String[] {"grp"},
				"grp = ?", new String[] {
						name
				},
				"grp", null, "grp asc", null);
		if (cursor.moveToFirst())
		{
			cursor.close();
			return;
		}
		cursor.close();
		
		ContentValues cv = new ContentValues();
		cv.put("grp", name);
		// creationtime is NOT NULL in the schema, so the marker row gets the placeholder 1. Its
		// flags keep it out of queryTracks and refreshAll.
		cv.put("creationtime", 1);
		cv.put("flags", TRACK_GROUP);
		
		db.insert("tracks", null, cv);
	}
	
	public synchronized static ArrayList<String> getGroupNames(boolean isWithAll)
	{
		ArrayList<String> groups = new ArrayList<String>();
		// The result starts with this label when isWithAll is true, then DEFAULT_GROUP, then the
		// stored names in ascending order.
		if (isWithAll)
			groups.add("전 트랙");
		groups.add(DEFAULT_GROUP);
		
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return groups;
		
		Cursor cursor = db.query(true, "tracks", new String[] {
				"grp"
		}, null, null,
				"grp", null, "grp asc", null);
		if (cursor.moveToFirst())
			do
			{
				String name = cursor.getString(0);
				// DEFAULT_GROUP is already in the list, so its stored rows are skipped to avoid
				// listing it twice.
				if (!DEFAULT_GROUP.equals(name))
					groups.add(name);
				
			}
			while (cursor.moveToNext());
		cursor.close();
		
		return groups;
	}
	
	public synchronized static void deleteGroup(String name)
	{
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return;
		
		try
		{
			// Only the marker row is deleted, and only when no real track still carries the group
			// name. A group still in use stays, and the caller is not told.
			int items = countGroupTracks(db, name);
			if (items == 0)
				db.delete("tracks", "grp=? and flags = " + TRACK_GROUP, new String[] {
						name
				});
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	
	private static int countGroupTracks(SQLiteDatabase db, String name)
	{
		int result = 0;
		// Marker rows are left out of the count, so a group holding only its own marker counts as
		// 0.
		Cursor cursor = db.rawQuery("select count(*) from tracks where grp=? and flags != " +
				TRACK_GROUP, new String[] {
						name
				});
		if (cursor.moveToFirst())
			result = cursor.getInt(0);
		cursor.close();
		return result;
	}
	
	private static void createSchema(SQLiteDatabase db)
	{
		db.beginTransaction();
		try
		{
			// This schema already has every version 3 column, so the version goes straight to 3
			// and upgradeSchema never runs on it.
			db.setVersion(3);
			db.setLocale(Locale.getDefault(Locale.Category.DISPLAY));
			db.execSQL("CREATE TABLE tracks" +
					"( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" name TEXT," +
					" creationtime INTEGER NOT NULL," +
					" flags INTEGER DEFAULT 0," +
					" grp TEXT," +
					" tp_num INTEGER," +
					" wp_num INTEGER," +
					" bnd_l INTEGER," +
					" bnd_r INTEGER," +
					" bnd_t INTEGER," +
					" bnd_b INTEGER" +
					");");
			db.execSQL("CREATE INDEX group_index on tracks(grp);");
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	public synchronized static void closeDatabase()
	{
		SQLiteDatabase db = database;
		// The field is cleared before closing so the next getDatabase reopens the file rather than
		// reusing a closed handle.
		database = null;
		if (db != null)
			db.close();
	}
	
	private static SQLiteDatabase openDatabase()
	{
		String databasesPath = StoragePaths.getDatabasesDir();
		
		SQLiteDatabase db = null;
		try
		{
			db = SQLiteDatabase.openDatabase(databasesPath + "GPSLOG.db", null,
					SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
			
			int version = db.getVersion();
			// Version 0 means a new file that needs the full schema; versions 1 and 2 go through
			// upgradeSchema; version 3 needs nothing.
			if (version < 3)
				if (version == 0)
					createSchema(db);
				else
					upgradeSchema(db, version);
		}
		catch (Exception e)
		{
			// The exception is logged, and whatever handle was opened, possibly null, is still
			// returned.
			ErrorLogger.logException(e);
		}
		return db;
	}
	
	public synchronized static void copyField(int srcId, int dstId, String field)
	{
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return;
		
		// Example: srcId 4, dstId 9 and field name give "UPDATE tracks set name = (select name
		// from tracks where _id = 4 ) where _id = 9". If row 4 does not exist, the subquery yields
		// NULL and row 9 gets NULL.
		String sql = "UPDATE tracks" +
				" set " + field +
				" = (select " + field + " from tracks where _id = " + srcId + " )" +
				" where _id = " + dstId;
		try
		{
			db.execSQL(sql);
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	
	public synchronized static int deleteTrack(int tracksId)
	{
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return 0;
		try
		{
			// Returns the number of rows removed, so 0 covers no such track, no database or a
			// logged failure.
			return db.delete("tracks", "_id= ?", new String[] {
				"" + tracksId
			});
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
		
		return 0;
	}
	
	public synchronized static int getTrackFlags(int trackId)
	{
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return 0;
		
		Cursor cursor = db.query("tracks", new String[] {
				"flags"
		}, "_id = ? ", new String[] {
				"" + trackId
		}, null, null, null);
		
		// Stays 0 when no row matches, which is the same value as a track with no flags set.
		int flags = 0;
		
		if (cursor.moveToFirst())
			flags = cursor.getInt(0);
		cursor.close();
		
		return flags;
	}
	
	public synchronized static String getTrackName(int trackId, long[] creationTime)
	{
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return null;
		
		Cursor cursor = db.query("tracks", new String[] {
				"name", "creationtime"
		}, "_id = ? ", new String[] {
				"" + trackId
		}, null, null, null);
		
		String name = null;
		
		if (cursor.moveToFirst())
		{
			name = cursor.getString(0);
			// creationTime is an optional out parameter. Its first slot receives the stored time
			// only when it is non-null and the row exists.
			if (creationTime != null)
				creationTime[0] = cursor.getLong(1);
		}
		cursor.close();
		
		return name;
	}
	
	public synchronized static TrackList.TrackEntry[] queryTracks(String selection, String[] selectionArgs,
			String orderBy)
	{
		String[] columns = {
				"_id", "name", "creationtime", "grp", "tp_num", "wp_num"
		};
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("tracks");
		
		// Example: selection "grp = ?" becomes "grp = ? and flags != -1", so group marker rows
		// never come back as tracks.
		if (selection == null)
			selection = "flags != " + TRACK_GROUP;
		else
			selection += " and flags != " + TRACK_GROUP;
		
		SQLiteDatabase db = getDatabase();
		// An empty array, not null, is returned when the database or the cursor is unavailable.
		if (db == null)
			return new TrackList.TrackEntry[0];
		
		Cursor cursor = qb.query(db, columns, selection, selectionArgs, null, null, orderBy);
		
		if (cursor != null)
		{
			TrackList.TrackEntry[] entries = new TrackList.TrackEntry[cursor.getCount()];
			if (cursor.moveToFirst())
			{
				int i = 0;
				do
				{
					TrackList.TrackEntry entry = new TrackList.TrackEntry();
					entry.trackId = (int) cursor.getLong(0);
					entry.name = cursor.getString(1);
					entry.creationTime = cursor.getLong(2);
					entry.group = cursor.getString(3);
					entry.pointCount = cursor.getInt(4);
					entry.waypointCount = cursor.getInt(5);
					entry.selected = false;
					
					entries[i++] = entry;
				}
				while (cursor.moveToNext());
			}
			cursor.close();
			return entries;
		}
		return new TrackList.TrackEntry[0];
	}
	
	public synchronized static int updateTrack(int trackId, ContentValues cv)
	{
		// The result is the number of rows changed, or -1 when the database could not be opened.
		String where = "_id = " + trackId;
		
		SQLiteDatabase db = getDatabase();
		if (db != null)
			return db.update("tracks", cv, where, null);
		else
			return -1;
	}
	
	private static void putBounds(int trackId, ContentValues cv)
	{
		ByteBuffer bb = TrackFileStore.readTrack(trackId);
		if (bb == null)
		{
			// Without track data, the bounds form an inverted box: left is above right and top is
			// below bottom, the reverse of the order the loop produces from real points.
			cv.put("bnd_l", 1E7);
			cv.put("bnd_r", -1E7);
			cv.put("bnd_t", -1E7);
			cv.put("bnd_b", 1E7);
			return;
		}
		
		int cap = bb.capacity();
		// A buffer shorter than one record leaves cv without bounds, so the caller writes only its
		// counts for such a track.
		if (cap < 32)
			return;
		
		// Records are 32 bytes each: longitude at offset 4, latitude at offset 8
		double lat = bb.getInt(8);
		double lon = bb.getInt(4);
		
		double minLat = lat;
		double maxLat = lat;
		double minLon = lon;
		double maxLon = lon;
		// Example: a capacity of 96 reads records at offsets 0, 32 and 64. The first record seeds
		// the minima and maxima, and the loop compares the other two.
		for (int i = 32; i < cap; i += 32)
		{
			lat = bb.getInt(i + 8);
			lon = bb.getInt(i + 4);
			if (lat < minLat)
				minLat = lat;
			if (lat > maxLat)
				maxLat = lat;
			if (lon < minLon)
				minLon = lon;
			if (lon > maxLon)
				maxLon = lon;
		}
		
		// The stored bounds are the raw integers read from the file, cast back after the
		// comparisons done in double.
		cv.put("bnd_l", (int) minLon);
		cv.put("bnd_r", (int) maxLon);
		cv.put("bnd_t", (int) maxLat);
		cv.put("bnd_b", (int) minLat);
	}
	
	public synchronized static void refreshTrack(int trackId)
	{
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return;
		try
		{
			refreshTracks(db, "_id=" + trackId);
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	
	public synchronized static void refreshAll()
	{
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return;
		try
		{
			// Covers every real track; marker rows are skipped.
			refreshTracks(db, "flags!=" + TrackDatabase.TRACK_GROUP);
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	
	private static void refreshTracks(SQLiteDatabase db, String selection)
	{
		Cursor cursor = db.query("tracks", new String[] {
				"_id", "tp_num", "wp_num", "bnd_l"
		}, selection, null, null, null, null);
		
		int trackId;
		int tpNum, wpNum;
		int tpNumDB, wpNumDB;
		int bndLDB;
		ContentValues cv = new ContentValues();
		
		db.beginTransaction();
		try
		{
			// The cursor starts before the first row, so moveToNext alone visits every row. cv is
			// cleared on each pass so values from one track never reach the next.
			while (cursor.moveToNext())
			{
				cv.clear();
				
				trackId = cursor.getInt(0);
				tpNumDB = cursor.getInt(1);
				wpNumDB = cursor.getInt(2);
				bndLDB = cursor.getInt(3);
				
				tpNum = TrackFileStore.trackPointCount(trackId);
				wpNum = MemoDb.countWaypoints(trackId);
				
				// && binds tighter than ||, so bounds are recomputed when the point count changed,
				// or when there are points but bnd_l reads 0. Example: stored 120, current 120 and
				// bnd_l 0 recomputes; stored 0 and current 0 skips.
				if (tpNum != tpNumDB || (tpNum > 0) && (bndLDB == 0))
				{
					putBounds(trackId, cv);
					cv.put("tp_num", tpNum);
				}
				
				if (wpNum != wpNumDB)
					cv.put("wp_num", wpNum);
				// Only rows with a changed value are written, and only those trigger
				// TrackBackup.deleteTrackFiles.
				if (cv.size() > 0)
				{
					db.update("tracks", cv, "_id=" + trackId, null);
					TrackBackup.deleteTrackFiles(trackId);
				}
			}
			
			// All updates commit together, so an exception on any row rolls back every one of
			// them.
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		cursor.close();
	}
	
	public synchronized static void refreshWaypointCounts()
	{
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return;
		try
		{
			// Only rows whose stored waypoint count is above 0 are rechecked here; stored zeros
			// are left to refreshTrack and refreshAll.
			refreshWaypointCountsWhere(db, "wp_num>0");
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	
	private static void refreshWaypointCountsWhere(SQLiteDatabase db, String selection)
	{
		Cursor cursor = db.query("tracks", new String[] {
				"_id", "wp_num"
		}, selection, null, null, null, null);
		
		int trackId;
		int wpNum;
		int wpNumDB;
		ContentValues cv = new ContentValues();
		
		db.beginTransaction();
		try
		{
			while (cursor.moveToNext())
			{
				trackId = cursor.getInt(0);
				wpNumDB = cursor.getInt(1);
				
				wpNum = MemoDb.countWaypoints(trackId);
				
				// Unlike refreshTracks, this leaves bounds and point counts alone and writes a row
				// only when the count from MemoDb differs.
				if (wpNum != wpNumDB)
				{
					cv.clear();
					cv.put("wp_num", wpNum);
					db.update("tracks", cv, "_id=" + trackId, null);
					TrackBackup.deleteTrackFiles(trackId);
				}
			}
			
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		cursor.close();
	}
	
	private static void upgradeSchema(SQLiteDatabase db, int oldVersion)
	{
		db.beginTransaction();
		try
		{
			// The version change and the column changes commit together. Version 1 files first get
			// flags and grp, with existing rows taking DEFAULT_GROUP; version 2 files skip that
			// step.
			db.setVersion(3);
			if (oldVersion < 2)
			{
				db.execSQL("ALTER TABLE tracks ADD COLUMN flags INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE tracks ADD COLUMN grp TEXT DEFAULT '"
						+ DEFAULT_GROUP + "'");
			}
			db.execSQL("ALTER TABLE tracks ADD COLUMN tp_num INTEGER");
			db.execSQL("ALTER TABLE tracks ADD COLUMN wp_num INTEGER");
			db.execSQL("ALTER TABLE tracks ADD COLUMN bnd_l INTEGER");
			db.execSQL("ALTER TABLE tracks ADD COLUMN bnd_r INTEGER");
			db.execSQL("ALTER TABLE tracks ADD COLUMN bnd_t INTEGER");
			db.execSQL("ALTER TABLE tracks ADD COLUMN bnd_b INTEGER");
			db.execSQL("CREATE INDEX group_index on tracks(grp);");
			
			// Fills the new count and bound columns for existing tracks. refreshTracks opens its
			// own transaction, which nests inside this one.
			refreshTracks(db, "flags!=" + TrackDatabase.TRACK_GROUP);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	public static synchronized int insertTrack(ContentValues values)
	{
		// Any creationtime the caller supplied is replaced with the current time in milliseconds.
		// The caller's values are changed even when the database cannot be opened.
		values.put("creationtime", new Date().getTime());
		if (values.getAsString("grp") == null)
			values.put("grp", DEFAULT_GROUP);
		
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return -1;
		// Returns the new row id cast to int, or -1 when either the database or the insert fails.
		return (int) db.insert("tracks", null, values);
	}
	
	/**
	 * Flags value that marks group placeholder rows; queryTracks, refreshAll and countGroupTracks
	 * exclude rows carrying it.
	 */
	public static final int TRACK_GROUP = -1;
	
	/**
	 * Group assigned when none is given. getGroupNames lists it ahead of the stored names, and it
	 * is the grp default for rows upgraded from version 1.
	 */
	public static final String DEFAULT_GROUP = "기본 트랙";
}
