package app.map;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: writes a small mapsforge binary map file (format version 3, after the published
 * "Specification: Mapsforge Binary Map File Format") holding one way, a straight line between two
 * points, tagged highway=primary. One sub-file covers zoom 0-21 at base zoom 12.
 */
public final class MapFileWriter {
    private static final byte BASE_ZOOM = 12, MIN_ZOOM = 0, MAX_ZOOM = 21;

    private MapFileWriter() {
    }

    /** The way runs from (lat1, lon1) to (lat2, lon2); the bounding box is the way's, padded by pad degrees. */
    public static void write(File file, double lat1, double lon1, double lat2, double lon2, double pad) throws IOException {
        double minLat = Math.min(lat1, lat2) - pad, maxLat = Math.max(lat1, lat2) + pad;
        double minLon = Math.min(lon1, lon2) - pad, maxLon = Math.max(lon1, lon2) + pad;
        int left = tileX(minLon), right = tileX(maxLon), top = tileY(maxLat), bottom = tileY(minLat);
        int blocks = (right - left + 1) * (bottom - top + 1);

        // sub-file: the tile index (5 bytes per block), then each block with the way in it
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer index = ByteBuffer.allocate(5 * blocks);
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                long offset = 5L * blocks + data.size();
                index.put((byte) (offset >> 32)).putInt((int) offset);
                data.write(block(micro(tileLat(y)), micro(tileLon(x)), lat1, lon1, lat2, lon2));
            }
        }
        byte[] subFile = concat(index.array(), data.toByteArray());

        ByteArrayOutputStream h = new ByteArrayOutputStream();
        ByteBuffer fixed = ByteBuffer.allocate(4 + 8 + 8 + 16 + 2);
        fixed.putInt(3);                    // file version
        fixed.putLong(0);                   // file size, set below
        fixed.putLong(System.currentTimeMillis());
        fixed.putInt(micro(minLat)).putInt(micro(minLon)).putInt(micro(maxLat)).putInt(micro(maxLon));
        fixed.putShort((short) 256);        // tile size
        h.write(fixed.array());
        string(h, "Mercator");
        h.write(0);                         // flags: no optional fields
        h.write(new byte[]{0, 0});          // no POI tags
        h.write(new byte[]{0, 1});          // one way tag
        string(h, "highway=primary");
        h.write(1);                         // one zoom interval
        int headerEnd = 20 + 4 + h.size() + 3 + 16;
        ByteBuffer interval = ByteBuffer.allocate(19);
        interval.put(BASE_ZOOM).put(MIN_ZOOM).put(MAX_ZOOM).putLong(headerEnd).putLong(subFile.length);
        h.write(interval.array());

        byte[] header = h.toByteArray();
        ByteBuffer.wrap(header).putLong(4, headerEnd + subFile.length);
        ByteBuffer out = ByteBuffer.allocate(headerEnd + subFile.length);
        out.put("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        out.putInt(header.length).put(header).put(subFile);
        Files.write(file.toPath(), out.array());
    }

    /** One tile block: the zoom table (the way counted from the lowest zoom), then the way. */
    private static byte[] block(int tileLat, int tileLon, double lat1, double lon1, double lat2, double lon2) throws IOException {
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        way.write(new byte[]{(byte) 0xff, (byte) 0xff});  // in every sub tile
        way.write((5 << 4) | 1);                           // layer 0, one tag
        unsigned(way, 0);                                  // tag 0: highway=primary
        way.write(0);                                      // no name etc., one block, single delta
        unsigned(way, 1);                                  // one coordinate block
        unsigned(way, 2);                                  // two nodes
        signed(way, micro(lat1) - tileLat);
        signed(way, micro(lon1) - tileLon);
        signed(way, micro(lat2) - micro(lat1));
        signed(way, micro(lon2) - micro(lon1));

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            unsigned(b, 0);                                // POIs
            unsigned(b, z == MIN_ZOOM ? 1 : 0);            // ways
        }
        unsigned(b, 0);                                    // first way offset: no POIs before it
        unsigned(b, way.size());
        b.write(way.toByteArray());
        return b.toByteArray();
    }

    private static int tileX(double lon) {
        return (int) Math.floor((lon + 180) / 360 * (1 << BASE_ZOOM));
    }

    private static int tileY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return (int) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (1 << BASE_ZOOM));
    }

    private static double tileLon(int x) {
        return x * 360.0 / (1 << BASE_ZOOM) - 180;
    }

    private static double tileLat(int y) {
        double n = Math.PI - 2 * Math.PI * y / (1 << BASE_ZOOM);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    private static void unsigned(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7f) != 0) {
            out.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    private static void signed(ByteArrayOutputStream out, int v) {
        int a = Math.abs(v);
        while ((a & ~0x3f) != 0) {
            out.write((a & 0x7f) | 0x80);
            a >>>= 7;
        }
        out.write(v < 0 ? a | 0x40 : a);
    }

    private static void string(ByteArrayOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        unsigned(out, b.length);
        out.write(b);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
