/*
 * Serializes a track, with its memos and photo records, into a compact binary BGPX file and parses
 * such files back into the track, memo and photo stores. Integers are written as base-128 varints,
 * most significant group first; signed ones carry a sign bit in the first byte. Coordinates,
 * times, altitudes and speeds are stored as deltas from the previous item, so most fit in one or
 * two bytes. writeTrackFile builds a header that encodePois, encodeTrackPoints and encodeWaypoints
 * each append counts to, in that order, then patches the total length at offset 4; parseTrack
 * reads the fields back in the same order. Per-track file helpers work in backupDir, which stays
 * null, and leaves them as no-ops, until initBackupDir succeeds.
 */
package com.brilanix.android.nadeuli.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.mapviewer.TrackList;

import app.storage.MemoDb;
import app.storage.PhotoDatabase;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** 
* @brief track을 GoogleDrive에 backup/restore 한다.
*/
public abstract class TrackBackup {

    /**
     * Directory holding one .bgpx file per track; null until initBackupDir finds or creates it.
     */
    public static File backupDir;

    /**
     * Returns how many bytes writeVarint emits for value: 7 payload bits per byte, so 127 takes 1
     * byte and 128 takes 2.
     */
    static int varintSize(int value) {
        if (value < 0) {
            throw new InvalidParameterException("negative value not allowed: " + value);
        } else if (value < 0x80) {
            return 1;
        } else if (value < 0x4000) {
            return 2;
        } else if (value < 0x200000) {
            return 3;
        } else if (value < 0x10000000) {
            return 4;
        } else {
            return 5;
        }
    }

    /**
     * Each byte carries 7 bits, highest group first, with 0x80 set on every byte except the last.
     * For example 300 becomes 0x82, 0x2C: 300>>>7 = 2, ORed with 0x80, then 300 & 0x7f = 44.
     */
    static void writeVarint(ByteBuffer buf, int value) {
        if (value < 0) {
        throw new InvalidParameterException("negative value not allowed: " + value);
        } else if (value < 0x80) {
            buf.put((byte)value);
        } else if (value < 0x4000) {
            buf.put((byte)(value >>> 7 | 0x80));
            buf.put((byte)(value & 0x7f));
        } else if (value < 0x200000) {
            buf.put((byte)(value >>> 14 | 0x80));
            buf.put((byte)(value >>> 7 | 0x80));
            buf.put((byte)(value & 0x7f));
        } else if (value < 0x10000000) {
            buf.put((byte)(value >>> 21 | 0x80));
            buf.put((byte)(value >>> 14 | 0x80));
            buf.put((byte)(value >>> 7 | 0x80));
            buf.put((byte)(value & 0x7f));
        } else {
            buf.put((byte)(value >>> 28 | 0x80));
            buf.put((byte)(value >>> 21 | 0x80));
            buf.put((byte)(value >>> 14 | 0x80));
            buf.put((byte)(value >>> 7 | 0x80));
            buf.put((byte)(value & 0x7f));
        }
    }

    /**
     * Reverses writeVarint by shifting in 7 bits per byte until a byte without 0x80 is seen. Bytes
     * are sign-extended when promoted to int, but the masks discard the extra bits. Reading 0x82,
     * 0x2C gives (2<<7)|44 = 300.
     */
    public static int readVarint(ByteBuffer buf) {
        int value, b;
        b = buf.get();
        value = (b & 0x7f);
        while ((b&0x80) != 0) {
            b = buf.get();
            value = (value << 7) | (b & 0x7f);
        }
        return value;
    }

    /**
     * Stores the magnitude with the sign in bit 0x40 of the first byte, so the first byte holds
     * only 6 payload bits and every size threshold is half that of writeVarint. For -100: the
     * first byte is 0x80|0x40|(100>>>7) = 0xC0 and the second is 100 & 0x7f = 0x64.
     */
    static void writeSignedVarint(ByteBuffer buf, int value) {
        int sign;
        if (value < 0) {
            sign = 0x40;
            value = -value;
        } else {
            sign = 0x00;
        }

        if (value < 0x40) {
            buf.put((byte)(value | sign));
        } else if (value < 0x2000) {
            buf.put((byte)(value >>> 7 | sign | 0x80));
            buf.put((byte)(value & 0x7f));
        } else if (value < 0x100000) {
            buf.put((byte)(value >>> 14 | sign | 0x80));
            buf.put((byte)(value >>> 7 | 0x80));
            buf.put((byte)(value & 0x7f));
        } else if (value < 0x8000000) {
            buf.put((byte)(value >>> 21 | sign | 0x80));
            buf.put((byte)(value >>> 14 | 0x80));
            buf.put((byte)(value >>> 7 | 0x80));
            buf.put((byte)(value & 0x7f));
        } else {
            buf.put((byte)(value >>> 28 | sign | 0x80));
            buf.put((byte)(value >>> 21 | 0x80));
            buf.put((byte)(value >>> 14 | 0x80));
            buf.put((byte)(value >>> 7 | 0x80));
            buf.put((byte)(value & 0x7f));
        }
    }

