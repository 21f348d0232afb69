/*
 * Drives the track list's export to a picked document and its import from a picked document under
 * Robolectric, and also calls GpxParser directly on GPX whose attributes are reordered or missing.
 * Tests put tracks in place through TrackFixtures. They then read results back from TrackFileStore
 * as 32-byte point records and from MemoDb as waypoints. In each record the time sits at offset 0,
 * the longitude and latitude are E7 integers at offsets 4 and 8, and the altitude is a float at
 * offset 20. Export and import finish only after the main looper runs, so waitFor polls for the
 * "완료" toast while idling it.
 */
package app.zaltevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;
import android.view.Menu;

import com.brilanix.android.nadeuli.mapviewer.TrackFixtures;
import com.brilanix.android.nadeuli.mapviewer.TrackList;
import com.brilanix.android.nadeuli.util.ProgressDialogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.storage.MemoDb;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;

/** Export to a picked file and import of GPX and KML files from the track list; the parsers on malformed input. */
@RunWith(RobolectricTestRunner.class)
public class GpxKmlTest {
    /**
     * Rebuilt whenever fixtures change after start, so that the list is created from the current
     * stored tracks.
     */
    private TrackList list;

    @Before
    public void start() {
        // Runs before the activity is built, so the list is created from the fixture state.
        TrackFixtures.reset();
        list = Robolectric.buildActivity(TrackList.class).setup().get();
    }

    @Test
    public void exportedGpxReadsBackThroughImport() throws Exception {
        // The track and waypoint are stored after start built the activity, which is why the
        // activity is rebuilt below.
        int id = TrackFixtures.addTrack("둘레길", null, TrackFixtures.walk(6, 1700000000L));
        TrackFixtures.addWaypoint(id, "쉼터", 127.0, 37.5002, 1700000020000L);
        // addWaypoint is given no altitude here, so one is set on the stored memo and written
        // back; the export must then carry an ele element.
        MemoDb.MemoItem wpt = MemoDb.getMemos(id)[0];
        wpt.alt = 123.5f;
        MemoDb.updateMemo(wpt.id, wpt);
        list = Robolectric.buildActivity(TrackList.class).setup().get();

        // 내보내기 -> GPX -> the file the user picks
        trackMenuExport(0);
        // The export asks the system to create a document, and the suggested title is the track
        // name plus ".gpx".
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("둘레길.gpx", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri gpx = Uri.parse("content://documents/둘레길.gpx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver sends whatever is written to this Uri into the byte buffer, so the
        // exported text can be inspected and imported again.
        shadowOf(list.getContentResolver()).registerOutputStream(gpx, written);
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gpx));
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("완료", ShadowToast.getTextOfLatestToast());
        String text = written.toString("UTF-8");
        assertTrue(text, text.contains("<trkpt") && text.contains("쉼터"));
        // GPX 1.1 order of a waypoint's children: ele, time, name
        assertTrue(text, text.matches("(?s).*<wpt [^>]*><ele>123\\.5</ele><time>[^<]+</time><name>쉼터</name>.*"));

        // The same bytes are imported under the same Uri, so importFile expects the new track to
        // be named "둘레길" as well.
        int imported = importFile(gpx, written.toByteArray());
        ByteBuffer a = TrackFileStore.readTrack(id), b = TrackFileStore.readTrack(imported);
        assertEquals(a.capacity(), b.capacity());
        // Compares every 32-byte record. Time must match exactly, while longitude and latitude may
        // differ by one unit of the E7 integer (1e-7 degree) and altitude by 0.01.
        for (int off = 0; off < a.capacity(); off += 32) {
            assertEquals(a.getInt(off), b.getInt(off));           // time
            assertEquals(a.getInt(off + 4), b.getInt(off + 4), 1); // lon
            assertEquals(a.getInt(off + 8), b.getInt(off + 8), 1); // lat
            assertEquals(a.getFloat(off + 20), b.getFloat(off + 20), 0.01);
        }
        MemoDb.MemoItem back = MemoDb.getMemos(imported)[0];
        assertEquals("쉼터", back.title);
        assertEquals(123.5f, back.alt, 0.01);
        // The waypoint's millisecond time survives the round trip unchanged.
        assertEquals(1700000020000L, back.time);
    }

