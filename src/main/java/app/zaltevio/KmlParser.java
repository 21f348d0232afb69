/*
 * Imports a KML stream as a new track in a single pull-parser pass. Coordinates inside a
 * Placemark's LineString become 32-byte point records, flushed to TrackFileStore every 256 points.
 * The first coordinate of a Placemark's Point becomes a memo named from the last name text seen. A
 * TimeStamp directly under Document sets the track's creation time. Elements are tracked with in_*
 * flags plus a depth counter, and the per-record flags mark where Placemarks and LineStrings
 * begin. Memos are inserted together and the track refreshed after the document ends; if the track
 * row can't be inserted, nothing is parsed.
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

public abstract class KmlParser {
    public static void parseKml(XmlPullParser p, String filename, ProgressDialogHelper progress) throws XmlPullParserException, IOException {
        List<ContentValues> confirmedMemos = new ArrayList<>();

        boolean in_coordinates = false;
        boolean in_document = false;
        boolean in_name = false;
        boolean in_timestamp = false;
        boolean in_when = false;
        boolean in_description = false;
        boolean in_point = false;
        boolean in_linestring = false;
        boolean in_placemark = false;
        boolean firstLineString = false;  // next LineString of the Placemark starts a new track
        // Text of the most recent name element at any level, consumed by the next Point and then
        // reset to null.
        String waypoint = null;
        String description=null; // Placemark description
        ContentValues updateValues = null;

        // Element nesting depth, reset to 2 at Document so that its children sit at 3 and their
        // children at 4.
        int depth = 0;
        float distance = 0;

        int pointNum = 0;

        // bit 1: new track, bit 2: new segment
        int segFlag = 3;

        // Holds 256 records of 32 bytes, in the same layout as GpxParser uses: time, lon, lat,
        // speed, accuracy, elevation, cumulative distance and flags.
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        int bufOffset = 0;
        boolean hasSavedOnce = false;

        Location cur = new Location("kml");
        Location last = new Location("kml");

        int eventType = p.getEventType();
        ContentValues v = new ContentValues();
        v.put("name", filename);
        v.put("flags", 2);
        v.put("grp", "가져온 트랙");
        int trackId = TrackDatabase.insertTrack(v);
        if( trackId < 0 ) {
            progress.appendMessage("트랙 생성 실패");
            return;
        }
        else progress.importedTrackId = trackId;
        progress.appendMessage(pointNum + " coordinates");

        // Point count at the last progress check, so the clock is read only after more than 100
        // new points.
        int lastPointNum = 0;
        long lastProgressTime = 0;

        while(eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = p.getName();

            if( eventType == XmlPullParser.START_TAG ) {
                ++depth;
                // name is handled before the Placemark check, so names at any level, including
                // Document and Folder, update waypoint.
                if( tagName.equals("name") ) {
                    in_name = true;
                }
                else if( in_placemark ) {
                    switch(tagName) {
                        case "coordinates":
                            in_coordinates = true;
                            break;
                        case "description":
                            in_description = true;
                            break;
                        case "Point":
                            in_point = true;
                            break;
                        case "LineString":
                            // The first LineString of a Placemark gets flags 3 (new track and
                            // segment), and later ones in the same Placemark get 2 (new segment).
                            if (firstLineString) {
                                firstLineString = false;
                                segFlag = 1;
                            }
                            segFlag |= 2;
                            in_linestring = true;
                            break;
                        default:
                            break;
                    }
                }
                else {
                    // Outside a Placemark only the Placemark, TimeStamp, when and Document start
                    // tags matter. A TimeStamp or when inside a Placemark is never flagged.
                    if( tagName.equals("Placemark") ) {
                        in_placemark = true;
                        firstLineString = true;
                    }
                    else if( tagName.equals("TimeStamp") ) {
                        in_timestamp = true;
                    }
                    else if( in_timestamp && tagName.equals("when") ) {
                        in_when = true;
                    }
                    else if( tagName.equals("Document") ) {
                        // Resetting depth makes the depth-4 check relative to Document, whatever
                        // wraps it.
                        in_document = true;
                        depth = 2;
                    }
                }
            }
            else if( eventType == XmlPullParser.END_TAG ) {
                --depth;
                if (tagName.equals("name")) {
                    in_name = false;
                } else if (in_placemark) {
                    switch(tagName) {
                        case "coordinates":
                            in_coordinates = false;
                            break;
                        case "description":
                            in_description = false;
                            break;
                        case "Point":
                            in_point = false;
                            break;
                        case "LineString":
                            in_linestring = false;
                            break;
                        case "Placemark":
                            in_placemark = false;
                            firstLineString = false;
                            break;
                        default:
                            break;
                    }
                } else {
                    if( tagName.equals("TimeStamp") ) {
                        in_timestamp = false;
                    }
                    else if( tagName.equals("when") ) {
                        in_when = false;
                    }
                    else if( tagName.equals("Document") ) {
                        in_document = false;
                    }
                }
            }
            else if( eventType == XmlPullParser.TEXT ) {
                String text = p.getText();
                if( in_coordinates ) {
                    // <coordinates> tag can have multiple coordinates sequence
                    String[] coords = text.split("[ \n\t]");
                    for (String coord : coords) {
                        // KML coordinates set longitude, latitude, altitude sequence
                        String[] tk = coord.split(",");
                        // lon,lat with an optional altitude
                        if (tk.length != 2 && tk.length != 3) continue;

                        // Each LineString coordinate becomes one record with time, speed and
                        // accuracy 0. GpxExporter treats time 0 as repeating the previous time.
                        if( in_linestring ) {
                            buffer.putInt(bufOffset, 0);
                            buffer.putFloat(bufOffset + 12, 0F);
                            buffer.putFloat(bufOffset + 16, 0F);

                            double lon = Double.parseDouble(tk[0]);
                            cur.setLongitude(lon);
                            // Degrees times 10^7, truncated, as in GpxParser: 126.978 becomes
                            // 1269780000.
                            buffer.putInt(bufOffset + 4, (int) (lon * 10000000));

                            double lat = Double.parseDouble(tk[1]);
                            cur.setLatitude(lat);
                            buffer.putInt(bufOffset + 8, (int) (lat * 10000000));

                            // A missing altitude is stored as 0.
                            float ele = tk.length == 3 ? Float.parseFloat(tk[2]) : 0F;
                            buffer.putFloat(bufOffset + 20, ele);

                            // Distance skips the jump to the first point of a new Placemark but
                            // counts the gap between LineStrings of one Placemark.
                            if ((segFlag & 1) == 0) {
                                distance += last.distanceTo(cur);
                            }

                            last.setLatitude(cur.getLatitude());
                            last.setLongitude(cur.getLongitude());
                            buffer.putFloat(bufOffset + 24, distance);
                            buffer.putInt(bufOffset + 28, segFlag);

                            bufOffset += 32;

                            // Flushes every 256 records; the position marks how many bytes to
                            // write.
                            if (bufOffset >= 8192) {
                                buffer.position(bufOffset);
                                TrackFileStore.writeTrack(trackId, buffer, hasSavedOnce);
                                bufOffset = 0;
                                hasSavedOnce = true;
                            }

                            ++pointNum;

                            segFlag = 0; // following points continue the current segment
                        }
                        else if( in_point) {
                            ContentValues values = new ContentValues();
                            values.put("lon", Double.valueOf(tk[0]));
                            values.put("lat", Double.valueOf(tk[1]));
                            if (waypoint != null) {
                                values.put("name", waypoint);
                                waypoint = null;
                            } else {
                                values.put("name", "?");
                            }
                            if (description != null) {
                                values.put("desc", description);
                                description = null;
                            } else {
                                values.put("desc", "");
                            }
                            values.put("track", trackId);
                            confirmedMemos.add(values);

                            ++pointNum;

                            in_point = false;
                        }

                        // Progress text is checked after more than 100 new points and shown at
                        // most every 500 ms.
                        if( (pointNum - lastPointNum) > 100 ) {
                            long now = System.currentTimeMillis();
                            if( (now - lastProgressTime) > 500 ) {
                                progress.appendMessage(pointNum + " coordinates");
                                lastProgressTime = now;
                            }
                            lastPointNum = pointNum;
                        }
                    }
                }
                else if( in_name ) {
                    waypoint = text;
                }
                else if( in_description ) {
                    // Leading and trailing spaces, tabs and newlines are trimmed.
                    description = text.replaceFirst("^[\n \t]*","").replaceFirst("[\n \t]*$","");
                }
                else if( in_when && in_document && depth == 4 ) {
                    // Only a when inside a TimeStamp that is a direct child of Document reaches
                    // depth 4, as in Document > TimeStamp > when; one under Document > Folder >
                    // TimeStamp sits at 5 and is skipped. Each match is written to the track row
                    // at once, so the last one wins.
                    Long when = DateUtil.parseDateTime(text);
                    updateValues = new ContentValues();
                    updateValues.put("creationtime", when);
                    TrackDatabase.updateTrack(trackId, updateValues);
                }
            }

            eventType = p.next();
        }

        // Writes the partial last chunk.
        if( bufOffset > 0 ) {
            buffer.position(bufOffset);
            TrackFileStore.writeTrack(trackId, buffer, hasSavedOnce);
        }

        // Memos go in one batch after parsing completes.
        if( !confirmedMemos.isEmpty() ) {
            MemoDb.insertMemos(confirmedMemos);
        }

        TrackDatabase.refreshTrack(trackId);
        progress.appendMessage("Done");
    }
}