    /**
     * The first byte contributes only its low 6 bits, because 0x40 is the sign. Reading 0xC0, 0x64
     * gives magnitude 100 and, since the first byte has 0x40 set, -100.
     */
    public static int readSignedVarint(ByteBuffer buf) {
        int value, b, first;
        first = b = buf.get();
        value = (b & 0x3f);
        while ((b&0x80) != 0) {
            b = buf.get();
            value = (value << 7) | (b & 0x7f);
        }
        // sign bit is in the first byte
        value = ((first & 0x40) != 0)? -value : value;
        return value;
    }

    /**
     * Writes a varint byte length followed by the bytes. A null string is written as length 0, the
     * same as an empty string.
     */
    public static void writeString(ByteBuffer buf, String s1) {
        if (s1 == null) {
            writeVarint(buf, 0);
        } else {
            byte[] buff = s1.getBytes();
            writeVarint(buf,  buff.length);
            buf.put(buff);
        }
    }

    /**
     * A length of 0 reads back as null, so both null and empty strings round-trip to null.
     */
    public static String readString(ByteBuffer buf) {
        int n;

        n = readVarint(buf);
        // When the declared length would run past the buffer's capacity, null is returned and the
        // position stays just after the length varint. The decode indexes buf.array() from
        // position, which matches only heap buffers with a zero array offset, such as those from
        // ByteBuffer.allocate.
        if (n <= 0 || buf.position() + n > buf.capacity())
            return null;

        String s = new String(buf.array(), buf.position(), n, StandardCharsets.UTF_8);

        // advance position
        buf.position(buf.position()+n);
        return s;
    }

    /**
     * Encodes the track's memos into a new buffer and writes the memo count into header. Each memo
     * stores lat and lon deltas, title, content, a time delta in seconds and an altitude delta.
     */
    private static ByteBuffer encodePois(int trackId, ByteBuffer header) {
        MemoDb.MemoItem[] memos = MemoDb.getMemos(trackId);
        ByteBuffer buf;

        if (memos != null) {
            int sum = 0;
            for (MemoDb.MemoItem m : memos) {
                sum += 5*6; // 4 varints + 2 string lengths
                if (m.title != null)
                    sum += m.title.getBytes().length;
                if (m.content != null)
                    sum += m.content.getBytes().length;
            }
            // Capacity is 30 bytes per memo, for six varints of up to 5 bytes each, plus the raw
            // title and content bytes.
            buf = ByteBuffer.allocate(sum);
        } else {
            // No memos: the count 0 still goes into the header so the reader stays aligned, and no
            // data block follows.
            writeVarint(header, 0);
            return null;
        }

        writeVarint(header, memos.length);

        // Fixed epoch-seconds base for the first time delta; parseTrack starts its running sum
        // from the same value.
        long last_time = 1577836800;
        int last_lat = 0;
        int last_lon = 0;
        int i_alt = 0;
        for (MemoDb.MemoItem m : memos) {
            // Degrees are scaled to 1e-7 units and truncated, so 37.5 becomes 375000000.
            int i_lat = (int)(m.lat*1e7);
            int i_lon = (int)(m.lon*1e7);
            writeSignedVarint(buf, i_lat - last_lat);
            writeSignedVarint(buf, i_lon - last_lon);
            last_lat = i_lat;
            last_lon = i_lon;

            writeString(buf, m.title);
            writeString(buf, m.content);

            long i_time = m.time/1000L;
            writeSignedVarint(buf, (int)(i_time - last_time));
            last_time = i_time;

            // Altitude is kept in tenths, rounded by adding 0.5 before truncation: 12.34 becomes
            // 123.
            int i_new_alt = (int)(10*m.alt + 0.5);
            writeSignedVarint(buf, i_new_alt - i_alt);
            i_alt = i_new_alt;
        }

        return buf;
    }

    /**
     * @brief BGPX magic을 확인하고 header 뒤의 block 크기를 반환한다
     */
    public static int readBlockSize(ByteBuffer buf) {
        // Returns -9 when the first int is not the BGPX magic; the buffer has then advanced 4
        // bytes.
        if (buf.getInt() != 0x42677078)
            return -9;  // not BGPX format

        // The stored length counts the whole file, including these two 8 header bytes, so
        // subtracting 8 leaves the bytes that follow them.
        return buf.getInt() - 8;
    }

