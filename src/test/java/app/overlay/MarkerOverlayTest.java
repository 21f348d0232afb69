/*
 * Tests marker overlays on the map view of a running viewer activity: a long press with no
 * markers, the projection of a dragged marker after another is selected, and the distance label
 * after a drag. Each test starts the viewer against the local tile server and takes its map view
 * by id 100. Overlays draw onto a small off-screen canvas, which fills in the markers' screen
 * points before a drag or selection is tried. Two tests end with a tap at (9999, 9999).
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;

import com.brilanix.android.nadeuli.mapviewer.MapScreenStartTest;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.maps.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import geo.map.E7Point;
import geo.map.MapProviderRegistry;
import stubs.TileServer;

/** Marker overlays on the map view: long presses, drags, selection in code and the distance label. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkerOverlayTest {
    private TileServer tiles;
    private MapView map;
    /**
     * Only a drawing target; its pixels are never checked.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));

    @Before
    public void prepare() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        // The map view is looked up by the numeric id 100 it has inside the viewer.
        map = Robolectric.buildActivity(NMapViewer.class).setup().get().findViewById(100);
    }

    @After
    public void stopServer() {
        if (tiles != null) tiles.stop();
    }

    /** An overlay that takes long presses, with a 20x20 marker of the given flags on the map centre. */
    private MarkerOverlay overlayWithCentreMarker(int flags) {
        MarkerOverlay overlay = new MarkerOverlay(new MarkerSet(2));
        // The marker goes on the current map centre, so dragging from the screen centre finds it.
        E7Point c = map.getMapViewPosition().getCenterLatLong();
        ShapeDrawable icon = new ShapeDrawable();
        icon.setIntrinsicWidth(20);
        icon.setIntrinsicHeight(20);
        // addMarker takes longitude before latitude.
        overlay.markers.addMarker(c.longitude, c.latitude, "", icon).flags = flags;
        // An empty listener, set so the overlay takes long presses.
        overlay.setLongPressListener((o, marker, position) -> { });
        return overlay;
    }

    /** Drags the marker standing on the centre 60 px right and 40 px down. */
    private boolean dragCentreMarker(MarkerOverlay overlay) {
        // Returns whether the overlay picked up and moved a marker; both callers assert true.
        return overlay.selectAtScreenPoint(new float[]{0, -10, 60, 40}, map, false);
    }

    @Test
    public void longPressOnAnEmptyOverlayIsIgnored() {
        // Passes as long as the long press on an overlay with no markers throws nothing.
        new MarkerOverlay(new MarkerSet(1)).onLongPress(new Point(5, 5), map);
    }

    @Test
    public void draggedMarkerIsProjectedAgainAfterAnotherIsSelected() {
        MarkerOverlay overlay = overlayWithCentreMarker(2);
        Marker other = overlay.markers.addMarker(127.0, 37.5, "", overlay.markers.markers.get(0).icon);
        other.flags = 1;
        Marker dragged = overlay.markers.markers.get(0);
        // Drawing first fills in the screen points the drag needs.
        overlay.draw(canvas, map);
        assertTrue(dragCentreMarker(overlay));
        overlay.select(other, map);
        overlay.draw(canvas, map);
        Point expected = new Point();
        // The expected point is a fresh projection of the dragged marker's stored position at the
        // current zoom; the marker's screenPoint must match it after the next draw.
        MapProviderRegistry.provider.fillTileRange(dragged.geoPoint, expected, map.getZoomLevel());
        assertEquals(expected, dragged.screenPoint);
        overlay.onTap(new Point(9999, 9999), map, false);
    }

    @Test
    public void distanceLabelFollowsItsDraggedMarker() throws Exception {
        // Flags 4 and 2 combined, value 6.
        MarkerOverlay overlay = overlayWithCentreMarker(4 | 2);
        overlay.draw(canvas, map);
        // The label text before the drag, for comparison after it.
        String before = distanceText();
        assertTrue(dragCentreMarker(overlay));
        overlay.draw(canvas, map);
        overlay.draw(canvas, map);
        assertNotEquals(before, distanceText());
        overlay.onTap(new Point(9999, 9999), map, false);
    }

    private static String distanceText() throws Exception {
        // The label is a private static field, read by reflection with a null target.
        Field f = MarkerOverlay.class.getDeclaredField("distanceText");
        f.setAccessible(true);
        return (String) f.get(null);
    }
}
