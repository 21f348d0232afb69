package app.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import com.brilanix.maps.android.maps.MapView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper class for managing draw order of the overlays.
 */
public final class OverlayManager {

    /**
     * Drawn by drawTop, outside the main pass. Non-marker overlays go here.
     */
    public final ArrayList<Overlay> topOverlays
            = new ArrayList<>(4);
    // Stuff drawn on every view update
    private final ArrayList<Overlay> mainOverlays
            = new ArrayList<Overlay>(4);

    private InfoBubble infoBubble = null;
    private MarkerOverlay itemOverlay = null;

    // -- Overlay operations --

    /**
     * Lets the main overlays draw their extra layer while a marker
     * is selected.
     */
    private void drawItemized(Canvas canvas, MapView mapView) {

        // The extra layers are drawn only while some marker is selected.
        if (MarkerOverlay.selectedMarker == null)
            return;

        for (Overlay layer: mainOverlays)
            layer.drawOverlay(canvas, mapView);
    }

    /**
     * Hides the info bubble.
     */
    public void hideInfoBubble() {

        setInfoBubble(null);
    }

    /**
     * Draws the enabled top overlays.
     */
    public void drawTop(Canvas canvas, MapView mapView) {

        for (Overlay layer: topOverlays) {
            if (layer.enabled)
                layer.draw(canvas, mapView);
        }
    }

    /**
     * Draws the main overlays that are not hidden, then the info bubble.
     * @param canvas    canvas to draw on
     * @param mapView   map viewer
     */
    public void drawAll(Canvas canvas, MapView mapView) {

        for (Overlay layer: mainOverlays)
            if (!layer.isHidden())
                layer.draw(canvas, mapView);
        // Point choices get some special treatment
        drawItemized(canvas, mapView);
        if (infoBubble != null)
            infoBubble.draw(canvas, mapView);
    }

    // -- operations for overlay manipulations --

    /**
     * Adds an overlay to this manager, at the given position if it is
     * in range, else at the end.
     * @param overlay   overlay to add
     * @param pos       position in draw order (0=bottom)
     */
    public void add(Overlay overlay, int pos) {

        // Icon overlays always go to the bottom of the main list, whatever pos is.
        if (overlay instanceof MarkerIconOverlay)
            mainOverlays.add(0, overlay);

        else if (overlay instanceof MarkerOverlay) {

            if (pos >= 0 && pos < mainOverlays.size())
                mainOverlays.add(pos, overlay);
            else
                mainOverlays.add(overlay);
            // The overlay whose first marker has flag 1 handles taps and drags
            MarkerOverlay lay = (MarkerOverlay) overlay;
            // Assumes the marker overlay has at least one marker; an empty list throws here.
            Marker marker = lay.markers.markers.get(0);
            // The latest added overlay whose first marker has flag 1 replaces any earlier one as
            // the overlay for long presses and drags.
            if ((marker.flags & 1) != 0)
                itemOverlay = lay;

        } else {

            if (pos >= 0 && pos < topOverlays.size())
                topOverlays.add(pos, overlay);
            else
                topOverlays.add(overlay);
        }
    }

    /**
     * Passes a tap to the main overlays, topmost first.
     * @param point coordinates of the click
     * @return whether one of the main overlays handled the tap
     */
    public boolean onTap(Point point, MapView mapView, boolean drag) {

        final ArrayList<Overlay> layers = mainOverlays;
        final int n = layers.size();
        // DO top layer first
        for (int i = n - 1; i >= 0; i--) {

            Overlay layer = layers.get(i);
            if (layer.onTap(point, mapView, drag)) {
                return true;
            }
        }
        // The long press reaches itemOverlay only when no main overlay took the tap.
        if (itemOverlay != null)
            itemOverlay.onLongPress(point, mapView);
        return false;
    }

    public boolean onDrag(float[] screenPoint, MapView view,
                          boolean uiActive) {

        if (itemOverlay != null)
            return itemOverlay.selectAtScreenPoint(screenPoint,
                    view, uiActive);
        return false;
    }

    /**
     * Handles the size change event for all overlays.
     * @param w 	new width of the map view
     * @param h 	new height of the map view
     */
    public void onSizeChanged(int w, int h) {

        Iterator it;
        for (it = topOverlays.iterator(); it.hasNext(); ) {

            Overlay nadeuliOverlay = (Overlay) it.next();
            nadeuliOverlay.onSizeChanged(w, h);
        }

        for (it = mainOverlays.iterator(); it.hasNext(); ) {

            Overlay nadeuliOverlay = (Overlay) it.next();
            nadeuliOverlay.onSizeChanged(w, h);
        }
    }

    /**
     * Removes all overlays
     */
    public void clear() {

        for (Overlay nadeuliOverlay: topOverlays)
            nadeuliOverlay.onDetach(this);
        topOverlays.clear();

        for (Overlay nadeuliOverlay: mainOverlays)
            nadeuliOverlay.onDetach(this);
        mainOverlays.clear();

        this.itemOverlay = null;
    }

    /**
     * Remove all top overlays
     */
    public void clearTop() {

        // Unlike clear, the top overlays are dropped without onDetach.
        topOverlays.clear();
    }

    /**
     * Removes a single overlay
     * @param overlay   overlay to remove
     */
    public void remove(Overlay overlay) {

        overlay.onDetach(this);
        if (overlay instanceof MarkerOverlay ||
                overlay instanceof MarkerIconOverlay) {
            mainOverlays.remove(overlay);
            if (itemOverlay == overlay)
                itemOverlay = null;
        }
        else
            topOverlays.remove(overlay);
    }

    /**
     * Removes all polyline overlays from the top overlays.
     */
    public void removeTransient() {

        for (Iterator<Overlay> it =
             topOverlays.iterator(); it.hasNext(); ) {

            Overlay overlay = it.next();
            if (overlay instanceof PolylineOverlay) {

                overlay.onDetach(this);
                it.remove();
            }
        }
    }

    /**
     * Removes all main overlays; only the inactive ones are detached.
     */
    public void clearMain() {

        // Active overlays are removed from the list but not detached.
        for (Overlay overlay: mainOverlays)
            if (!overlay.isActive())
                overlay.onDetach(this);
        mainOverlays.clear();
        this.itemOverlay = null;
    }

    /**
     * Replaces the info bubble, recycling the previous one.
     */
    void setInfoBubble(InfoBubble newBubble) {

        if (infoBubble != null)
            infoBubble.recycle();
        infoBubble = newBubble;
    }
}
