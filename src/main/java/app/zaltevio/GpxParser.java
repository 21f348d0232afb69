/*
 * Imports a GPX stream as a new track. A track row is inserted first, then a single pull-parser
 * pass does three things: it packs each trkpt into a 32-byte record in an 8 KiB buffer flushed to
 * TrackFileStore every 256 points, it collects each wpt as a memo, and it applies the metadata
 * time and a name-based flag to the track row. Parsing state is a set of in_* flags that say which
 * element's text is being read. Memos are inserted in one batch and the track is refreshed only
 * after the whole document is read. An exception from the parser or from number parsing propagates
 * after the track row has been created.
 */
package app.zaltevio;

import android.content.ContentValues;
import android.location.Location;

import com.brilanix.android.nadeuli.util.DateUtil;
import com.brilanix.android.nadeuli.util.ProgressDialogHelper;

import app.storage.MemoDb;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class GpxParser {

    public static void parseGpx(XmlPullParser p, String filename, ProgressDialogHelper progress) throws XmlPullParserException, IOException {
        List<ContentValues> confirmedMemos = new ArrayList<>();

        ContentValues v = new ContentValues();
        v.put("name", filename);
        v.put("flags", 2);
        v.put("grp", "가져온 트랙");
        int trackId = TrackDatabase.insertTrack(v);
        // A negative id means the insert failed, and nothing else is written. Otherwise the new id
        // is published on the progress helper.
        if( trackId < 0 ) {
            progress.appendMessage("트랙 생성 실패");
            return;
        }
        else progress.importedTrackId = trackId;

        int totalNum = 0;

        boolean in_trkpt = false;
        boolean in_ele = false;
        boolean in_time = false;
        boolean in_speed = false;
        boolean in_metadata = false;
        boolean in_name = false;
        boolean in_desc = false;
        boolean in_cmt = false;
        boolean in_accuracy = false;

        // Metadata time in milliseconds, held until the first track-level name arrives.
        long metaTime = 0;  // meta time
        String wptDescription=null; // waypoint description
        float speed = 0, accuracy = 0;
        float distance = 0;
        // Seconds of the last parsed point time, carried into later points that have no time
        // element.
        int time = 0;
        int eventType = p.getEventType();
        long lastProgressTime = 0;

        ContentValues values = null;
        // track values, applied at the first name outside of waypoints and metadata
        ContentValues updateValues = new ContentValues();

        // bit 1: new track, bit 2: new segment
        int segFlag = 3;
        // Byte offset of the record being filled. Records are written with absolute puts, so the
        // buffer position is set only just before a flush.
        int bufOffset = 0;
        // Passed to every writeTrack call so the store can tell the first chunk of this track from
        // later ones.
        boolean hasSavedOnce = false;

        ByteBuffer buffer = ByteBuffer.allocate(8192);
        Location cur = new Location("gpx");
        Location last = new Location("gpx");
        progress.appendMessage(totalNum + " coordinates");

        while(eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = p.getName();

            if( eventType == XmlPullParser.START_TAG ) {
                switch(tagName) {
                    case "trk":
                        // A trk start replaces any pending bits with bit 1 alone. The trkseg that
                        // usually follows adds bit 2, so a track's first point gets 3, and a later
                        // trkseg in the same track gives 2.
                        segFlag = 1;
                        break;
                    case "trkpt":
                        in_trkpt = true;

                        // set initial value
                        buffer.putInt(bufOffset, time);
                        // Speed, accuracy and elevation default to 0 and the time to the previous
                        // point's, because those child elements may be absent. Their text events
                        // fill these slots before the end tag advances bufOffset.
                        buffer.putFloat(bufOffset + 12, 0F);
                        buffer.putFloat(bufOffset + 16, 0F);
                        buffer.putFloat(bufOffset + 20, 0F);

                        for (int i = 0; i < p.getAttributeCount(); ++i) {
                            String attrName = p.getAttributeName(i);

                            if (attrName.equals("lat")) {
                                double lat = Double.parseDouble(p.getAttributeValue(i));
                                cur.setLatitude(lat);
                                // Stored as degrees times 10^7, truncated: 37.5665 becomes
                                // 375665000, and even ±180 becomes ±1800000000, which still fits
                                // in an int.
                                buffer.putInt(bufOffset + 8, (int)(lat * 10000000));
                            }
                            else if (attrName.equals("lon")) {
                                double lon = Double.parseDouble(p.getAttributeValue(i));
                                cur.setLongitude(lon);
                                buffer.putInt(bufOffset + 4, (int)(lon * 10000000));
                            }
                        }

                        // The jump from the previous point is added only within one track. A new
                        // trk starts without counting the gap, but a new trkseg still counts it.
                        // The total keeps growing across the whole file.
                        if( (segFlag & 1) == 0 ) {
                            distance += last.distanceTo(cur);
                        }
                        last.setLatitude(cur.getLatitude());
                        last.setLongitude(cur.getLongitude());

                        buffer.putFloat(bufOffset + 24, distance);
                        buffer.putInt(bufOffset + 28, segFlag);

                        totalNum++;
                        // Later points continue the segment until a trk or trkseg tag sets bits
                        // again.
                        segFlag = 0;

                        break;

                    case "wpt":
                        values = new ContentValues();
                        wptDescription=null;
                        for (int i = 0; i < p.getAttributeCount(); ++i) {
                            String attrName = p.getAttributeName(i);
                            if (attrName.equals("lat")) {
                                values.put("lat", Double.valueOf(p.getAttributeValue(i)));
                            }
                            else if(attrName.equals("lon")) {
                                values.put("lon", Double.valueOf(p.getAttributeValue(i)));
                            }
                        }
                        break;

                    case "name":
                        in_name = true;
                        break;

                    case "desc":
                        in_desc = true;
                        break;

                    case "cmt":
                        in_cmt = true;
                        break;

                    case "ele":
                        in_ele = true;
                        break;

                    case "time":
                        in_time = true;
                        break;

                    case "speed":
                        in_speed = true;
                        break;

                    case "accuracy":
                        in_accuracy = true;
                        break;

                    case "trkseg":
                        segFlag |= 2;
                        break;

                    case "metadata":
                        in_metadata = true;
                        break;

                    default:
                        break;
                }
            }
            else if( eventType == XmlPullParser.END_TAG ) {
                switch(tagName) {
                    case "trkpt":
                        bufOffset += 32;

                        // 8192 bytes hold exactly 256 records, and the position tells writeTrack
                        // how many bytes to take.
                        if (bufOffset >= 8192) {
                            buffer.position(bufOffset);
                            TrackFileStore.writeTrack(trackId, buffer, hasSavedOnce);
                            hasSavedOnce = true;
                            bufOffset = 0;
                        }
                        in_trkpt = false;
                        break;

                    case "wpt":
                        // values is null for a wpt end tag with no open waypoint, and nothing is
                        // added then.
                        if (values != null) {
                            if (wptDescription == null) {
                                wptDescription = "";
                            }
                            // These defaults give every memo a name and a non-null desc.
                            if (!values.containsKey("name")) {
                                values.put("name", "?");
                            }
                            values.put("desc", wptDescription);
                            values.put("track", trackId);
                            confirmedMemos.add(values);

                            // Waypoints count toward the progress total too.
                            totalNum++;
                            values = null;
                        }
                        break;

                    case "name":
                        in_name = false;
                        break;

                    case "desc":
                        in_desc = false;
                        break;

                    case "cmt":
                        in_cmt = false;
                        break;

                    case "ele":
                        in_ele = false;
                        break;

                    case "time":
                        in_time = false;
                        break;

                    case "speed":
                        in_speed = false;
                        break;

                    case "accuracy":
                        in_accuracy = false;
                        break;

                    case "metadata":
                        in_metadata = false;
                        break;

                    default:
                        break;
                }
            }
            else if( eventType == XmlPullParser.TEXT ) {
                String text = p.getText();
                // Point children take precedence over waypoint ones. Text inside a trkpt but
                // outside ele, time, speed or accuracy, such as whitespace, is ignored.
                if( in_trkpt ) {
                    if (in_ele) {
                        float ele = Float.parseFloat(text);
                        buffer.putFloat(bufOffset + 20, ele);
                    } else if (in_time) {
                        long t = DateUtil.parseDateTime(text);
                        // parseDateTime gives milliseconds, while the record keeps whole seconds
                        // in 32 bits.
                        time = (int)(t / 1000);
                        buffer.putInt(bufOffset, time);
                    } else if (in_speed) {
                        speed = Float.parseFloat(text);
                        buffer.putFloat(bufOffset + 12, speed);
                    } else if (in_accuracy) {
                        accuracy = Float.parseFloat(text);
                        buffer.putFloat(bufOffset + 16, accuracy);
                    }
                }
                else if( values != null ) {
                    // Waypoint time is kept in milliseconds as ctime, and elevation as alt. A desc
                    // always replaces an earlier cmt, so both the cmt-then-desc and desc-then-cmt
                    // orders end with the desc text.
                    if( in_time ) {
                        values.put("ctime", DateUtil.parseDateTime(text));
                    }
                    else if( in_ele ) {
                        values.put("alt", Float.parseFloat(text));
                    }
                    else if( in_name ) {
                        values.put("name", text);
                    }
                    else if( in_cmt ? wptDescription == null : in_desc ) {
                        // a comment is used only when no description came before
                        wptDescription = text;
                    }
                }
                else if( in_metadata ) {
                    // Only the metadata time is used; other metadata text, its name included, is
                    // skipped.
                    if( in_time ) {
                        metaTime = DateUtil.parseDateTime(text);
                    }
                }
                else if( updateValues != null && in_name ) {
                    // Runs once, at the first name outside points, waypoints and metadata, such as
                    // the trk name. The metadata time is applied only if it was read before this
                    // name. The name text itself is not stored.
                    if( metaTime != 0 ) {
                        updateValues.put("creationtime", metaTime);
                    }

                    if( text.startsWith("Navi_") ) {
                        // Overrides the flags value 2 that was given at insert.
                        updateValues.put("flags", 24);
                    }

                    if( updateValues.size() > 0 ) {
                        TrackDatabase.updateTrack(trackId, updateValues);
                    }

                    // Setting null disables this branch for the rest of the document.
                    updateValues = null;
                }
            }

            long now = System.currentTimeMillis();
            // Progress text is refreshed at most every 500 ms, checked on every parser event.
            if( (now - lastProgressTime) > 500 ) {
                progress.appendMessage(totalNum + " coordinates");
                lastProgressTime = now;
            }
            eventType = p.next();
        }

        // Writes the final partial chunk. For example, 300 points leave 44 records (1408 bytes)
        // after the flush at 256.
        if( bufOffset > 0 ) {
            buffer.position(bufOffset);
            TrackFileStore.writeTrack(trackId, buffer, hasSavedOnce);
        }

        // Memos are written in one batch, only after the whole document has been parsed.
        if( !confirmedMemos.isEmpty() ) {
            MemoDb.insertMemos(confirmedMemos);
        }

        // Runs after all points and memos for the track have been written.
        TrackDatabase.refreshTrack(trackId);
        progress.appendMessage("Done");
    }
}