    /** @brief receiver에 segment 수와 point 수를 쓰고
     * encoding된 ByteBuffer를 반환한다
     */
    private static ByteBuffer encodeTrackPoints(int trackId, ByteBuffer receiver) {
        int i, n;

        // The raw track is a sequence of 32-byte points: unsigned time in seconds at 0, lon at 4,
        // lat at 8 (both 1e-7 degrees), speed float at 12, altitude float at 20 and flags at 28.
        ByteBuffer map = TrackFileStore.readTrack(trackId);
        if (map == null) {
            writeVarint(receiver, 0); // do not follows number of segments
            writeVarint(receiver, 0); // do not follows number of sement points
            return null;
        }

        // Under 32 bytes means not even one point, so it is treated like a missing track: two zero
        // counts and no block.
        if ((n = map.capacity()) < 32) {
            writeVarint(receiver, 0); // do not follows number of segments
            writeVarint(receiver, 0); // do not follows number of sement points
            return null;
        }

        // segment_list holds the path count of each segment, and segment_pts_list holds the point
        // count of each path across all segments, in order.
        List<Integer> segment_list = new ArrayList<>();
        List<Integer> segment_pts_list = new ArrayList<>();

        int num_pts = 0;
        int num_segs = 1;

        // each track point is a 32-byte block; flags at offset 28
        for (i=0; i<n; i+= 32) {
            int flags = map.getInt(i + 28);
            // The first point's flags are skipped because it always opens the first segment and
            // path. Bit 1 is checked before bit 2, so a point with both bits set counts as a new
            // segment. For flags 3,0,0,2,0,1,0 the lists end as paths [2,1] and points [3,2,2].
            if (i != 0 && flags != 0) {
                if ((flags & 1) != 0) {
                    segment_list.add(num_segs);
                    segment_pts_list.add(num_pts);
                    num_segs = 1;
                    num_pts = 0;
                } else if ((flags & 2) != 0) {
                    segment_pts_list.add(num_pts);
                    num_segs++;
                    num_pts = 0;
                }
            }

            num_pts++;
        }

        // Flushes the counts for the last open segment and path, which no later flag closes.
        segment_list.add(num_segs);
        segment_pts_list.add(num_pts);

        // The output is sized to the raw track's byte count.
        ByteBuffer trk = ByteBuffer.allocate(n);

        // The segment count and the total point count go into the header, while per-segment and
        // per-path counts are interleaved in trk.
        writeVarint(receiver, segment_list.size()); // number of segments
        writeVarint(receiver, n/32);
        // The first segment's path count and first path's point count are written up front because
        // the second pass never acts on the flags of point 0.
        writeVarint(trk, segment_list.get(0)); // number of paths in first segment
        writeVarint(trk, segment_pts_list.get(0));

        int i_new_lat, i_lat = 0;
        int i_new_lon, i_lon = 0;
        int i_new_alt, i_alt = 0;
        int i_new_spd, i_spd = 0;
        long i_last_time = 1577836800;
        // Both indices start at 1 because list entry 0 was consumed just above.
        num_segs = 1;
        num_pts = 1;

        for (i=0; i<n; i+=32) {
            int flags = map.getInt(i + 28);
            if (i != 0 && flags != 0) {
                if ((flags & 1) != 0) {
                    writeVarint(trk, segment_list.get(num_segs));
                    writeVarint(trk, segment_pts_list.get(num_pts));
                    num_segs++;
                    num_pts++;
                } else if ((flags & 2) != 0) {
                    writeVarint(trk, segment_pts_list.get(num_pts));
                    num_pts++;
                }
            }

            // Each point is written as five signed deltas in the order lat, lon, altitude, time,
            // speed, which is the order parseTrack reads them.
            i_new_lat = map.getInt(i+8);
            i_new_lon = map.getInt(i+4);
            writeSignedVarint(trk, i_new_lat - i_lat);
            writeSignedVarint(trk, i_new_lon - i_lon);
            i_lat = i_new_lat;
            i_lon = i_new_lon;

            // The altitude float becomes tenths with rounding, matching the memo encoding.
            i_new_alt = (int)(10*map.getFloat(i+20) + 0.5F);
            writeSignedVarint(trk, i_new_alt - i_alt);
            i_alt = i_new_alt;

            // The time is masked to an unsigned 32-bit value before the delta, so it is not read
            // as negative.
            long i_new_time = 0xFFFFFFFFL & map.getInt(i);
            int i_time = (int)(i_new_time - i_last_time);
            writeSignedVarint(trk, i_time);
            i_last_time = i_new_time;

            // Speed is kept in thousandths, with rounding.
            i_new_spd = (int)(1000*map.getFloat(i + 12) + 0.5F);
            writeSignedVarint(trk, i_new_spd - i_spd);
            i_spd = i_new_spd;
        }

        return trk;
    }

