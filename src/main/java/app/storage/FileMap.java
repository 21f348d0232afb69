/*
 * Stores downloaded map tiles and a per-provider catalogue of saved map areas on disk. Tiles are
 * grouped 32×32 into block files whose path comes from tilePath. Each block file starts with a
 * 4096-byte offset index followed by appended tile records, and a small cache of open block files
 * (tileFiles, guarded by its own lock) serves readTile, saveTile, hasTile and deleteTile. The
 * catalogue, mapinfo.dat, is an array of 128-byte records handled by MapFile; addMapRecord,
 * removeMap, listMaps, readMapInfo and setMapName each open it, work on it and close it within one
 * call. init and refreshConfig must run first, since tilePath returns null while baseDir or mapKey
 * is null, and closeAll writes indexes and compacts block files that hold deleted tiles.
 */
package app.storage;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.StoragePaths;

import geo.map.E7Point;
import geo.map.MapProjection;
import geo.map.MapProviderRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public abstract class FileMap {
    /**
     * Plain result holder filled by readMapInfo from one catalogue record; totalMinLevel and
     * totalMaxLevel widen minLevel and maxLevel over the other records that share a provider bit
     * with it.
     */
    public static class MapInfo
    {
        public String name;
        public int totalMinLevel;
        public int totalMaxLevel;
        public int minLevel;
        public int maxLevel;
        public int zone;
        public int timestamp;
        public int width;
        public int height;
        public double originLatitude;
        public double originLongitude;
    }

    // constants
    private static final int BLOCK_NUM = 32;
    /**
     * Bytes in a block index: 32×32 slots of one 4-byte int each, so 4096. This is also the
     * smallest offset a tile record can have, which is why any slot value below it means no live
     * tile.
     */
    private static final int BLOCK_SIZE = (BLOCK_NUM*BLOCK_NUM <<2);
    /**
     * Every catalogue record occupies exactly this many bytes, so record n starts at n*128.
     */
    private static final int MAP_RECORD_SIZE = 128;

    // static data
    public static String baseDir = null;
    /**
     * Directory that receives the cached .size files of getMapSize; init sets it to baseDir on
     * external storage and to the app's internal files directory otherwise.
     */
    private static String sizeDir = null;
    /**
     * Provider description used as a directory name in tilePath; refreshConfig sets it, and while
     * it is null no tile path can be built.
     */
    private static String mapKey = null;
    private static short scale;
    /**
     * Cache of open block files: the first index is chosen from the parities of the block
     * coordinates, and each pair keeps its most recently used file in slot 0. Every access goes
     * through synchronized (tileFiles), which also serializes use of each TileFile's shared header
     * buffer.
     */
    private static final TileFile[][] tileFiles = new TileFile[4][2];

    /**
     * Wraps mapinfo.dat. Record layout: version short at 0, min and max level bytes at 2 and 3,
     * name length at 4, layer index at 5, provider bit mask short at 6, width and height ints at 8
     * and 0x0c, latitude and longitude doubles at 0x10 and 0x18, a seconds timestamp at 0x20 and
     * the name bytes from 0x30. open must succeed before any other call, and close ends the use.
     */
    static class MapFile
    {
        // constants
        private static final short VERSION = 0x5533;

        // fields
        private final File file;
        /**
         * Single reusable record buffer; readRecord hands out this same object, so its contents
         * change on every later read or append.
         */
        private final ByteBuffer header = ByteBuffer.allocate(MAP_RECORD_SIZE);
        private RandomAccessFile raf;

        // create
        MapFile(File file) {
            this.file = file;
        }

        /**
         * Looks for a record with the same origin and layer; if found, it widens the stored size
         * and level range to cover the request and returns that record's index without adding a
         * record. Otherwise it writes a new record at the end and returns its index. Returns -1
         * when the file is not open or an I/O error occurs.
         */
        int appendRecord(
                E7Point origin, int width, int height, int minlevel, int maxlevel,
                int zone, int provider, String name )
        {
            if ( raf == null ) return -1;

            try
            {
                raf.seek(0);

                int pos = 0;

                // A short read at the end of the file, including a trailing partial record, ends
                // the scan and falls through to appending.
                while ( raf.read(header.array()) == MAP_RECORD_SIZE )
                {
                    // pos now points just past the record held in header, so pos-128 is its start
                    // and (pos-128)/128 its index.
                    pos += MAP_RECORD_SIZE;

                    // Matching uses exact equality of the stored doubles, so only an identical
                    // origin and layer reuse a record.
                    if (header.getDouble(0x10) != origin.latitude) continue;
                    if (header.getDouble(0x18) != origin.longitude) continue;
                    if (header.get(5) != (byte)zone ) continue;

                    boolean modified = false;

                    // Each dimension and level bound only grows: a stored 5000×4000 record asked
                    // for 3000×6000 becomes 5000×6000.
                    if ( width > header.getInt(0x08) )
                    {
                        header.putInt(0x08, width);
                        modified = true;
                    }

                    if ( height > header.getInt(0x0c) )
                    {
                        header.putInt(0x0c, height);
                        modified = true;
                    }

                    if ( (byte)minlevel < header.get(2) )
                    {
                        header.put(2, (byte)minlevel);
                        modified = true;
                    }

                    if ( (byte)maxlevel > header.get(3) )
                    {
                        header.put(3, (byte)maxlevel);
                        modified = true;
                    }

                    // Nothing widened, so the matching record's index is returned and no write
                    // happens.
                    if ( ! modified ) return (pos-MAP_RECORD_SIZE)/MAP_RECORD_SIZE;

                    // Seek back to the record's start because the read moved the file pointer past
                    // it.
                    raf.seek(pos-MAP_RECORD_SIZE);
                    raf.write(header.array());
                    return (pos-MAP_RECORD_SIZE)/MAP_RECORD_SIZE;
                }
            }
            catch ( IOException e )
            {
                ErrorLogger.logException( e );
                return -1;
            }

            // append record

            header.putShort(0, VERSION );
            header.put(2, (byte)minlevel);
            header.put(3, (byte)maxlevel);
            header.put(5, (byte)zone);
            header.putShort(6, (short)provider);
            // Zero marks a record whose time updateRecord has not stamped yet; listMaps shows such
            // a record as failed.
            header.putInt(0x20, 0);     // modified time
            header.putInt(0x08, width);
            header.putInt(0x0c, height);
            header.putDouble(0x10, origin.latitude);
            header.putDouble(0x18, origin.longitude);

            byte[] names;

            // Names longer than 25 characters keep only their first 24; the stored length is the
            // byte count of the encoded name, not the character count.
            if ( name.length() > 25 )
                names = name.substring(0, 24).getBytes();
            else
                names = name.getBytes();

            // Readers take byte 4 as the number of name bytes to copy from 0x30.
            header.put(4, (byte)names.length);
            ((Buffer) header).position(0x30);
            header.put(names);

            try
            {
                // The new record starts at the current end of the file, so its index is the file
                // length divided by 128.
                long pos = raf.length();

                raf.seek( pos );
                raf.write( header.array() );
                return (int)pos / MAP_RECORD_SIZE;
            }
            catch ( IOException e )
            {
                ErrorLogger.logException( e );
                return -1;
            }
        }

        /**
         * Releases the file handle; raf is cleared only when the close succeeds, and a second call
         * does nothing.
         */
        void close() {
            if ( raf == null ) return;

            try {
                raf.close();
                raf=null;
            } catch ( Exception e ) {
                ErrorLogger.logException( e );
            }
        }

        /**
         * Removes record index by shifting every later record down one slot and shortening the
         * file by 128 bytes. With three records (384 bytes) and index 1: pos=128, fsize becomes
         * 384-256=128, bytes 256..383 are copied to 128 and the file is cut to 256. Returns false
         * when the file is not open, the index is past the end or a read or write fails.
         */
        boolean removeRecord(int index) {

            if ( raf == null ) return false;

            int pos = index * MAP_RECORD_SIZE;

            try {
                int fsize = (int)raf.length();

                if ( pos >= fsize ) return false;

                // fsize now counts only the bytes that follow the removed record.
                fsize -= pos + MAP_RECORD_SIZE;

                if ( fsize <= 0 ) {
                    // the record is the last one, just truncate the file
                    raf.setLength(pos);
                } else {
                    // prepare the buffer to copy data
                    ByteBuffer buffer = ByteBuffer.allocate(fsize);

                    // read the rest of the file
                    raf.seek(pos+MAP_RECORD_SIZE);
                    // A short read returns failure before anything has been written.
                    if ( raf.read(buffer.array()) != fsize ) return false;

                    // copy them over the current record
                    raf.seek(pos);
                    raf.write(buffer.array());

                    // truncate the tail (the last record)
                    raf.setLength(pos+fsize);
                }
            } catch ( IOException e ) {
                ErrorLogger.logException( e );
                return false;
            }

            return true;
        }

        /**
         * Opens the catalogue with the given RandomAccessFile mode, "r" or "rw"; "rw" creates the
         * file when it does not exist. Failures are logged and return false.
         */
        boolean open( String access )
        {
            if ( header == null ) return false;

            try {
                raf = new RandomAccessFile( file, access );
                return true;
            } catch ( Exception e ) {
                ErrorLogger.logException( e );
            }

            return false;
        }

        /**
         * Returns the shared header buffer filled with record index, or null when the file is not
         * open, the index is past the end, the read is short or the version short does not match.
         * Callers must take what they need before the next MapFile call, since the same buffer is
         * refilled, and iterating callers stop at the first null.
         */
        ByteBuffer readRecord(int index) {

            if ( raf == null ) return null;

            int pos = index * MAP_RECORD_SIZE;

            try {
                if ( pos >= (int)raf.length() ) return null;

                raf.seek( pos );

                if ( raf.read(header.array()) != MAP_RECORD_SIZE ) return null;
                if ( header.getShort(0) != VERSION ) return null;

                return header;
            } catch ( IOException e ) {
                ErrorLogger.logException( e );
                return null;
            }
        }

        /**
         * Reads the whole catalogue into a fresh buffer sized to the file; an empty file gives a
         * zero-capacity buffer, which removeMap treats as no records left.
         */
        ByteBuffer readAll() {

            if ( raf == null ) return null;

            ByteBuffer buffer;

            try {
                int size = (int)raf.length();
                if ( size < 0 ) return null;
                raf.seek(0);
                buffer = ByteBuffer.allocate(size);
                if ( size == 0 ) return buffer;

                if ( raf.read(buffer.array()) != size ) return null;
            } catch ( IOException e ) {
                ErrorLogger.logException( e );
                return null;
            }

            return buffer;
        }

        /**
         * With a name, replaces the stored name; with null, stamps the time field at 0x20 with the
         * current seconds since the epoch, but only while it is still zero, so later calls keep
         * the first stamp. Returns false if the record cannot be read, fails the version check or
         * cannot be written.
         */
        boolean updateRecord(int index, String name) {

            if ( raf == null ) return false;

            int pos = index * MAP_RECORD_SIZE;

            try {
                if ( pos >= (int)raf.length() ) return false;

                // read the target record
                raf.seek( pos );

                if ( raf.read(header.array()) != MAP_RECORD_SIZE ) return false;
                if ( header.getShort(0) != VERSION ) return false;

                // Seek back so the write below replaces the record that was just read.
                raf.seek( pos );

                if ( name == null ) {
                    // null name means modified; the timestamp is set only once.
                    if ( header.getInt(0x20) != 0 ) return true;
                    int timestamp = (int)(System.currentTimeMillis()/1000);
                    header.putInt(0x20, timestamp);
                } else {
                    byte[] names;

                    if ( name.length() > 25 )
                        names = name.substring(0, 24).getBytes();
                    else
                        names = name.getBytes();

                    header.put(4, (byte)names.length);
                    ((Buffer) header).position(0x30);
                    header.put(names);
                }

                raf.write( header.array() );
            } catch ( IOException e ) {
                ErrorLogger.logException( e );
                return false;
            }

            return true;
        }
    }

    /**
     * One block file holding up to 32×32 tiles. The first 4096 bytes are an index of int file
     * offsets, one per tile slot; tile records follow, each a 16-byte header (version short, scale
     * short, x int, y int, data size int) and then its data. A slot value of 0 means never
     * written, a negative value a tile marked deleted, and any value of 4096 or more the offset of
     * a live tile.
     */
    static class TileFile
    {
        // constants
        private static final int INDEX_SIZE = BLOCK_SIZE;
        private static final int TILE_HEADER_SIZE = 16;
        private static final short VERSION = 0x5533;

        // fields
        private final File file;
        private final ByteBuffer index;
        private final ByteBuffer header;
        private RandomAccessFile raf;
        /**
         * Set when the in-memory index differs from the file; close and flush write the index back
         * only when it is set.
         */
        private boolean dirty;
        /**
         * Tiles marked deleted since opening; close tries compaction only when this is positive.
         */
        private int    deadCount;
        final boolean opened;
        final int tileX, tileY;
        /**
         * Packed lookup key (level << 8) + type, where bit 0x80 means the file was opened
         * read-write; getTileFile compares it to find a cached match.
         */
        short flags;

        /**
         * Opens fname read-write when flag has bit 0x80, otherwise read-only. An existing file of
         * at least 4096 bytes has its index loaded; a shorter one gets a zeroed index written at
         * its start. On any failure opened stays false and the handle is released, and getTileFile
         * then returns null instead of caching the object.
         */
        TileFile(int tileX, int tileY, String fname, short flag)
        {
            this.tileX = tileX;
            this.tileY = tileY;
            index = ByteBuffer.allocate(INDEX_SIZE);
            header = ByteBuffer.allocate(TILE_HEADER_SIZE);
            dirty = false;
            deadCount = 0;
            flags = flag;

            file = new File(fname);

            // The first two header fields are the same for every tile written through this object,
            // so they are set once here.
            header.putShort(VERSION);
            header.putShort(scale);

            boolean opened = false;

            try
            {
                // In "rw" mode a missing file is created; in "r" mode a missing file throws and
                // leaves opened false.
                raf = new RandomAccessFile(file, ((flag&0x80) != 0)?"rw":"r");

                if ( raf.length() >=INDEX_SIZE )
                {
                    raf.read(index.array());
                    ((Buffer) index).position(0);
                } else {
                    raf.seek(0);
                    raf.write(index.array());
                }

                opened = true;
            }
            catch ( Exception e )
            {
                ErrorLogger.logException( e );
            }

            if ( ! opened ) close();

            ((Buffer) index).position(INDEX_SIZE);
            this.opened = opened;
        }

        /**
         * Appends a tile at the end of the file and records its offset in the slot for (x, y). A
         * slot that already holds a live tile is never overwritten and returns false, as does a
         * closed file; a slot holding 0 or a negative deleted marker is reused. The index change
         * stays in memory until close or flush.
         */
        boolean write(int x, int y, ByteBuffer tile)
        {
            if ( raf == null )
            {
                Log.e("FileMap","Filehandler x="+x+" y="+y );
                return false;
            }

            header.putInt(4, x);
            header.putInt(8, y);
            header.putInt(12, tile.capacity());

            // Slot byte offset from the low five bits of each coordinate: for x=1000, y=700 it is
            // ((700&31)*32 + (1000&31))*4 = (28*32+8)*4 = 3616.
            int offset = (((y & (BLOCK_NUM-1)) * BLOCK_NUM) + (x & (BLOCK_NUM-1))) << 2;
            int pos = index.getInt(offset);

            if ( pos >= INDEX_SIZE ) return false;

            try
            {
                // New data always goes at the current end, so earlier records, deleted ones
                // included, stay in place until compact runs.
                pos = (int)raf.length();
                raf.seek(pos);
                raf.write(header.array());
                raf.write(tile.array());
            }
            catch ( IOException e )
            {
                // On a failed write the slot is cleared to 0 so that no offset points at partial
                // data.
                index.putInt(offset, 0);
                ErrorLogger.logException( e );
                Log.e("FileMap","Filehandler dup x="+header.getInt(4)+" y="+header.getInt(8));
                return false;
            }

            index.putInt(offset, pos);
            dirty = true;
            return true;
        }

        /**
         * When dirty, writes the index back before closing. If tiles were deleted, the index is
         * scanned first: when no slot holds a live tile the file is deleted outright; otherwise
         * compact runs, and if it reports an error the file is deleted as well. After a successful
         * compaction the updated index is written as usual.
         */
        void close()
        {
            if ( raf == null ) return;

            try
            {
                if ( dirty )
                {
                    if ( deadCount > 0 )
                    {
                        int i;

                        // The loop only tests whether any live slot exists; it stops at the first
                        // one, which is where compaction is tried.
                        for ( i = 0; i < INDEX_SIZE; i+=4 )
                        {
                            if ( index.getInt(i) < INDEX_SIZE )
                                continue;

                            if ( compact() )
                            {
                                raf.close();
                                raf=null;
                                file.delete();
                                return;
                            }

                            break;
                        }

                        // no live tile left, drop the whole file
                        if ( i >= INDEX_SIZE )
                        {
                            raf.close();
                            raf=null;
                            file.delete();
                            return;
                        }
                    }

                    raf.seek(0);
                    raf.write(index.array());
                }

                raf.close();
                raf=null;
            }
            catch ( Exception e )
            {
                ErrorLogger.logException( e );
            }
        }

        /**
         * Walks the tile records from offset 4096 in file order and slides each live record down
         * over the space of deleted ones before it, updating its index slot, then truncates the
         * file at the end of the last moved record. Returns true on an error or when the walk
         * stops before the file end, false on success. Example: live A (100 bytes) at 4096,
         * deleted B (50) at 4212, live C (20) at 4278, file size 4314: A stays, toffset becomes
         * 4212, C is rewritten at 4212, toffset ends at 4248 and the file is cut to 4248.
         */
        boolean compact()
        {
            boolean error = true;

            try
            {
                int fsize = (int)raf.length();
                int tsize;
                // Start of the first free space; 0 means no deleted record has been seen yet,
                // which is unambiguous because no record can start at 0.
                int toffset = 0;
                int i = INDEX_SIZE;

                while ( i < fsize )
                {
                    raf.seek(i);

                    if ( raf.read(header.array()) != TILE_HEADER_SIZE )
                        break;

                    tsize = header.getInt(12);

                    if ( header.getShort(0) != VERSION ) break;

                    // A record is dead when the slot for its own coordinates no longer holds a
                    // live offset, which markDeleted ensures by negating it.
                    int offset = (((header.getInt(8) & (BLOCK_NUM-1)) * BLOCK_NUM) + (header.getInt(4) & (BLOCK_NUM-1))) << 2;

                    if ( index.getInt(offset) < INDEX_SIZE )
                    {
                        // dead slot
                        if ( toffset == 0 ) toffset = i;

                        i += tsize + TILE_HEADER_SIZE;
                        continue;
                    }

                    // Live records before the first dead one are already in their final place.
                    if ( toffset == 0 )
                    {
                        i += tsize + TILE_HEADER_SIZE;
                        continue;
                    }

                    // live slot, circuling it next to a dead one

                    ByteBuffer buffer = ByteBuffer.allocate(tsize);

                    // The header read left the file pointer at this record's data, so this reads
                    // exactly its tsize bytes.
                    if ( raf.read(buffer.array()) != tsize )
                        break;

                    raf.seek(toffset);
                    raf.write(header.array());
                    raf.write(buffer.array());
                    index.putInt(offset, toffset);
                    toffset += tsize + TILE_HEADER_SIZE;
                    i += tsize + TILE_HEADER_SIZE;
                }

                if ( i >= fsize )
                {
                    error = false;

                    // toffset stays 0 when no dead record was found, and then the file length is
                    // kept.
                    if ( toffset != 0 )
                        raf.setLength(toffset);
                }
            }
            catch ( IOException e )
            {
                ErrorLogger.logException( e );
                return true;
            }

            return error;
        }

        /**
         * Marks a live tile deleted by negating its offset, so the slot reads as below 4096
         * everywhere; empty or already deleted slots are left alone and not counted.
         */
        void markDeleted(int x, int y)
        {
            int offset = (((y & (BLOCK_NUM-1)) * BLOCK_NUM) + (x & (BLOCK_NUM-1))) << 2;

            int pos = index.getInt(offset);

            if ( pos < INDEX_SIZE ) return;

            index.putInt(offset, -pos);
            dirty = true;
            ++deadCount;
        }

        /**
         * Returns true when the slot has a live offset whose record header carries the expected
         * version and coordinates. A short or disagreeing header means the index is inconsistent,
         * so the whole block file is closed and deleted and false returned. An I/O error while
         * checking is logged and still returns true.
         */
        boolean check(int x, int y)
        {
            int offset = (((y & (BLOCK_NUM-1)) * BLOCK_NUM) + (x & (BLOCK_NUM-1))) << 2;
            int pos = index.getInt(offset);

            if ( pos < INDEX_SIZE ) return false;

            try {
                raf.seek(pos);

                if ( raf.read(header.array()) == TILE_HEADER_SIZE &&
                        header.getShort(0) == VERSION &&
                        header.getInt(4) == x && header.getInt(8) == y )
                    return true;

                // bad index found. clean up the file.

                raf.close();
                raf = null;
                file.delete();
                flags = 0x5A13;
                return false;
            }
            catch ( IOException e )
            {
                ErrorLogger.logException( e );
            }

            return true;
        }

        /**
         * Writes the in-memory index to the file without closing it; dirty stays set, so close
         * writes it again.
         */
        void flush() {
            if ( raf == null ) return;

            try {
                if ( dirty )
                {
                    raf.seek(0);
                    raf.write(index.array());
                }
            } catch ( Exception e ) {
                ErrorLogger.logException( e );
            }
        }

        /**
         * Returns a fresh buffer with the tile data for (x, y), or null when the file is closed,
         * the slot has no live tile, the header does not match x and y, or the stated size would
         * reach past the end of the file.
         */
        ByteBuffer read(int x, int y)
        {
            if ( raf == null ) return null;

            int offset = (((y & (BLOCK_NUM-1)) * BLOCK_NUM) + (x & (BLOCK_NUM-1))) << 2;
            int pos = index.getInt(offset);

            if ( pos < INDEX_SIZE ) return null;

            try
            {
                raf.seek(pos);

                if ( raf.read(header.array()) != TILE_HEADER_SIZE ) return null;

                int size = header.getInt(12);

                if ( header.getShort(0) != VERSION ||
                        header.getInt(4) != x ||
                        header.getInt(8) != y ) return null;

                // Size guard: with the record at 8000 in a 9000-byte file, at most 9000-8000-16 =
                // 984 data bytes can follow the header.
                if ( size > (int)raf.length() - pos -TILE_HEADER_SIZE ) return null;

                ByteBuffer tile = ByteBuffer.allocate(size);

                if ( raf.read(tile.array()) != size ) return null;

                return tile;
            }
            catch ( IOException e )
            {
                // After an I/O error the slot is cleared in memory, so later reads of this tile
                // return null without touching the file.
                index.putInt(offset, 0);
                ErrorLogger.logException( e );
            }

            return null;
        }
    }

    /**
     * Deletes a file, or a directory after its contents depth first; failures of individual
     * deletes are ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Marks deleted every stored tile in the area of the given size in meters around the given
     * point, for each level from minLevel to maxLevel, in the provider's current layer. The tiles
     * are only flagged; closeAll at the end writes the indexes and compacts or removes the block
     * files.
     */
    public static void deleteTiles( double longitude, double latitude, int width, int height, int minLevel, int maxLevel )
    {
        MapProjection mapProjection = MapProviderRegistry.provider;
        String mapDesc = mapProjection.getDescription();

        if ( baseDir == null || mapDesc == null )
            return;

        int type = mapProjection.getLayerIndex();

        for ( int level = minLevel; level <= maxLevel; ++level )
        {
            Rect range = getTileRect(mapProjection, longitude, latitude, width, height, level);

            // walk the range block by block so each tile file is opened once
            for (int ty = range.top; ty <= range.bottom; ) {
                // ty2 is the first row of the next 32-row block: for ty=40 it is 40+32-8 = 64, so
                // rows 40 to 63 (or up to range.bottom if smaller) share one block file. The x
                // walk below does the same for columns.
                int ty2 = ty+BLOCK_NUM-(ty&(BLOCK_NUM -1));

                int by2 = Math.min(ty2-1, range.bottom);

                for (int tx = range.left; tx <= range.right; ) {
                    int tx2 = tx+BLOCK_NUM-(tx&(BLOCK_NUM -1));
                    int bx2 = Math.min(tx2-1, range.right);

                    for (int y=ty; y<= by2; ++y)
                        for (int x=tx; x<=bx2; ++x)
                            deleteTile(x, y, level, type);
                    tx=tx2;
                }
                ty=ty2;
            }
        }

        FileMap.closeAll();
    }

    /**
     * Sets the storage roots; it must run before the other methods, most of which return early
     * while baseDir is null.
     */
    public static void init(Context context)
    {
        baseDir = StoragePaths.getMapDir(context);

        if ( isOnExternalStorage() )
        {
            sizeDir = baseDir;
        }
        else
        {
            sizeDir = context.getFilesDir()+"/";
        }
    }

    public static void refreshConfig()
    {
        mapKey = MapProviderRegistry.provider.getDescription();
        String s = MapProviderRegistry.provider.getCopyright();

        if ( s != null )
        {
            try {
                scale = (short)(Float.parseFloat(s)*100);
            } catch (Exception e) {
                scale = 100;
            }
        }
        else scale = 0;
    }

    /**
     * Records a saved map area for the current provider in its mapinfo.dat, creating the provider
     * directory if needed. Returns the record index from appendRecord, or -1 when the directory
     * cannot be made or the catalogue cannot be opened.
     */
    public static int addMapRecord(E7Point center, int width, int height, int minlevel, int maxlevel, String name )
    {
        String mapDesc = MapProviderRegistry.provider.getDescription();

        if ( baseDir == null || mapDesc == null )
            return -1;

        File fp = new File( baseDir + mapDesc );

        if ( ! fp.exists() )
        {
            if ( ! fp.mkdirs() ) return -1;
        }

        if ( ! fp.isDirectory() ) return -1;

        int type = MapProviderRegistry.provider.getLayerIndex();
        // The layer index becomes one bit of the provider mask, so layer 2 gives 1<<2 = 4;
        // deleteUncoveredTiles and readMapInfo test records against this bit.
        int provider = 1<<(type & 15);

        fp = mapInfoFile(MapProviderRegistry.provider);

        FileMap.MapFile mapInfo = new FileMap.MapFile( fp );

        if ( ! mapInfo.open("rw") )
            return -1;

        int index = mapInfo.appendRecord(center, width, height, minlevel, maxlevel, type, provider, name );

        mapInfo.close();

        return index;
    }

    /**
     * True from API level R on; before that, true when baseDir lies under the external storage
     * directory or contains "/Android" after its first character.
     */
    public static boolean isOnExternalStorage()
    {
        if ( baseDir == null ) return false;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
        {
            // it is always external storage
            return true;
        }

        String s;

        s=Environment.getExternalStorageDirectory().getPath();

        if ( baseDir.startsWith(s) )
            return true;

        return baseDir.indexOf("/Android") > 0;
    }

    /**
     * Closes every cached block file, which writes dirty indexes and compacts or deletes files
     * with deleted tiles, then empties all eight slots.
     */
    public static void closeAll() {
        synchronized (tileFiles) {
            for (TileFile[] files : tileFiles) {
                int i = 0;
                for (TileFile file : files) {
                    if (file != null) file.close();
                    files[i++] = null;
                }
            }
        }
    }

    /**
     * Removes catalogue record index. With tileOnly only the record goes. Otherwise, if no record
     * remains the provider's whole directory is deleted; if some remain, the removed map's tiles
     * are marked deleted except those still covered by a remaining record, and closeAll applies
     * the deletions. Returns false if the catalogue cannot be opened or the record or remaining
     * records cannot be read, true when no record remains, and the removal's result otherwise.
     */
    public static boolean removeMap(MapProjection mapProjection, int index, boolean tileOnly) {
        File fp = mapInfoFile(mapProjection);

        if ( ! fp.canWrite() ) return false;

        FileMap.MapFile mapInfo = new FileMap.MapFile( fp );

        if ( ! mapInfo.open("rw") )
            return false;

        ByteBuffer record = mapInfo.readRecord(index);

        if ( record == null ) {
            mapInfo.close();
            return false;
        }

        // The record fetched above is the shared header buffer, and removeRecord does not read
        // into it. This keeps its values valid for deleteUncoveredTiles.
        boolean result = mapInfo.removeRecord(index);

        if ( tileOnly ) {
            mapInfo.close();
            return result;
        }

        // read all data
        ByteBuffer buffer = mapInfo.readAll();

        if ( buffer == null ) {
            mapInfo.close();
            return false;
        }

        if ( buffer.capacity() == 0 ) {
            // No record remains, so all tiles and the catalogue itself go with the provider
            // directory.
            FileMap.deleteEntry(mapProjection.getDescription(),null);
            mapInfo.close();
            return true;
        }

        int type = record.get(5) & 15; // type of the map we want to delete
        int mapType = mapProjection.getLayerIndex();

        // The projection is switched to the removed map's layer so that getTileRect works in that
        // layer's tiles, and it is restored before returning.
        mapProjection.setLayerIndex(type);

        // marks the removed map's tiles deleted, except those still covered by other submaps
        deleteUncoveredTiles(mapProjection, record, buffer, type);

        FileMap.closeAll();
        mapInfo.close();

        mapProjection.setLayerIndex(mapType);
        return result;
    }

    /**
     * For each level of the removed record, collects the tile rectangles of remaining records that
     * include that level, carry the same provider bit and overlap the removed area, then calls
     * deleteTile for each tile of the removed area that lies in none of them.
     */
    private static void deleteUncoveredTiles(MapProjection mapProjection, ByteBuffer record, ByteBuffer buffer, int type) {

        int minLevel = record.get(2), maxLevel = record.get(3);
        // Matches the bit addMapRecord stores for this layer, so layer 3 gives 8.
        int provider = 1 << type;   // this is internal use to track submap
        int recsize = buffer.capacity();

        LinkedList<Rect> ranges = new LinkedList<>();

        for (int i = minLevel; i <= maxLevel; ++i)
        {
            Rect range =
                    getTileRect(mapProjection, record.getDouble(0x18), record.getDouble(0x10),
                            record.getInt(8), record.getInt(0xc), i);

            ranges.clear();

            for (int j = 0; j < recsize; j += MAP_RECORD_SIZE ) {
                int mapMax = buffer.get(j+3);
                if (buffer.get(j+2) > i || mapMax < i) continue;
                if ((buffer.getShort(j+6) & provider) == 0) continue;
                Rect r = getTileRect(mapProjection, buffer.getDouble(j+0x18), buffer.getDouble(j+0x10),
                        buffer.getInt(j+8), buffer.getInt(j+0xc), i);

                // Only overlapping rectangles are kept, which keeps the per-tile test below short.
                if ( r.top <= range.bottom && r.bottom >= range.top && r.left <= range.right && r.right >= range.left)
                    ranges.add(r);
            }

            // Same block-by-block walk as deleteTiles, so each block file is fetched from the
            // cache once per block.
            for (int ty = range.top; ty <= range.bottom; ) {
                int ty2 = ty+BLOCK_NUM-(ty&(BLOCK_NUM -1));

                int by2 = Math.min(ty2-1, range.bottom);

                for (int tx = range.left; tx <= range.right; ) {
                    int tx2 = tx+BLOCK_NUM-(tx&(BLOCK_NUM -1));
                    int bx2 = Math.min(tx2-1, range.right);

                    for (int y=ty; y<= by2; ++y)
                        for (int x=tx; x<=bx2; ++x) {
                            boolean other = false;

                            for (Rect othmap : ranges ) {
                                if (x >= othmap.left && x <= othmap.right && y >= othmap.top && y <= othmap.bottom) {
                                    other = true;
                                    break;
                                }
                            }

                            if ( !other ) deleteTile(x, y, i, type);
                        }
                    tx=tx2;
                }
                ty=ty2;
            }
        }
    }

    /**
     * Marks one tile deleted through a read-write cached block file; does nothing when the block
     * file does not exist.
     */
    private static void deleteTile( int tx, int ty, int level, int type ) {

        String fname = tilePath( tx, ty, level, type, false );

        if ( fname == null )
            return;

        synchronized ( tileFiles ) {
            // type | 0x80 requests a read-write handle, since markDeleted changes the index.
            TileFile tileFile = getTileFile( tx, ty, level, type | 0x80, fname );

            if ( tileFile != null ) {
                tileFile.markDeleted( tx, ty );
            }
        }
    }

    /**
     * True when the block file exists and check confirms a live record for (tx, ty); check may
     * delete a block file whose index proves wrong.
     */
    public static boolean hasTile( int tx, int ty, int level, int type ) {

        String fname = tilePath( tx, ty, level, type, false );

        if ( fname == null )
            return false;

        synchronized ( tileFiles ) {
            TileFile tileFile = getTileFile( tx, ty, level, type, fname );

            if ( tileFile != null ) {
                return tileFile.check( tx, ty );
            }
        }

        return false;
    }

    /**
     * Writes the index of every cached dirty block file to disk, keeping all files open.
     */
    public static void flushAll()
    {
        synchronized ( tileFiles )
        {
            for ( TileFile[] files : tileFiles )
            {
                for ( TileFile file : files )
                {
                    if ( file != null )
                    {
                        file.flush();
                    }
                }
            }
        }
    }

    /**
     * Puts the provider's total stored size into desc under "desc" and returns one map per
     * catalogue record, with the name under "submap" and a summary under "desc". Width and height
     * are stored in meters and shown in kilometers; a record without a timestamp shows "failed"
     * instead of a date. The list is empty when, for example, the provider has no directory or no
     * readable catalogue.
     */
    public static ArrayList listMaps(MapProjection mapProjection, Map desc) {
        ArrayList<HashMap<String, String>> result;

        desc.remove("desc");
        // The size line is set to zero first, so desc has an entry even after an early return.
        desc.put("desc", String.format(Locale.ENGLISH, "Size = %.2f Mbytes", 0.f));
        result = new ArrayList<>();

        String mapDesc = mapProjection.getDescription();

        if ( baseDir == null || mapDesc == null )
            return result;

        File fp = new File( baseDir + mapDesc );

        if ( ! fp.isDirectory() )
            return result;

        // total size of the provider's directory

        long accumSize = getMapSize( mapProjection, false );

        desc.remove("desc");
        desc.put("desc", String.format(Locale.ENGLISH, "Size = %.2f Mbytes", accumSize/1E06));


        fp = mapInfoFile( mapProjection );

        if ( ! fp.canRead() ) return result;

        FileMap.MapFile mapInfo = new FileMap.MapFile( fp );

        if ( ! mapInfo.open("r") ) return result;

        // Stops at the first record readRecord rejects, whether past the end of the file or with a
        // bad version.
        for ( int i = 0; ; ++i )
        {
            ByteBuffer record = mapInfo.readRecord(i);

            if ( record == null ) break;

            int nameLength = record.get(4);

            byte[] nameBytes = new byte[nameLength];

            ((Buffer) record).position(0x30);

            record.get(nameBytes);

            String name = new String(nameBytes);

            HashMap<String, String> entry = new HashMap<>();

            entry.put("submap", name);
            int width = record.getInt(0x08);
            int height = record.getInt(0x0c);
            int minLevel = record.get(2);
            int maxLevel = record.get(3);
            int type = record.get(5)&0xf;
            // The stored value is in seconds; Date needs milliseconds.
            long timestamp = 1000L*record.getInt(0x20);
            String dateString;

            if ( timestamp != 0 ) {
                Date date = new Date(timestamp);
                SimpleDateFormat df2 = new SimpleDateFormat("yy-MM-dd", Locale.ENGLISH);
                dateString = df2.format(date);
            } else {
                dateString = "failed";
            }

            entry.put( "desc", String.format(Locale.KOREA, "%s, %.1fx%.1f km, Z(%d-%d), %s",
                            mapProjection.getTypeName(type), (float)width/1000.0f, (float)height/1000.0f,
                            minLevel, maxLevel, dateString ) );
            result.add(entry);
        }

        mapInfo.close();

        return result;
    }

    /**
     * Returns record index as a MapInfo, with totalMinLevel and totalMaxLevel widened over every
     * other record sharing at least one provider bit with it; null if the catalogue cannot be
     * opened or the record cannot be read.
     */
    public static MapInfo readMapInfo( MapProjection mapProjection, int index )
    {
        File fp = mapInfoFile( mapProjection );

        if ( ! fp.canRead() ) return null;

        FileMap.MapFile mapInfo = new FileMap.MapFile( fp );

        if ( ! mapInfo.open("r") ) return null;

        ByteBuffer record = mapInfo.readRecord(index);

        if ( record == null ) { mapInfo.close(); return null; }

        MapInfo info = new MapInfo();

        int nameLength = record.get(4);

        byte[] nameBytes = new byte[nameLength];

        ((Buffer) record).position(0x30);

        record.get(nameBytes);

        info.name = new String(nameBytes);
        info.width = record.getInt(0x08);
        info.height = record.getInt(0x0c);
        info.minLevel = record.get(2);
        info.maxLevel = record.get(3);
        info.zone = record.get(5)&0xf;
        info.timestamp = record.getInt(0x20);
        info.originLatitude = record.getDouble(0x10);
        info.originLongitude = record.getDouble(0x18);
        info.totalMinLevel = info.minLevel;
        info.totalMaxLevel = info.maxLevel;

        // Read before the loop, because the loop refills the shared record buffer.
        short flags = record.getShort(6);   // flags

        // Runs until readRecord returns null past the last record; the requested index itself is
        // skipped.
        for ( int i=0;;++i ) {
            if ( i != index ) {
                record = mapInfo.readRecord(i);

                // invalid reading
                if ( record == null ) break;

                // not in current provider
                if ( (flags&record.getShort(6)) == 0 )
                    continue;

                int min, max;

                if ( info.totalMinLevel > (min=record.get(2)) )
                    info.totalMinLevel = min;

                if ( info.totalMaxLevel < (max=record.get(3)) )
                    info.totalMaxLevel = max;
            }
        }

        mapInfo.close();

        return info;
    }

    /**
     * Catalogue path: baseDir, the provider description, then /mapinfo.dat.
     */
    public static File mapInfoFile(MapProjection mapProjection) {
        return new File( baseDir + mapProjection.getDescription() + "/mapinfo.dat" );
    }

    /**
     * Returns 0 when the catalogue is unreadable or the provider has no description. The cached
     * value is an 8-byte long in ByteBuffer's big-endian order; a short or failed read falls back
     * to a recount, and a failed write of the cache is ignored.
     */
    public static long getMapSize( MapProjection mapProjection, boolean force ) {
        // the directory size is cached in a .size file and recounted
        // when mapinfo.dat is newer or when forced.

        File fpm = mapInfoFile( mapProjection );
        if ( ! fpm.canRead() ) return 0;

        String mapDesc = mapProjection.getDescription();

        if ( mapDesc == null ) return 0;

        File fp = new File( sizeDir + mapDesc+".size");

        if ( ! force && fp.canRead() ) {
            if ( fp.lastModified() >= fpm.lastModified() ) {
                try ( FileInputStream input = new FileInputStream(fp) ) {
                    ByteBuffer buffer = ByteBuffer.allocate(8);
                    if ( input.read(buffer.array()) == 8 ) return buffer.getLong(0);
                } catch ( Exception e ) {
                    /* ignore */
                }
            }
        }

        long accumSize;
        File baseDirF = new File(baseDir+mapDesc);
        accumSize = dirSize(baseDirF);

        try ( FileOutputStream output = new FileOutputStream(fp, false) ) {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putLong(0, accumSize);
            output.write( buffer.array() );
        } catch ( Exception e ) {
            /* ignore */
        }

        return accumSize;
    }

    /**
     * Sums the lengths of all non-hidden files below dir, recursing into non-hidden
     * subdirectories; a directory that cannot be listed counts as 0.
     */
    private static long dirSize(File dir) {

        long result = 0;

        File[] fileList = dir.listFiles();

        if ( fileList == null ) return result;

        for(File f : fileList) {

            if ( f.isHidden() ) continue;

            if(f.isDirectory()) {
                result += dirSize(f);
            } else if ( f.isFile() ) {
                result += f.length();
            }
        }

        return result;
    }

    /**
     * Returns the open block file for tile (x, y) at level z, opening it if not cached. Key
     * example: z=12, type=2 gives flags 0x0C02, and a write request passes type|0x80, giving
     * 0x0C82; a cached read-write file also satisfies a read request, but a read-only one never
     * satisfies a write. On a miss, the slot-1 file is closed when both slots are taken, slot 0
     * moves to slot 1 and the new file goes into slot 0; null comes back if it fails to open.
     * Callers hold the tileFiles lock.
     */
    private static TileFile getTileFile(int x, int y, int z, int type, String fname) {
        // look the tile file up in the small cache of open files

        int cursor = 0; /* search cursor */

        int tileX = x/ BLOCK_NUM;
        int tileY = y/ BLOCK_NUM;
        short flags = (short)((z << 8)+type);

        // Neighbouring blocks fall into different pairs: the cursor 0-3 adds 2 for an odd tileY
        // and 1 for an odd tileX.
        if ( (tileY & 1)!= 0 ) cursor+=2;
        if ( (tileX & 1)!= 0 ) ++cursor;

        TileFile[] files = tileFiles[cursor];

        // use the preferred one
        TileFile tileFile = files[0];

        if ( tileFile != null  && tileFile.tileX == tileX && tileFile.tileY == tileY )
            if ( tileFile.flags == flags || tileFile.flags == (flags | 0x80) )
                return tileFile;

        tileFile = files[1];

        if ( tileFile != null )
        {
            if ( tileFile.tileX == tileX && tileFile.tileY == tileY )
                if ( tileFile.flags == flags || tileFile.flags == (flags | 0x80) )
                {
                    // Swap so the hit becomes the most recently used entry in slot 0.
                    files[1] = files[0];
                    files[0] = tileFile;
                    return tileFile;
                }

            // unit not matched, new unit
            // free this unit
            if ( files[0] != null )
            {
                tileFile.close();
                files[1] = files[0];
                files[0] = null;
            }
        } else if ( files[0] != null ) {
            files[1] = files[0];
            files[0] = null;
        }

        // create unit
        tileFile = new TileFile( tileX, tileY, fname, flags );

        if ( tileFile.opened )
        {
            files[0] = tileFile;
            return tileFile;
        }

        return null;
    }

    /**
     * Builds the block file path baseDir+mapKey/type/z/(x/256)_(y/256)/(x/32)_(y/32).map; x=1000,
     * y=700, z=12, type=2 gives directory .../2/12/3_2 and file 31_21.map. With create false it
     * returns null when the directory or file is missing; with create true it makes the
     * directories and leaves creating the file to TileFile. Negative coordinates or level, or an
     * unset baseDir or mapKey, give null.
     */
    private static synchronized String tilePath(int x, int y, int z, int type, boolean create) {

        if ( baseDir == null || mapKey == null ) return null;
        if ( x < 0 || y < 0 || z < 0 ) return null;

        String fname = String.format(Locale.KOREA, "%s%s/%d/%d/%d_%d", baseDir, mapKey, type,
                z, x / 256, y / 256);

        File fp = new File(fname);

        /* If we're going to open the tile in readonly mode, we do nothing on no file detected */
        if ( !fp.exists() ) {
            if ( !create ) return null;

            fp.mkdirs();
        }

        fname = String.format(Locale.KOREA,"%s/%d_%d.map", fname, x / BLOCK_NUM, y / BLOCK_NUM);

        // If we're going to open the tile in readonly mode, we do nothing on no file detected
        if ( !create && !(new File(fname)).exists() )
            return null;

        return fname;
    }

    /**
     * Converts an area of w by h meters centered on (longitude, latitude) into the inclusive tile
     * index rectangle at level: the size in pixels is meters divided by the projection's
     * resolution at that latitude, and half of it is taken off each side of the projected center.
     */
    public static Rect getTileRect( MapProjection map, double longitude, double latitude, int w, int h, int level )
    {
        double meterPerPixel = map.getResolution(latitude, level);
        Point origin = map.project(longitude, latitude, level);
        int w2 = (int)(w/meterPerPixel);
        int h2 = (int)(h/meterPerPixel);
        int left = origin.x-(w2>>1);
        int top = origin.y-(h2>>1);
        return new Rect(map.getTileX(left, level), map.getTileY(top, level),
                map.getTileX(left+w2, level), map.getTileY(top+h2, level));
    }

    /**
     * Returns the stored tile data for (x, y, z, type), or null when the block file does not
     * exist, cannot be opened or has no valid record for the tile.
     */
    public static ByteBuffer readTile( int x, int y, int z, int type )
    {
        String fname = tilePath( x, y, z, type, false );

        if ( fname == null )
            return null;

        synchronized ( tileFiles )
        {
            TileFile tileFile = getTileFile( x, y, z, type, fname );

            if ( tileFile != null ) {
                return tileFile.read( x, y );
            }
        }

        return null;
    }

    /**
     * With entry null, deletes the whole provider directory; otherwise deletes only the first
     * non-hidden child named entry. A missing or non-directory provider path is ignored.
     */
    public static void deleteEntry(String provider, String entry ) {

        if ( baseDir == null || provider == null ) return;

        File fp = new File( baseDir + provider );

        if ( ! fp.exists() ) return;

        if ( ! fp.isDirectory() ) return;

        if ( entry == null )
        {
            try
            {
                deleteRecursive(fp);
            }
            catch ( Exception e )
            {
                ErrorLogger.logException(e);
            }

            return;
        }

        File[] entries = fp.listFiles();

        if ( entries == null ) return;

        for ( File accentry : entries )
        {
            if ( accentry.isHidden() ) continue;
            if ( !entry.equals(accentry.getName()) ) continue;

            try
            {
                deleteRecursive(accentry);
            }
            catch ( Exception e )
            {
                ErrorLogger.logException( e );
            }

            return;
        }
    }

    /**
     * Appends a tile, creating directories and the block file as needed and opening it read-write.
     * Returns false when no path can be built, the file cannot be opened or the slot already holds
     * a live tile.
     */
    public static boolean saveTile(int x, int y, int z, int type, ByteBuffer tile )
    {
        String fname = tilePath( x, y, z, type, true );

        if ( fname == null )
        {
            Log.e("FileMap", "Map name x="+x+" y="+y+" z="+z+" t="+type);
            return false;
        }

        synchronized ( tileFiles )
        {
            TileFile tileFile = getTileFile( x, y, z, type | 0x80, fname );

            if ( tileFile != null ) {
                return tileFile.write( x, y, tile );
            }
        }

        return false;
    }

    /**
     * Renames record index, or with a null name stamps its time once as updateRecord does; false
     * when the catalogue is not writable, cannot be opened or the update fails.
     */
    public static boolean setMapName( MapProjection mapProjection, int index, String name )
    {
        File fp = mapInfoFile(mapProjection);

        if ( ! fp.canWrite() ) return false;

        FileMap.MapFile mapInfo = new FileMap.MapFile( fp );

        if ( ! mapInfo.open("rw") )
            return false;

        boolean result = mapInfo.updateRecord( index, name );

        mapInfo.close();
        return result;
    }
}