    @Test
    public void kmlImportWithoutAltitude() throws Exception {
        // Three LineString coordinates, of which only the second has an altitude (250); the Point
        // placemark becomes a waypoint.
        int id = importFile(Uri.parse("content://documents/능선.kml"), ("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>능선</name>"
                + "<Placemark><name>길</name><LineString><coordinates>127.0,37.5 127.001,37.501,250 127.002,37.502</coordinates></LineString></Placemark>"
                + "<Placemark><name>바위</name><Point><coordinates>127.001,37.501</coordinates></Point></Placemark>"
                + "</Document></kml>").getBytes(StandardCharsets.UTF_8));
        ByteBuffer points = TrackFileStore.readTrack(id);
        // Three coordinates give three 32-byte records, 96 bytes in all.
        assertEquals(3 * 32, points.capacity());
        // The third longitude, 127.002, is stored as 127.002 × 1e7 = 1270020000.
        assertEquals(1270020000, points.getInt(2 * 32 + 4));
        assertEquals(250f, points.getFloat(32 + 20), 0);
        // A coordinate with no altitude reads back as 0.
        assertEquals(0f, points.getFloat(2 * 32 + 20), 0);
        assertEquals("바위", MemoDb.getMemos(id)[0].title);
    }

    @Test
    public void gpxWithAttributesInAnyOrderOrMissing() throws Exception {
        // lon comes before lat, sym and src are attributes the parser must skip, and one wpt and
        // one trkpt have no lon.
        String gpx = "<gpx><wpt lon=\"127.5\" lat=\"37.25\" sym=\"x\"><name>A</name><ele>55</ele></wpt><wpt lat=\"37.0\"><name>B</name></wpt>"
                + "<trk><trkseg><trkpt lon=\"127.1\" lat=\"37.1\" src=\"gps\"/><trkpt lat=\"37.2\"/><trkpt lon=\"127.3\" lat=\"37.3\"/></trkseg></trk></gpx>";
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(gpx));
        ProgressDialogHelper progress = new ProgressDialogHelper(list);
        // Called without the menu; the id of the track the parser makes is left in
        // progress.importedTrackId.
        GpxParser.parseGpx(p, "broken", progress);
        int id = progress.importedTrackId;
        ByteBuffer points = TrackFileStore.readTrack(id);
        // All three trkpt give a record, including the one with no lon; only the complete first
        // and third are checked.
        assertEquals(3 * 32, points.capacity());
        // 127.1 × 1e7 = 1271000000 and 37.1 × 1e7 = 371000000.
        assertEquals(1271000000, points.getInt(4));
        assertEquals(371000000, points.getInt(8));
        assertEquals(373000000, points.getInt(2 * 32 + 8));
        MemoDb.MemoItem[] memos = MemoDb.getMemos(id);
        // Both wpt are kept. A's lon comes from an attribute written before lat, and its ele from
        // a child element that follows name.
        assertEquals(2, memos.length);
        assertEquals(127.5, memos[0].lon, 1e-9);
        assertEquals(55f, memos[0].alt, 0);
    }

    /** 가져오기 in the list's menu, the picked file, then the new track of the group "가져온 트랙". */
    private int importFile(Uri file, byte[] content) {
        shadowOf(list.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(content));
        // Counting first means a toast shown earlier in the same test, such as the export's, does
        // not end the wait.
        int toasts = ShadowToast.shownToastCount();
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.getItem(0)); // 가져오기
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("완료", ShadowToast.getTextOfLatestToast());
        // Ordered by _id descending, so the first entry is the most recently made track of the
        // import group.
        TrackList.TrackEntry[] made = TrackDatabase.queryTracks("grp=?", new String[]{"가져온 트랙"}, "_id DESC");
        assertNotNull(made[0]);
        // The expected name is the last path segment up to its last dot: "능선.kml" gives "능선".
        assertEquals(file.getLastPathSegment().substring(0, file.getLastPathSegment().lastIndexOf('.')), made[0].name);
        return made[0].trackId;
    }

    /**
     * Long-presses the list's second visible child, picks the context menu's 내보내기, then the format
     * at formatIndex (0 is GPX in the export test). The looper is idled between steps so each
     * dialog is showing before getLatestDialog reads it.
     */
    private void trackMenuExport(int formatIndex) {
        android.widget.ExpandableListView view = list.findViewById(com.brilanix.android.nadeuli.R.id.track_list);
        view.showContextMenuForChild(view.getChildAt(1));
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1); // 내보내기
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(formatIndex);
    }

    /**
     * Tries up to 200 rounds of a 25 ms sleep plus a main-looper idle, about 5 s in all, then
     * asserts the condition so that a wait that never ends fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Idling runs the work left on the main looper, such as showing the toast.
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