    /**
     * Encodes the track's photo records as lat and lon deltas, name and time delta in seconds, and
     * writes the photo count into receiver. Returns null and writes count 0 when there are none.
     */
    private static ByteBuffer encodeWaypoints(int trackId, ByteBuffer receiver) {
        int n = 0;
        long i_time;
        int i_delta_time;
        int i_new_lat, i_lat = 0;
        int i_new_lon, i_lon = 0;

        PhotoDatabase.PhotoRecord[] photos = PhotoDatabase.getPhotosByTrack(trackId);

        if (photos == null) {
            writeVarint(receiver, 0);
            return null;
        }

        // Allows 4 bytes for each of the four varints, plus the name bytes. p.name must be
        // non-null here, since getBytes is called on it.
        for (PhotoDatabase.PhotoRecord p: photos)
            n += 4 * 4 + p.name.getBytes().length;

        ByteBuffer buf = ByteBuffer.allocate(n);

        long last_time = 1577836800;

        for (PhotoDatabase.PhotoRecord p: photos) {
            i_new_lat = (int)(p.lat * 1e7);
            i_new_lon = (int)(p.lon * 1e7);
            writeSignedVarint(buf, i_new_lat - i_lat);
            writeSignedVarint(buf, i_new_lon - i_lon);
            i_lat = i_new_lat;
            i_lon = i_new_lon;

            writeString(buf, p.name);

            i_time = p.time/1000L;
            i_delta_time = (int)(i_time - last_time);
            last_time = i_time;
            writeSignedVarint(buf, i_delta_time);

        }
        // The count is written after encoding, but the header still receives it in the right place
        // because writeTrackFile calls this encoder last.
        writeVarint(receiver, photos.length);
        return buf;
    }

    /**
     * Builds path/trackYYYYMMDD_<id>.bgpx from the calendar's date, using English-locale
     * formatting.
     */
    private static String buildTrackFileName(File path, int trackId, Calendar cal) {
        return path + String.format(Locale.ENGLISH,
                "/track%1$tY%2$tm%3$td" +
                        "_%4$d" +
                        ".bgpx",
                cal, cal, cal, trackId);
    }

