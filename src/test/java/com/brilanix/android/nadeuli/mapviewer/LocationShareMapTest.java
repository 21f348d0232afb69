/*
 * Drives the map activity and the location-sharing service through ShareFixture, which registers
 * members and their fixes, waits for the service's replies by code, and captures and delivers push
 * messages. The first test lets the map start the sharing service, queries the group from the
 * menu, reads the marker overlays through reflection, long-presses a member's marker and sends a
 * position by broadcast. The second test posts a "loc" message while the map is closed and again
 * while it is open, and checks the alarm marker each time. Each test creates its own tile server
 * and fixture, which tearDown stops.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.services.FcmMsgService;
import com.brilanix.android.nadeuli.services.LocShareService;
import com.brilanix.android.nadeuli.util.LocationUploader;
import com.brilanix.android.nadeuli.util.ShareFixture;
import com.brilanix.maps.android.maps.MapView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.overlay.Marker;
import app.overlay.MarkerOverlay;
import app.overlay.OverlayManager;
import geo.map.E7Point;
import geo.map.MapProviderRegistry;
import stubs.TileServer;

/** The group's positions on the map screen: the Query round trip, markers, long press, and "loc:" messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationShareMapTest {
    /**
     * Both are null until a test creates them, so tearDown only stops what a test got as far as
     * starting, even if an assertion failed midway.
     */
    private TileServer tiles;
    private ShareFixture share;

    @After
    public void tearDown() throws Exception {
        if (share != null) share.stop();
        if (tiles != null) tiles.stop();
    }

    /**
     * getDeclaredField only looks in the given class and not in its superclasses, so callers pass
     * the class that declares the field, such as NMapViewer.class or OverlayManager.class, rather
     * than the object's runtime class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private void startSharing() {
        Intent service;
        // Pops started services until the LocShareService intent is found, skipping any others the
        // app started first; if the queue runs out, the null intent makes getComponent throw.
        do service = shadowOf(share.app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(LocShareService.class.getName()));
        share.startService(service);
        // The service is only running once the fixture has seen its reply 'a'.
        share.awaitReply('a');
    }

    @Test
    public void queryFromTheMenuShowsTheGroupAsMarkers() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        share = new ShareFixture();
        // The age is in milliseconds: 20 * 60000 = 1,200,000 ms, so the first member's fix is
        // twenty minutes old.
        share.fix(127.0, 37.5, 20 * 60000); // last seen 20 minutes ago
        share.join("길동", 0xA1, "tokA");
        // Clearing the last known GPS location lets the next member join without any position.
        shadowOf((LocationManager) share.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        share.join("영희", 0xA2, "tokC"); // no position known
        // The name saved here for this device is the title the first marker carries later.
        ShareFixture.saveGroup("철수", true);
        share.fix(127.1, 37.6, 60000);
        NMapViewer map = Robolectric.buildActivity(NMapViewer.class).setup().get();
        startSharing(); // the map screen started the sharing service
        // At start the service shows a toast naming the member whose position is unknown.
        assertTrue(ShadowToast.showedToast("위치 모름 : 영희"));

        shadowOf(map).clickMenuItem(R.id.menu_share_query);
        // Reply code 81 answers the query, and the push that follows goes to the first member's
        // token with the word "query".
        share.awaitReply(81);
        assertEquals("tokA query", String.join(" ", share.awaitPush()));
        List<Marker> members = ((MarkerOverlay) field(map, NMapViewer.class, "shareOverlay")).markers.markers;
        // Only two markers exist, one for this device and one for the member with a fix; the
        // member without a position gets none.
        assertEquals(2, members.size());
        Marker me = members.get(0), other = members.get(1);
        assertEquals("철수 길동", me.title + " " + other.title);
        // The icons are compared by identity with IconCache entries 2 and 4, which tells this
        // device's marker apart from the other member's.
        assertTrue(field(me, Marker.class, "icon") == IconCache.get(2) && field(other, Marker.class, "icon") == IconCache.get(4));

        // a long press on a member's marker centres the map on it, one level below the most detailed
        MapView view = map.findViewById(100);
        // Drawing the map once into an off-screen bitmap is followed by reading other.screenPoint
        // to place the touch.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Screen x is half the view's width plus the marker's offset from the map centre; with a
        // width of 480 and a marker 30 px right of the centre, x is 270. The y value is placed 5
        // px higher.
        float x = view.getWidth() / 2f + other.screenPoint.x - view.getCenter().x;
        float y = view.getHeight() / 2f + other.screenPoint.y - view.getCenter().y - 5;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper for a second between down and up gives the long-press timer time
        // to fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0));
        E7Point centre = view.getMapViewPosition().getCenterLatLong();
        assertEquals(37.5, centre.getLatitudeE7() / 1E7, 1E-4);
        assertEquals(127.0, centre.getLongitudeE7() / 1E7, 1E-4);
        // The map must settle one level below the provider's maximum level.
        assertEquals(MapProviderRegistry.provider.getMaxLevel() - 1, view.getZoomLevel());

        // a second query (within ten minutes, the positions known) replaces the members' markers
        shadowOf(map).clickMenuItem(R.id.menu_share_query);
        // After reply 102, exactly one MarkerOverlay among the main overlays has this device's
        // name as its first title, so the earlier members' overlay was replaced rather than
        // stacked.
        share.awaitReply(102);
        List<?> layers = (List<?>) field(field(map, NMapViewer.class, "overlayManager"), OverlayManager.class, "mainOverlays");
        assertEquals(1, layers.stream().filter(l -> l instanceof MarkerOverlay
                && "철수".equals(((MarkerOverlay) l).markers.markers.get(0).title)).count());

        // cmd 67 with lon and lat asks the service to send that position; setPackage keeps the
        // broadcast inside the app. Reply 67 is followed by the success toast.
        share.app.sendBroadcast(new Intent("NadeuliShareLocSvc").putExtra("cmd", 67).putExtra("lon", 127.0)
                .putExtra("lat", 37.5).setPackage(share.app.getPackageName()));
        share.awaitReply(67);
        assertEquals("위치 보내기 성공", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locMessageFromAnotherMemberReachesTheMapAlsoWhenClosed() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        share = new ShareFixture();
        ShareFixture.saveGroup("철수", true);
        share.fix(127.1, 37.6, 60000);
        // Here the service is started directly, with no map screen open.
        share.startService(new Intent(share.app, LocShareService.class));
        share.awaitReply('a');
        // The push for a "loc" message is expected to go to this device's own Firebase token.
        String myToken = FirebaseMessaging.getInstance().getToken().getResult();
        share.join("길동", 0xA1, "tokA");
        long now = System.currentTimeMillis();
        assertTrue(LocationUploader.checkPresence(LocationUploader.buildLocationMessage(127.05, 37.55, now, "loc", "길동: 여기")));
        String[] push = share.awaitPush();
        assertEquals(myToken, push[0]);
        // The payload is delivered with no map open, so FcmMsgService has to keep it in
        // pendingIntent for the map to pick up later.
        share.deliver(push[1]); // while the map screen is closed
        assertNotNull(FcmMsgService.pendingIntent);

        NMapViewer map = Robolectric.buildActivity(NMapViewer.class).setup().get();
        // The map opened afterwards reads the pending message: the alarm marker carries the
        // message text, and the view is centred on its latitude.
        Marker marked = ((MarkerOverlay) field(map, NMapViewer.class, "alarmPointOverlay")).markers.markers.get(0);
        assertEquals("길동: 여기", marked.title);
        assertEquals(37.55, map.<MapView>findViewById(100).getMapViewPosition().getCenterLatLong().getLatitudeE7() / 1E7, 1E-4);

        assertTrue(LocationUploader.checkPresence(LocationUploader.buildLocationMessage(127.06, 37.56, now, "loc", "길동: 출발")));
        share.deliver(share.awaitPush()[1]); // while the map screen is open
        // Idling the main looper lets work posted by the delivery run before the overlay is read
        // again, and the marker's title must then be that of the newer message.
        shadowOf(Looper.getMainLooper()).idle();
        marked = ((MarkerOverlay) field(map, NMapViewer.class, "alarmPointOverlay")).markers.markers.get(0);
        assertEquals("길동: 출발", marked.title);
    }
}
