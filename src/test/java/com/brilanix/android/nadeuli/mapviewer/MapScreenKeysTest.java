/*
 * Robolectric tests of the map activity's controls: short and long presses of the volume keys, the
 * zoom buttons and zoom menu, the location button's three modes and its SMS long press, which
 * SmsReceiver reads back, the memo button, and the coordinate and status texts. prepare gives
 * every test a tile server starting at level 12 and enabled GPS, and stopServer stops that server.
 * start, settle and field come from MapScreenMenuTest. The zoom level is read through the static
 * ZoomControlsOverlay.getCurrentZoom, and location modes are identified by the drawable resource
 * behind the location button.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static com.brilanix.android.nadeuli.mapviewer.MapScreenMenuTest.field;
import static com.brilanix.android.nadeuli.mapviewer.MapScreenMenuTest.settle;
import static com.brilanix.android.nadeuli.mapviewer.MapScreenMenuTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.memo.MemoEdit;
import com.brilanix.android.nadeuli.memo.MemoList;
import com.brilanix.android.nadeuli.util.SmsReceiver;
import com.brilanix.maps.android.maps.MapView;
import com.brilanix.maps.android.maps.ZoomControlsOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import stubs.TileServer;

/** Volume keys, zoom controls, the location and memo buttons and the texts of the map screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenKeysTest {
    private TileServer tiles;

    @Before
    public void prepare() throws Exception {
        // Level 12 is the starting zoom that the key and button tests count from.
        tiles = MapScreenStartTest.prepareStart(12);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location must be enabled with the GPS provider on, otherwise the location button cannot
        // leave its off mode.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopServer() {
        if (tiles != null) tiles.stop();
    }

    /**
     * Sends a key down, then an up at +700 ms. For a long press it also sends a repeat of the down
     * at +600 ms with repeat count 1 and FLAG_LONG_PRESS, which is what separates a long press
     * from a short one here.
     */
    private static void press(NMapViewer a, int key, boolean longPress) {
        long t = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, key, 0);
        a.dispatchKeyEvent(down);
        if (longPress) a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + 600, 1, KeyEvent.FLAG_LONG_PRESS));
        a.dispatchKeyEvent(new KeyEvent(t, t + 700, KeyEvent.ACTION_UP, key, 0));
    }

    /**
     * Returns the resource id the button's drawable was created from, so modes can be compared
     * with R.drawable constants.
     */
    private static int icon(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void volumeKeysZoomAndLongPressesToggleFullScreenAndLocationMode() throws Exception {
        NMapViewer a = start();
        settle(a);
        assertEquals(12, ZoomControlsOverlay.getCurrentZoom());
        // A short volume-up press zooms 12 to 13, and the action bar title ends with the new level
        // in parentheses.
        press(a, KeyEvent.KEYCODE_VOLUME_UP, false);
        assertEquals(13, ZoomControlsOverlay.getCurrentZoom());
        assertTrue(a.getActionBar().getTitle().toString().endsWith("(13)"));
        settle(a);
        press(a, KeyEvent.KEYCODE_VOLUME_DOWN, false);
        assertEquals(12, ZoomControlsOverlay.getCurrentZoom());
        settle(a);

        // A long press of volume up leaves the zoom at 12 and instead sets FLAG_FULLSCREEN and
        // hides the action bar; a second long press clears the flag again.
        press(a, KeyEvent.KEYCODE_VOLUME_UP, true);
        assertEquals(12, ZoomControlsOverlay.getCurrentZoom());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(a.getActionBar().isShowing());
        press(a, KeyEvent.KEYCODE_VOLUME_UP, true);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ImageButton location = a.findViewById(R.id.locationButton);
        int before = icon(location);
        // A long press of volume down changes the location button's mode icon and leaves the zoom
        // unchanged.
        press(a, KeyEvent.KEYCODE_VOLUME_DOWN, true);
        assertTrue(before != icon(location));
        assertEquals(12, ZoomControlsOverlay.getCurrentZoom());
    }

    @Test
    public void zoomControlsAndScreenZoomIn() throws Exception {
        NMapViewer a = start();
        MapView map = a.findViewById(100);
        // screen_zoomin (on unless turned off) draws the tiles twice their size, as MapSave does
        assertEquals(1, map.getDigitalZoomIn());
        settle(a);
        // The zoom buttons are looked up inside the map view and step the level by one each way.
        map.findViewById(R.id.zoom_in).performClick();
        assertEquals(13, ZoomControlsOverlay.getCurrentZoom());
        settle(a);
        map.findViewById(R.id.zoom_out).performClick();
        assertEquals(12, ZoomControlsOverlay.getCurrentZoom());
        settle(a);

        // The zoom menu item turns screen_zoomin off, and it stores the preference as false and
        // leaves both the digital zoom and ZoomControlsOverlay.baseZoom at 0.
        shadowOf(a).clickMenuItem(R.id.menuZoom);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("screen_zoomin", true));
        assertEquals(0, map.getDigitalZoomIn());
        assertEquals(0, ZoomControlsOverlay.baseZoom);
    }

    @Test
    public void locationButtonCyclesOffFollowCompass() {
        NMapViewer a = start();
        ImageButton b = a.findViewById(R.id.locationButton);
        MapView map = a.findViewById(100);
        // Whatever mode the button starts in, at most three clicks reach off, because the modes go
        // round in a cycle of three.
        for (int i = 0; i < 3 && icon(b) != R.drawable.location_off; i++) b.performClick();
        assertEquals(R.drawable.location_off, icon(b));

        b.performClick();
        assertEquals(R.drawable.location_follow, icon(b));
        // In follow mode location updates are requested without rotation; compass mode adds
        // auto-rotation; off stops both.
        assertTrue(map.mapOverlay.isRequestingUpdates());
        assertFalse(map.isAutoRotate());
        b.performClick();
        assertEquals(R.drawable.location_compass, icon(b));
        assertTrue(map.isAutoRotate());
        b.performClick();
        assertEquals(R.drawable.location_off, icon(b));
        assertFalse(map.mapOverlay.isRequestingUpdates());
        assertFalse(map.isAutoRotate());

        // with every provider off a tap only tells so: the mode and the icon stay off
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, false);
        b.performClick();
        assertEquals(R.drawable.location_off, icon(b));
        // GPS is switched back on so the compass menu item below can turn the location mode on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // the menu's map rotation switches straight to compass and back to follow
        shadowOf(a).clickMenuItem(R.id.menuCompass);
        assertEquals(R.drawable.location_compass, icon(b));
        shadowOf(a).clickMenuItem(R.id.menuCompass);
        assertEquals(R.drawable.location_follow, icon(b));
    }

    /** An SMS-DELIVER PDU with a UCS-2 body, as the phone hands it to SmsReceiver. */
    private static byte[] deliverPdu(String text) {
        // The text goes into the PDU as UTF-16BE bytes, two per character, after fixed header
        // bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);
        o.write(0x04);
        o.writeBytes(new byte[]{0x0B, (byte) 0x81, 0x10, 0x10, 0x32, 0x54, 0x76, (byte) 0xF8});
        o.writeBytes(new byte[]{0x00, 0x08, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
        // The body length is written as a single byte counting octets, so "가나" gives 4.
        o.write(body.length);
        o.writeBytes(body);
        return o.toByteArray();
    }

    @Test
    public void locationLongPressSendsCentreBySmsThatSmsReceiverReads() throws Exception {
        ActivityController<NMapViewer> c = Robolectric.buildActivity(NMapViewer.class).setup();
        NMapViewer a = c.get();
        // The long press starts an ACTION_SENDTO intent whose sms_body holds the map centre as
        // latitude and longitude with six decimals, followed by a bracketed placeholder.
        a.findViewById(R.id.locationButton).performLongClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String text = sms.getStringExtra("sms_body");
        assertEquals("위도: 37.566609 경도: 126.978371 [내용]", text);

        // The same text is fed back as a PDU in the "pdus" extra. The receiver starts NMapViewer
        // with "lat" and "lon" parsed back to the same six-decimal values.
        new SmsReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("pdus", new Object[]{deliverPdu(text)}));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NMapViewer.class.getName(), open.getComponent().getClassName());
        assertEquals(37.566609, open.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(126.978371, open.getDoubleExtra("lon", 0), 1e-9);
        // Handing that intent to the running activity through newIntent creates its alarm point
        // overlay.
        c.newIntent(open);
        assertNotNull(field(a, "alarmPointOverlay"));
    }

    @Test
    public void memoButtonOpensNewMemoAndLongPressTheMemosOnScreen() throws Exception {
        ActivityController<NMapViewer> c = Robolectric.buildActivity(NMapViewer.class).setup();
        NMapViewer a = c.get();
        // A tap opens MemoEdit at the map centre with useGps set and trackid -1.
        a.findViewById(R.id.memoButton).performClick();
        Intent memo = shadowOf(a).getNextStartedActivity();
        assertEquals(MemoEdit.class.getName(), memo.getComponent().getClassName());
        assertEquals(37.566609, memo.getDoubleExtra("lat", 0), 1e-6);
        assertEquals(126.978371, memo.getDoubleExtra("lon", 0), 1e-6);
        assertTrue(memo.getBooleanExtra("useGps", false));
        assertEquals(-1, memo.getIntExtra("trackid", 0));

        // a memo shown from the memo list (memo_* extras) lies under the screen, one far away does not
        c.newIntent(new Intent().putExtra("memo", 42).putExtra("memo_title", "샘터").putExtra("memo_lon", 126.98).putExtra("memo_lat", 37.567));
        c.newIntent(new Intent().putExtra("memo", 7).putExtra("memo_title", "먼곳").putExtra("memo_lon", 129.0).putExtra("memo_lat", 35.1));
        // The near memo is sent again with the same id 42. The long press must still list "42"
        // only once, and the far memo not at all.
        c.newIntent(new Intent().putExtra("memo", 42).putExtra("memo_title", "샘터").putExtra("memo_lon", 126.98).putExtra("memo_lat", 37.567));
        settle(a);
        a.findViewById(R.id.memoButton).performLongClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(MemoList.class.getName(), list.getComponent().getClassName());
        assertEquals("42", list.getStringExtra("idlist"));
    }

    @Test
    public void coordinateTextFollowsTheMapAndStatusTextTheFix() throws Exception {
        NMapViewer a = start();
        settle(a);
        MapView map = a.findViewById(100);
        TextView coordinate = a.findViewById(R.id.coordinateText);
        String before = coordinate.getText().toString();
        long t = SystemClock.uptimeMillis();
        // A drag of 150 px right and down from the view's centre moves the map, so the coordinate
        // text must change while keeping its latitude and longitude lines.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 150, y + 150, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 150, y + 150, 0));
        String after = coordinate.getText().toString();
        assertTrue(after, after.startsWith("위도:") && after.contains("\n경도:"));
        assertFalse(before.equals(after));

        // with the location shown, a GPS fix gives the altitude and the satellites
        a.findViewById(R.id.locationButton).performClick();
        // One click may not land on a mode that requests updates, depending on the mode left from
        // before, so a second click is made only in that case.
        if (!map.mapOverlay.isRequestingUpdates()) a.findViewById(R.id.locationButton).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        fix.setAltitude(321.5);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        // simulateLocation hands the fix to the listeners, and idling the main looper lets the
        // status text update before it is read; the altitude shows with one decimal and a metre
        // unit, followed by the satellites line.
        ShadowLooper.idleMainLooper();
        TextView status = a.findViewById(R.id.statusText);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("고도 : 321.5 m\n위성 :"));
        // Tapping the status text turns on the activity's private distanceMode flag, which is read
        // by reflection.
        status.performClick();
        assertEquals(true, field(a, "distanceMode"));
    }
}