    /**
     * Removes only the file whose name matches this creation time (in milliseconds); files for the
     * same id under other dates remain.
     */
    public static void deleteTrackFile(int trackId, long ctime) {
        if (backupDir == null)
            return;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ctime);
        String filename = buildTrackFileName(backupDir, trackId, cal);
        File f = new File(filename);
        if (f.exists())
            f.delete();
    }

    /**
     * Removes every file for the id whatever its date part. The leading underscore keeps id 2
     * ("_2.bgpx") from matching "…_12.bgpx".
     */
    public static void deleteTrackFiles(int trackId) {
        if (backupDir == null)
            return;

        File[] childArray = backupDir.listFiles();

        if (childArray != null) {
            String tid_str = String.format(Locale.ENGLISH, "_%1$d.bgpx", trackId);

            for (File child : childArray) {
                if (child.getName().endsWith(tid_str)) {
                    if (!child.delete()) {

                        Log.e("Nadeuli.Bgpx", child.getName() + " : delete failed");
                    }
                }
            }
        }
    }

    /**
     * Writes one complete BGPX file for the track to stream. name must be non-null. ctime is in
     * epoch seconds.
     */
    public static void writeTrackFile(OutputStream stream, int trackId,
                        String name, String group, long ctime)
            throws IOException {
        byte[] name_bytes = name.getBytes();
        // writeString stores a null group as an empty one
        byte[] group_bytes = group != null ? group.getBytes() : new byte[0];
        // 15 bytes cover magic, length, extension length, type byte and up to 5 bytes of flags;
        // the remaining 20 bytes cover the four counts.
        int max = 15
                + name_bytes.length + group_bytes.length
                + 5*4;

        ByteBuffer header = ByteBuffer.allocate(max);

        // The length field is written as 0 here and patched once all block sizes are known.
        header.putInt(0x42677078);
        header.putInt(0);

        int flags0 = TrackDatabase.getTrackFlags(trackId);

        // The extension block is its byte length, then a type byte 0, then the flags varint.
        // parseTrack uses the length to jump over the block, so it can hold more fields.
        writeVarint(header, 1+varintSize(flags0));  // 1:following is flags
        header.put((byte)0);
        writeVarint(header, flags0);

        writeString(header, name);
        writeString(header, group);
        // Creation time is stored as signed seconds relative to the same base used for the deltas.
        writeSignedVarint(header, (int)(ctime - 1577836800));

        // Call order matters: each encoder appends its counts to header, giving the memo, segment,
        // point and photo count order that parseTrack expects.
        ByteBuffer poi = encodePois(trackId, header);
        ByteBuffer seg = encodeTrackPoints(trackId, header);
        ByteBuffer way = encodeWaypoints(trackId, header);

        max = header.position();
        if (poi != null)
            max += poi.position();
        if (seg != null)
            max += seg.position();
        if (way != null) {
            max += way.position();
        }

        // The absolute putInt patches the total file size at offset 4 without moving header's
        // position.
        header.putInt(4, max);

        // Blocks are written in the same memo, track point, photo order as their counts.
        stream.write(header.array(), 0, header.position());
        if (poi != null) {
            stream.write(poi.array(), 0, poi.position());
        }

        if (seg != null) {
            stream.write(seg.array(), 0, seg.position());
        }

        if (way != null) {
            stream.write(way.array(), 0, way.position());
        }
    }

    /**
     * Expects buf positioned just past the 8-byte magic and length. Recreates the track row, then
     * replaces its memos, point file, bounds and photos. fileName, when non-null, may override the
     * stored name.
     */
    public static void parseTrack(int trackId, ByteBuffer buf, String fileName) {
        int flags;
        // When an extension block exists, flags are read only if its type byte is 0; otherwise, or
        // with no block, flags default to 2. The position then jumps to the block's end.
        int ext_len = readVarint(buf);
        if (ext_len > 0) {
            int next_pos = buf.position() + ext_len;
            flags = (buf.get() == 0) ? readVarint(buf) : 2;
            buf.position(next_pos);
        } else {
            flags = 2;
        }

        // A missing or empty name stops parsing before anything is inserted.
        String name = readString(buf);
        if (name == null)
            return;

        String group = readString(buf);
        // These fields are read in exactly the order writeTrackFile wrote them.
        long ctime = readSignedVarint(buf);
        int num_pois = readVarint(buf);
        int num_segs = readVarint(buf);
        int num_track_pts = readVarint(buf);
        int num_photos = readVarint(buf);
        long creation_time = ctime + 1577836800L;

        ContentValues values = new ContentValues();
        // The embedded name is kept when fileName equals it with non-word characters stripped.
        // With name "My Trip!" and fileName "MyTrip" the row is named "My Trip!"; with fileName
        // "Other" it is named "Other".
        if (fileName != null && !fileName.equals(name.replaceAll("\\W", "")))
            values.put("name", fileName);
        else
            values.put("name", name);
        values.put("flags", flags);
        values.put("grp", group);
        values.put("tp_num", num_track_pts);
        values.put("wp_num", num_pois);
        // A positive trackId is inserted as the row's _id so the restored track keeps its id;
        // otherwise the database assigns one.
        if (trackId > 0)
            values.put("_id", trackId);

        int tid = TrackDatabase.insertTrack(values);
        if (tid < 0)
            return;

        // The creation time is applied in a separate update, in milliseconds.
        ContentValues time_values = new ContentValues();
        time_values.put("creationtime", creation_time * 1000L);
        TrackDatabase.updateTrack(tid, time_values);
        // Existing memos for the id are removed first, so importing the same file twice does not
        // duplicate them.
        MemoDb.deleteMemosByTrack(tid);

        if (num_pois > 0) {
            ArrayList<ContentValues> memos = new ArrayList<>();
            int i_lat = 0;
            int i_lon = 0;
            long last_time = 1577836800L;
            int i_alt = 0;
            // Deltas are summed in the same field order encodePois wrote them.
            for (int i = 0; i < num_pois; i++) {
                i_lat += readSignedVarint(buf);
                i_lon += readSignedVarint(buf);
                String title = readString(buf);
                String desc = readString(buf);
                last_time += readSignedVarint(buf);
                i_alt += readSignedVarint(buf);

                ContentValues cv = new ContentValues();
                cv.put("lat", i_lat / 1e7);
                cv.put("lon", i_lon / 1e7);
                // Empty titles and descriptions come back from readString as null, so defaults are
                // substituted.
                if (desc == null)
                    desc = "";
                if (title == null)
                    title = "?";
                cv.put("name", title);
                cv.put("desc", desc);
                cv.put("track", tid);
                cv.put("alt", i_alt / 10.0f);
                cv.put("ctime", last_time * 1000L);
                memos.add(cv);
            }
            if (!memos.isEmpty())
                MemoDb.insertMemos(memos);
        }

        if (num_segs > 0) {
            // each encoded track point takes at least 5 bytes (5 varints)
            if (num_track_pts < 0 || num_track_pts > buf.remaining() / 5
                    || num_track_pts > Integer.MAX_VALUE / 32)
                throw new BufferUnderflowException();

            // A failed count check throws BufferUnderflowException, which importTrack catches to
            // drop the half-restored track. The MAX_VALUE/32 bound keeps num_track_pts * 32 from
            // overflowing.
            Location prev_loc = new Location("gpx");
            Location this_loc = new Location("gpx");
            ByteBuffer points = ByteBuffer.allocate(num_track_pts * 32);

            // flag bit 1: new segment, bit 2: new path
            int seg_flags = 3;
            // Bounds start inverted at the ±180 and ±90 degree limits in 1e-7 units, so the first
            // point sets all four.
            int min_lon = 1800000000;
            int max_lon = -1800000000;
            int max_lat = -900000000;
            int min_lat = 900000000;
            int i_lat = 0;
            int i_lon = 0;
            long last_time = 1577836800L;
            int i_alt = 0;
            int i_spd = 0;
            int pos = 0;
            float distance = 0.0f;

            // Layout is per segment a path count, per path a point count, then that many
            // five-delta points.
            for (int s = 0; s < num_segs; s++) {
                int num_paths = readVarint(buf);
                // The first point of every segment gets flags 3, the first point of each later
                // path in that segment gets 2, and all other points get 0. This mirrors the flag
                // bits encodeTrackPoints reads.
                int path_flags = seg_flags | 1;
                for (int p = 0; p < num_paths; p++) {
                    int num_pts = readVarint(buf);
                    int pt_flags = path_flags | 2;
                    for (int k = 0; k < num_pts; k++) {
                        i_lat += readSignedVarint(buf);
                        i_lon += readSignedVarint(buf);
                        i_alt += readSignedVarint(buf);
                        last_time += readSignedVarint(buf);
                        i_spd += readSignedVarint(buf);

                        this_loc.setLatitude(i_lat / 1e7);
                        this_loc.setLongitude(i_lon / 1e7);
                        // Distance is accumulated in metres from Location.distanceTo, except at a
                        // segment start, so no jump is counted between segments while path breaks
                        // inside a segment still add it.
                        if ((pt_flags & 1) == 0)
                            distance += prev_loc.distanceTo(this_loc);
                        prev_loc.setLatitude(this_loc.getLatitude());
                        prev_loc.setLongitude(this_loc.getLongitude());

                        points.putInt(pos + 28, pt_flags);
                        points.putInt(pos + 8, i_lat);
                        points.putInt(pos + 4, i_lon);
                        // Time is stored back as an int of epoch seconds, and offset 24 holds the
                        // running distance.
                        points.putInt(pos, (int) last_time);
                        points.putFloat(pos + 12, i_spd / 1000.0f);
                        // Offset 16 is not carried in the file and is filled with zero.
                        points.putFloat(pos + 16, 0.0f);
                        points.putFloat(pos + 20, i_alt / 10.0f);
                        points.putFloat(pos + 24, distance);
                        pos += 32;

                        if (i_lat < min_lat)
                            min_lat = i_lat;
                        if (i_lat > max_lat)
                            max_lat = i_lat;
                        if (i_lon < min_lon)
                            min_lon = i_lon;
                        if (i_lon > max_lon)
                            max_lon = i_lon;

                        pt_flags = 0;
                    }
                    path_flags = 0;
                }
                seg_flags = 0;
            }

            // The point file and the bounds are written only if at least one point was decoded.
            if (pos > 0) {
                points.position(pos);
                TrackFileStore.writeTrack(tid, points, false);

                ContentValues bounds = new ContentValues();
                bounds.put("bnd_l", min_lon);
                bounds.put("bnd_r", max_lon);
                bounds.put("bnd_t", max_lat);
                bounds.put("bnd_b", min_lat);
                TrackDatabase.updateTrack(tid, bounds);
            }
        }

        // Photos are cleared even when the file has none, so the result mirrors the file.
        PhotoDatabase.deleteByTrack(tid);

        if (num_photos > 0) {
            // The initial capacity is capped by remaining bytes / 4, so a large bogus count cannot
            // force a huge allocation.
            ArrayList<ContentValues> photos = new ArrayList<>(Math.min(num_photos, buf.remaining() / 4));
            int i_lat = 0;
            int i_lon = 0;
            long last_time = 1577836800L;
            for (int i = 0; i < num_photos; i++) {
                i_lat += readSignedVarint(buf);
                i_lon += readSignedVarint(buf);
                String photo_name = readString(buf);
                last_time += readSignedVarint(buf);

                ContentValues cv = new ContentValues();
                cv.put("name", photo_name);
                cv.put("ctime", last_time * 1000L);
                cv.put("lat", i_lat / 1e7);
                cv.put("lon", i_lon / 1e7);
                photos.add(cv);
            }
            PhotoDatabase.insertPhotos(tid, photos);
        }
    }

    /**
     * Makes path match the database: one file per track, rewritten when missing or incomplete. Any
     * other file in the directory is deleted.
     */
    public static void syncTrackFiles(File path) {
        File[] ls = path.listFiles();
        // Starts with every file in the directory; names that belong to a current track are
        // removed, and what is left is deleted at the end.
        HashMap<String, File> remove_files = null;
        Calendar cal = Calendar.getInstance();

        if (ls != null) {
            remove_files = new HashMap<>(ls.length);
            for (File f : ls) {
                remove_files.put(f.getName(), f);
            }
        } else {
            remove_files = new HashMap<>();
        }

        File track_file;
        TrackList.TrackEntry[] tracks = TrackDatabase.queryTracks(null, null, null);
        ByteBuffer tbuf = ByteBuffer.allocate(8);

        for (TrackList.TrackEntry track : tracks) {
            cal.setTimeInMillis(track.creationTime);


            String filename = buildTrackFileName(path, track.trackId, cal);
            track_file = new File(filename);

            // Removed from the deletion set even if it is rewritten below; a track whose creation
            // date changed leaves its old-named file in the set.
            remove_files.remove(track_file.getName());

            // 중간에 백업이 안된 트랙만 추가 백업한다
            if (track_file.exists()) {
                try (FileInputStream r_stream = new FileInputStream(track_file.getPath())) {
                    tbuf.position(0);
                    // A file counts as complete when its first 8 bytes hold the magic and a length
                    // equal to its size on disk. Any read error falls through to a rewrite.
                    if (r_stream.read(tbuf.array()) == 8) {
                        if (tbuf.getInt() == 0x42677078 && tbuf.getInt() == (int)track_file.length()) {
                            continue;
                        }
                    }
                } catch (Exception ignore) { }
            }

            long ctime = track.creationTime / 1000L;

            // 기존 파일과 동일한 이름을 사용한다
            try (FileOutputStream gpxFile = new FileOutputStream(track_file, false)) {
                writeTrackFile(gpxFile, track.trackId, track.name, track.group, ctime);
            } catch (Exception e2) {
                // A failed write removes the partial file so the next sync will rewrite it.
                track_file.delete();
            }
        }

        // Deletes leftovers, including files for tracks no longer in the database and any
        // unrelated file in the directory.
        for (File f : remove_files.values())
            f.delete();
    }

    /**
     * Imports, under their original ids, backup files whose track id is not already in the
     * database.
     */
    public static void restoreTracksFrom(File path) {
        File[] ls = path.listFiles();
        if (ls == null || ls.length == 0)
            return;

        SparseArray<File> files = new SparseArray<>();
        for (File f : ls) {
            if (f.isFile()) {
                String name = f.getName();
                // The id is the text between the underscore and the ".bgpx" suffix, so "…_42.bgpx"
                // gives 42.
                if (Pattern.matches("track[0-9]+_[0-9]+.bgpx", name)) {
                    name = name.substring(name.indexOf('_') + 1, name.length() - 5);
                    int tid = Integer.parseInt(name);

                    // If several files share an id, the last one listed wins.
                    files.put(tid, f);
                }
            }
        }

        // Ids already present locally are dropped, so existing tracks are never overwritten.
        for (TrackList.TrackEntry track: TrackDatabase.queryTracks(null, null, null)) {
            files.delete(track.trackId);
        }

        for (int i=0; i<files.size(); i++) {
            int tid = files.keyAt(i);
            File trackFile = files.valueAt(i);

            // The track currently open in the map viewer is not restored.
            if (tid == NMapViewer.currentTrackId)
                continue;

            importTrack(tid, trackFile);
        }
    }

    /**
     * Loads a whole BGPX file into memory and parses it as track trackId. Read errors and
     * OutOfMemoryError are logged, and nothing is imported.
     */
    public static void importTrack(int trackId, File bgpxFile) {
        ByteBuffer bufBlock = null;

        if (bgpxFile.canRead()) {
            try {
                // Files shorter than the 8-byte magic and length header are ignored.
                int capacity = (int)bgpxFile.length();
                if (capacity < 8)
                    return;

                FileInputStream reader = new FileInputStream(bgpxFile);

                bufBlock = ByteBuffer.allocate(capacity);
                reader.read(bufBlock.array());

                reader.close();
                bufBlock.position(0);

            } catch (Exception e) {
                Log.e("Nadeuli.Bgpx", "Could not read file " + e.getMessage());

            } catch (OutOfMemoryError e) {
                Log.e("Nadeuli.Bgpx", "Out of Memory " + e.getMessage());
            }
        }

        if (bufBlock == null)
            return;

        // Rejects files without the magic or whose stored length exceeds the bytes read. After
        // these two reads the position is 8, as parseTrack requires.
        if (bufBlock.getInt() != 0x42677078 || bufBlock.getInt() > bufBlock.limit()) {
            return;
        }

        try {
          // A null fileName means the name stored in the file is always used.
          parseTrack(trackId, bufBlock, null);
        } catch (Exception e) {
          // Any parse failure removes whatever was already inserted for this id.
          TrackList.deleteTrackData(trackId);
        }
    }

    /**
     * Sets backupDir once, to a "backup" folder in the app's external files directory. If that is
     * unavailable or cannot be created, backupDir stays null.
     */
    public static void initBackupDir(Context context) {
        if (backupDir != null)
            return;

        File SD = context.getExternalFilesDir(null);
        File new_bpath, bpath;

        if (SD == null)
            return;

        // bpath sits inside the external files directory; new_bpath is the "backup" folder one
        // level up, which is moved into bpath when only it exists.
        bpath     = new File(SD         + "/backup");
        new_bpath = new File(SD.getParent() + "/backup");

        if (bpath.exists())
            backupDir = bpath;
        else {
            // 이전 디렉토리에 있던 것을 new 디렉토리로 이동한다
            if (new_bpath.exists())
                new_bpath.renameTo(bpath);

            if (!bpath.exists() && !bpath.mkdirs())
                return;

            backupDir = bpath;
        }
    }

    /**
     * Rewrites the backup file for one track and hands it to GoogleDriveSync.markForBackup.
     * Unknown ids and tracks with no name are skipped.
     */
    public static void exportTrackFile(int trackId) {
        if (backupDir == null)
            return;

        TrackList.TrackEntry[] me = TrackDatabase.queryTracks("_id="+trackId, null, null);

        if (me.length == 0)
            return;

        String name = me[0].name;

        if (name == null || name.isEmpty())
            return;

        String group = me[0].group;
        long ctime = me[0].creationTime / 1000L;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(me[0].creationTime);
        String filename = buildTrackFileName(backupDir, trackId, cal);
        File bgpxFile = new File(filename);
        try (FileOutputStream gpxFile = new FileOutputStream(bgpxFile, false)) {
            writeTrackFile(gpxFile, trackId, name, group, ctime);
        } catch (Exception e2) {
            // On a write failure the partial file is deleted and is not marked for upload.
            bgpxFile.delete();
            return;
        }

        GoogleDriveSync.markForBackup(bgpxFile);
    }

    /**
     * Writes the track in BGPX form to a stream the caller owns and closes. Returns null on
     * success or a short message when the track is missing or unnamed; I/O errors propagate.
     */
    public static String writeTrackToStream(OutputStream out, int trackId)
            throws IOException {
        TrackList.TrackEntry[] me = TrackDatabase.queryTracks("_id="+trackId, null, null);

        if (me.length == 0)
            return "Track Not Found";

        String name = me[0].name;

        if (name == null || name.isEmpty())
            return "Track Name Empty";

        String group = me[0].group;
        long ctime = me[0].creationTime / 1000L;

        writeTrackFile(out, trackId, name, group, ctime);
        return null;
    }

    /**
     * Restores from backupDir; does nothing when initBackupDir has not set it.
     */
    public static void restoreAllTracks() {
        if (backupDir == null)
            return;

        restoreTracksFrom(backupDir);
    }

    /**
     * Asks for confirmation before starting the Google Drive download flow; reqCode is passed
     * through to GoogleDriveSync.
     */
    public static void showRestoreDialog(final Activity activity, final int reqCode) {
        AlertDialog.Builder builder = DialogHelper.newTitledBuilderWithText(activity, "트랙 복원 동기화");
        builder.setMessage("구글 드라이브로부터 폰에 존재하지 않는 트랙을 다운로드 하고, 복원합니다.\n계속하시겠습니까?");

        builder.setPositiveButton("계속", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // backupDir is read at click time, not when the dialog is built.
                File bpath = backupDir;

                if (bpath == null)
                    return;

                GoogleDriveSync.startDownloadSignIn(bpath, activity, reqCode);
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Asks for confirmation before starting the Google Drive upload flow; a null backupDir is
     * logged and the upload is not started.
     */
    public static void showBackupDialog(final Activity activity, final int reqCode) {
        AlertDialog.Builder builder = DialogHelper.newTitledBuilderWithText(activity, "트랙 백업 동기화");
        builder.setMessage("구글 드라이브에 존재하지 않거나 변경된 트랙을 업로드 합니다.\n계속하시겠습니까?");

        builder.setPositiveButton("계속", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                File bpath = backupDir;

                if (bpath == null) {
                    Log.e("Nadeuli.Bgpx", "FilesDir == null");
                    return;
                }

                GoogleDriveSync.startUploadSignIn(bpath, activity, reqCode);
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);

        AlertDialog dlg = builder.create();
        dlg.show();
    }
}
