/*
 * Writes one stored track as GPX 1.1 XML. export loads the track's packed point records and stores
 * the track id and progress helper in fields, then writeTo drives writeGpx, which emits metadata
 * from TrackDatabase, waypoints from MemoDb, and a trk whose segments writeTrackSegments builds
 * from 32-byte records. The fields hold per-call state and each export overwrites them. trackName
 * must be set by writeMetadata before the segments are written, because split tracks reuse it.
 * Success comes back as a null return and any failure as a message string.
 */
package app.zaltevio;

import android.util.Xml;

import com.brilanix.android.nadeuli.util.DateUtil;
import com.brilanix.android.nadeuli.util.ProgressDialogHelper;

import app.storage.MemoDb;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class GpxExporter extends FileExporter {

    /**
     * Returns null on success, or a short message when no serializer is available; IOExceptions
     * propagate to export, which turns them into text.
     */
    private String writeTo(OutputStream os) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        if( serializer == null ) return "XmlSerializer fail";

        serializer.setOutput(os, "UTF-8");
        writeGpx(serializer);
        return null;
    }

    /**
     * Per-export state, set by export and writeGpx and read by the helper methods below.
     */
    private String trackName;
    private ByteBuffer points;
    private ProgressDialogHelper progress;
    private int trackId;

    /**
     * Streams point records as trkpt elements. Each 32-byte record holds time in seconds at 0,
     * longitude and latitude as degrees times 10^7 at 4 and 8, elevation as a float at 20, and
     * flags at 28. Flag bit 1 starts a new trk named trackName-N and bit 2 a new trkseg. The
     * caller has already opened a trk, so this method only opens and closes segments inside it.
     */
    private void writeTrackSegments(XmlSerializer serializer) throws IOException {
        serializer.text("\n");
        serializer.startTag("","trkseg");

        int size = points.capacity();
        long lastTime = 0;
        int segmentIndex = 0;

        int currentProgress = 0;
        // Progress counts records. An empty buffer leaves the max untouched and still emits one
        // empty trkseg.
        if( size > 0 ) progress.setMax(size / 32);

        for(int offset = 0; offset < size; offset += 32) {
            // Checked every 4096 bytes (128 records) and pushed only when the percentage changes.
            // For example, with 1000 records (32000 bytes), offset 4096 gives 12% and sets
            // progress to 128.
            if( (offset % 4096) == 0 ) {
                // update progress to ProgressDialog
                int newProgress = (offset * 100 / size);
                if( newProgress != currentProgress ) {
                    progress.setProgress(offset / 32);
                    currentProgress = newProgress;
                }
            }

            int flags = points.getInt(offset + 28);
            // The first record's flags are ignored because the enclosing trk and trkseg are
            // already open. Bit 1 wins over bit 2 when both are set.
            if (flags != 0 && offset != 0) {
                if ((flags & 1) != 0) {
                    // Split tracks are numbered from 1, so the second trk is named trackName-1.
                    ++segmentIndex;

                    serializer.text("\n");
                    serializer.endTag("", "trkseg");

                    serializer.text("\n");
                    serializer.endTag("", "trk");

                    serializer.text("\n");
                    serializer.startTag("", "trk");

                    serializer.startTag("", "name");
                    serializer.text(trackName + "-" + segmentIndex);
                    serializer.endTag("", "name");

                    serializer.text("\n");
                    serializer.startTag("", "trkseg");
                } else if ((flags & 2) != 0) {
                    serializer.text("\n");
                    serializer.endTag("", "trkseg");

                    serializer.text("\n");
                    serializer.startTag("", "trkseg");
                }
            }

            serializer.text("\n");
            serializer.startTag("","trkpt");

            // Coordinates are fixed-point degrees: a stored 375665000 becomes 37.5665.
            serializer.attribute(null, "lat", Double.toString(points.getInt(offset + 8) / 10000000.0));
            serializer.attribute(null, "lon", Double.toString(points.getInt(offset + 4) / 10000000.0));

            serializer.startTag("","ele");
            serializer.text(Float.toString(points.getFloat(offset + 20)));
            serializer.endTag("","ele");

            // time
            long rawTime = points.getInt(offset);
            // A zero time means the point repeats the previous non-zero time; until one is seen,
            // lastTime stays 0.
            if( rawTime != 0 ) lastTime = rawTime;
            // getInt sign-extends, so the mask reads the field as unsigned seconds: a stored -1
            // becomes 4294967295 rather than a negative time.
            long time = (lastTime) & 0xffffffffL;

            serializer.startTag("","time");
            Date date = new Date(time * 1000);
            // The shared static formatter is locked for each use, so concurrent callers don't
            // interleave inside it.
            synchronized (DateUtil.isoSecondsFormat) {
                serializer.text(DateUtil.isoSecondsFormat.format(date));
            }
            serializer.endTag("", "time");

            serializer.endTag("","trkpt");
        }

        serializer.text("\n");
        serializer.endTag("","trkseg");

        // Fills the bar even when the last percentage update was skipped.
        progress.setProgress(progress.getMax());
    }

    private void writeGpx(XmlSerializer serializer) throws IOException {
        serializer.startDocument("UTF-8", Boolean.TRUE);

        serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        serializer.setPrefix("gpx10", "http://www.topografix.com/GPX/1/0");

        serializer.text("\n");
        serializer.startTag("","gpx");

        serializer.attribute(null, "version", "1.1");
        serializer.attribute(null, "creator", "com.brilanix.android.nadeuli");
        serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/gpx/1/1/gpx.xsd");
        // The default namespace is written as a literal xmlns attribute while elements are started
        // with an empty namespace, so in the output they fall under it.
        serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");

        // Emitted in GPX order: metadata, then waypoints, then the track. trackName is set here,
        // before writeTrackSegments uses it for split-track names.
        trackName = writeMetadata(serializer);

        writeWaypoints(serializer);

        serializer.text("\n");
        serializer.startTag("","trk");
        serializer.startTag("","name");
        serializer.text(trackName);
        serializer.endTag("","name");

        // export never leaves points null, so an empty track still gets one empty trkseg.
        if( points != null ) writeTrackSegments(serializer);

        serializer.text("\n");
        serializer.endTag("", "trk");
        serializer.text("\n");
        serializer.endTag("","gpx");
        serializer.endDocument();
    }

    /**
     * Looks up the track name, with the creation time in milliseconds returned through a
     * one-element array. A missing track yields the name Unknown and no metadata element at all.
     */
    private String writeMetadata(XmlSerializer serializer) throws IOException {
        long[] creationTime = new long[1];
        String name = TrackDatabase.getTrackName(trackId, creationTime);
        if( name == null ) {
            name = "Unknown";
        }
        else {
            serializer.text("\n");
            serializer.startTag("", "metadata");

            serializer.startTag("", "time");
            Date date = new Date(creationTime[0]);
            synchronized (DateUtil.isoSecondsFormat) {
                serializer.text(DateUtil.isoSecondsFormat.format(date));
            }
            serializer.endTag("", "time");

            serializer.endTag("", "metadata");
        }

        return name;
    }

    private void writeWaypoints(XmlSerializer serializer) throws IOException {
        // Waypoints are the memos stored under the same track id; a null result writes none.
        MemoDb.MemoItem[] items = MemoDb.getMemos(trackId);
        if( items != null ) {
            for(MemoDb.MemoItem item:items) {
                serializer.text("\n");
                serializer.startTag("", "wpt");
                serializer.attribute(null, "lat", Double.toString(item.lat));
                serializer.attribute(null, "lon", Double.toString(item.lon));

                // Zero time and zero elevation mean "absent"; a waypoint at exactly 0 m loses its
                // ele. The children follow the GPX 1.1 order: ele, time, name, desc.
                if (item.alt != 0F) {
                    serializer.startTag("", "ele");
                    serializer.text(Float.toString(item.alt));
                    serializer.endTag("", "ele");
                }

                if (item.time != 0) {
                    serializer.startTag("", "time");
                    Date date = new Date(item.time);
                    synchronized (DateUtil.isoSecondsFormat) {
                        serializer.text(DateUtil.isoSecondsFormat.format(date));
                    }
                    serializer.endTag("", "time");
                }

                // name is emitted for every waypoint, left empty when the title is null, while
                // desc is left out for null content.
                serializer.startTag("", "name");
                if( item.title != null ) {
                    serializer.text(item.title);
                }
                serializer.endTag("", "name");

                if (item.content != null) {
                    serializer.startTag("", "desc");
                    serializer.text(item.content);
                    serializer.endTag("", "desc");
                }

                serializer.endTag("", "wpt");
            }
        }
    }

    @Override
    public String export(OutputStream os, int track, ProgressDialogHelper progress) {
        this.progress = progress;
        this.trackId = track;
        // A missing track file is treated as zero points rather than as an error.
        points = TrackFileStore.readTrack(trackId);
        if( points == null ) points = ByteBuffer.allocate(0);

        try {
            // Returns null on success, otherwise the exception text.
            return writeTo(os);
        }
        catch (Exception ex) {
            return ex.toString();
        }
    }

    @Override
    public String getMimeType() {
        return "application/gpx+xml";
    }

    @Override
    public String getExtension() {
        return ".gpx";
    }
};
