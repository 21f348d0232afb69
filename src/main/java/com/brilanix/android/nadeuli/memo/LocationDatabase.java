/*
 * Keeps location memos (longitude, latitude, creation time, description) in a private SQLite
 * database file under the app's databases directory. Each operation opens the database, does its
 * work and closes it in a finally block, so the shared db field holds an open handle only during
 * one call. The constructor builds the schema when the dbversion table is missing, and batch
 * inserts and deletes run inside a single transaction. Exceptions are caught inside each method,
 * so on failure insertLocation returns -1, searchLocations returns whatever rows were read
 * (possibly none), and the void methods simply return.
 */
package com.brilanix.android.nadeuli.memo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilanix.android.nadeuli.util.StoragePaths;

import model.LocationRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationDatabase {
	/**
	 * Reassigned by every method and set to null by closeDatabase, so it is not meant to stay open
	 * between calls.
	 */
	private SQLiteDatabase db;
	private final Context context;
	private final String dbName;

	public LocationDatabase(Context ctx) {
		context = ctx;
		// The directory string is used as a plain prefix, so it needs a trailing separator for the
		// file to land inside that directory.
		dbName = StoragePaths.getDatabasesDir() + "locs.db";
		try {
			db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			Cursor cur = db.query("sqlite_master", new String[] { "name" }, "type='table' and name='dbversion'", null,
					null, null, null);
			// The dbversion table marks an initialized schema; when it is absent, every table is
			// created before first use.
			if (cur.getCount() < 1)
				createTables(db);
			cur.close();
		} catch (Exception e) {
		} finally {
			closeDatabase();
		}
	}

	private void createTables(SQLiteDatabase db) {
		try {
			db.execSQL("create table dbversion (version integer not null);");
			ContentValues initialValues = new ContentValues();
			initialValues.put("version", 1);
			db.insert("dbversion", null, initialValues);
			// ctime holds milliseconds from System.currentTimeMillis and is required, so every
			// inserted row must supply it.
			db.execSQL("create table locs (id integer primary key autoincrement, lon double, lat double, ctime long not null, desc text);");
			db.execSQL("create index if not exists idxdesc on locs ( desc );");
		} catch (Exception e) {
		}
	}

	public int insertLocation(double lon, double lat, String desc) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("desc", desc);
		initialValues.put("lon", lon);
		initialValues.put("lat", lat);
		initialValues.put("ctime", System.currentTimeMillis());
		int id = -1;
		try {
			db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			// SQLiteDatabase.insert returns the new row id as a long, or -1 on failure; the value
			// is narrowed to int here.
			id = (int) db.insert("locs", null, initialValues);
		} catch (Exception e) {
		} finally {
			closeDatabase();
		}
		return id;
	}

	public void closeDatabase() {
		try {
			if (db != null)
				db.close();
			// Clearing the field makes a second call a no-op.
			db = null;
		} catch (Exception e) {
		}
	}

	void deleteLocation(long lid) {
		try {
			db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			db.delete("locs", "id=" + lid, null);
		} catch (Exception e) {
		} finally {
			if (db != null)
				db.close();
			db = null;
		}
	}

	void deleteMarkedLocations(List<LocationRecord> rec) {
		try {
			db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			db.beginTransaction();
			Iterator<LocationRecord> iter = rec.iterator();
			while (iter.hasNext()) {
				LocationRecord loc = iter.next();
				// Only records whose checked flag is set are removed; if any delete throws,
				// setTransactionSuccessful is skipped and endTransaction rolls back every delete
				// in the batch.
				if (loc.checked)
					db.delete("locs", "id=" + loc.id, null);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null)
				db.endTransaction();
			closeDatabase();
		}
	}

	List<LocationRecord> searchLocations(String keyword, String order) {
		String whereClause = null;
		String[] whereArgs = null;
		List<LocationRecord> locs = new ArrayList<LocationRecord>();
		try {
			db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			// A null keyword leaves the query unfiltered, so every row is returned.
			if (keyword != null) {
				whereClause = "desc" + " LIKE ?";
				// The keyword is wrapped for a substring match: "park" becomes "%park%" and
				// matches "Central park gate"; any % or _ inside the keyword also acts as a
				// wildcard.
				whereArgs = new String[] { '%' + keyword + '%' };
			}
			// order becomes the ORDER BY text, such as "ctime desc"; the column list fixes the
			// indices 0 to 4 read below.
			Cursor cur = db.query("locs", new String[] { "id", "lon", "lat", "ctime", "desc" }, whereClause, whereArgs,
					null, null, order, null);
			if (cur.moveToFirst()) {
				do {
					LocationRecord loc = new LocationRecord();
					loc.id = cur.getInt(0);
					loc.longitude = cur.getDouble(1);
					loc.latitude = cur.getDouble(2);
					loc.time = cur.getLong(3);
					loc.name = cur.getString(4);
					locs.add(loc);
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (Exception e) {
		} finally {
			closeDatabase();
		}
		return locs;
	}

	void insertLocations(ArrayList<ContentValues> values) {
		try {
			db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			db.beginTransaction();
			Iterator<ContentValues> iter = values.iterator();
			while (iter.hasNext()) {
				ContentValues val = iter.next();
				// insert returns -1 instead of throwing on a constraint error, so a value set
				// without ctime is skipped while the other rows are still committed.
				db.insert("locs", null, val);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null)
				db.endTransaction();
			closeDatabase();
		}
	}

	/**
	 * ctime is left out of the update, so a row keeps its original creation time.
	 */
	void updateLocation(int id, double lon, double lat, String desc) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("desc", desc);
		initialValues.put("lon", lon);
		initialValues.put("lat", lat);
		try {
			db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			db.update("locs", initialValues, "id=" + id, null);
		} catch (Exception e) {
		} finally {
			closeDatabase();
		}
	}
}
