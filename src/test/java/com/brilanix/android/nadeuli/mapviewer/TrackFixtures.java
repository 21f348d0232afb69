package com.brilanix.android.nadeuli.mapviewer;

import android.content.ContentValues;
import android.location.Location;

import com.brilanix.android.nadeuli.util.StoragePaths;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;

import app.storage.MemoDb;
import app.storage.PhotoDatabase;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;

/** Tracks stored as the GPS logger stores them (tracks row, Track<id>.data, memos), for the track tests. */
public class TrackFixtures {

    /** Empty stores: the static database handles of an earlier test are closed and the files removed. */
    public static void reset() {
        // The static handles are closed first, so the next open creates fresh databases instead of
        // using deleted files.
        TrackDatabase.closeDatabase();
        MemoDb.closeDatabase();
        PhotoDatabase.closeDatabase();
        File[] files = new File(StoragePaths.getDatabasesDir()).listFiles();
        // listFiles gives null when the directory is missing, and then there is nothing to delete.
        if (files != null) for (File f : files) f.delete();
    }

    /** points: {lon, lat, altitude m, epoch seconds}; the cumulative distance and flags as GPSLoggerService writes them. */
    public static int addTrack(String name, String group, double[][] points) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        // A null group leaves grp unset, and the track lands in TrackDatabase.DEFAULT_GROUP.
        if (group != null) v.put("grp", group);
        int id = TrackDatabase.insertTrack(v);
        ByteBuffer bb = ByteBuffer.allocate(points.length * 32);
        float dist = 0;
        float[] step = new float[1];
        for (int i = 0; i < points.length; i++) {
            double[] p = points[i];
            if (i > 0) {
                // distanceBetween takes latitude before longitude, while points hold longitude
                // first.
                Location.distanceBetween(points[i - 1][1], points[i - 1][0], p[1], p[0], step);
                dist += step[0];
            }
            // Each 32-byte record holds the int seconds, lon and lat × 1e7 (37.5004 → 375004000),
            // two floats, the altitude, the cumulative distance in metres, and the flags, 3 on the
            // first point only.
            bb.putInt((int) p[3]).putInt((int) Math.round(p[0] * 1e7)).putInt((int) Math.round(p[1] * 1e7))
                    .putFloat(1.5f).putFloat(5f).putFloat((float) p[2]).putFloat(dist).putInt(i == 0 ? 3 : 0);
        }
        TrackFileStore.writeTrack(id, bb, false);
        TrackDatabase.refreshTrack(id);
        return id;
    }

    public static void addWaypoint(int trackId, String name, double lon, double lat, long timeMs) {
        ContentValues v = new ContentValues();
        v.put("track", trackId);
        v.put("name", name);
        v.put("desc", "");
        v.put("lat", lat);
        v.put("lon", lon);
        v.put("alt", 0f);
        // The time is in milliseconds, unlike the track's seconds.
        v.put("ctime", timeMs);
        MemoDb.insertMemos(Collections.singletonList(v));
        TrackDatabase.refreshTrack(trackId);
    }

    /**
     * Nine points north from (127.0, 37.5), 10 s apart except a 400 s stop at the third point;
     * altitudes 100,105,103,103,108,108,106,110,111 (ascent 15 m, descent 4 m).
     */
    public static double[][] restWalk(long startSec) {
        double[] lat = {37.5, 37.5001, 37.5002, 37.5002, 37.5003, 37.5004, 37.5005, 37.5006, 37.5007};
        double[] alt = {100, 105, 103, 103, 108, 108, 106, 110, 111};
        long[] sec = {0, 10, 20, 420, 430, 440, 450, 460, 470};
        double[][] pts = new double[lat.length][];
        for (int i = 0; i < lat.length; i++) pts[i] = new double[]{127.0, lat[i], alt[i], startSec + sec[i]};
        return pts;
    }

    /** A straight walk north from (127.0, 37.5): n points 10 s and about 11 m apart, climbing 1 m each. */
    public static double[][] walk(int n, long startSec) {
        double[][] pts = new double[n][];
        // For example, point 3 is at 37.5003, 103 m, startSec + 30.
        for (int i = 0; i < n; i++) pts[i] = new double[]{127.0, 37.5 + i * 0.0001, 100 + i, startSec + i * 10};
        return pts;
    }
}
