/*
 * Stores each track as a file named Track<id>.data in the databases directory, laid out as a flat
 * run of 32-byte records. writeTrack writes the bytes a buffer holds before its position, either
 * appending them or replacing the file. readTrack loads the whole file, and readTrackTail loads
 * only the last record. deleteTrack refuses to delete the track whose id equals
 * NMapViewer.currentTrackId.
 */
package app.storage;

import android.util.Log;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class TrackFileStore {

    // file name of the track
    public static String trackFilePath(int id) {
        return StoragePaths.getDatabasesDir() + "Track" + id + ".data";
    }

    // return count of points in track file
    static int trackPointCount(int id) {
        String fullname = trackFilePath(id);
        int count = 0;
        File f = new File(fullname);
        // Integer division drops a trailing partial record, so a 100-byte file counts as 3 points.
        if (f.exists())
            count = (int)f.length() / 32;
        return count;
    }

    public static ByteBuffer readTrack(int id) {
        String fullname = trackFilePath(id);

        ByteBuffer bb = null;
        File f;

        f = new File(fullname);
        if (!f.canRead())
            return null;

        try {
            int size = (int) f.length();
            // A file shorter than one record is treated as unreadable.
            if (size < 32)
                return null;

            FileInputStream fin = new FileInputStream(f);
            // The buffer is sized to the whole file; OutOfMemoryError is an Error rather than an
            // Exception, so it needs its own catch.
            bb = ByteBuffer.allocate(size);
            fin.read(bb.array());
            fin.close();
            ((Buffer) bb).position(0);
        }
        catch (Exception ex) {
            Log.e("Nadeuli.GPSLoggerSave", "Could not read file " + ex.getMessage());
            return null;
        }
        catch (OutOfMemoryError ex) {
            Log.e("Nadeuli.GPSLoggerSave", "Out of Memory " + ex.getMessage());
            return null;
        }
        return bb;
    }

    public static ByteBuffer readTrackTail(int id) {
        String fullname = trackFilePath(id);

        ByteBuffer bb = null;
        File f;

        f = new File(fullname);
        if (!f.canRead())
            return null;

        try {
            int size = (int) f.length();
            if (size < 32)
                return null;

            FileInputStream fin = new FileInputStream(f);
            bb = ByteBuffer.allocate(32);
            // Skipping size minus 32 bytes positions the stream at the last record; for a 100-byte
            // file, bytes 68 to 99 are read.
            fin.skip(size - 32);
            fin.read(bb.array());
            fin.close();
            ((Buffer) bb).position(0);
        }
        catch (Exception ex) {
            Log.e("Nadeuli.GPSLoggerSave", "Could not read file " + ex.getMessage());
            return null;
        }
        return bb;
    }

    public static void deleteTrack(int id) {
        if (id == NMapViewer.currentTrackId)    // do not delete current track
            return;

        String fullname = trackFilePath(id);
        File f = new File(fullname);
        if (f.exists())
            f.delete();
    }

    public static void writeTrack(int id, ByteBuffer points, boolean append) {
        String fullname = trackFilePath(id);
        FileOutputStream fout;
        File f;
        try {
            f = new File(fullname);
            // With append false, an existing file is truncated and replaced.
            fout = new FileOutputStream(f, append);
            // Only bytes from 0 up to position are written, and the buffer's position is not
            // moved. This needs a buffer backed by an array.
            fout.write(points.array(), 0, points.position());
            fout.close();
        }
        catch (Exception ex) {
            Log.e("Nadeuli.GPSLoggerSave", "Could not write file " + ex.getMessage());
        }
    }

}
