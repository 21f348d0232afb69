package app.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import com.brilanix.maps.android.maps.MapView;

/**
 * Interface for overlays: notifications and drawing functions.
 */
public abstract class Overlay {

    /**
     * Hidden overlays are skipped by OverlayManager.drawAll; enabled controls drawing among the
     * top overlays.
     */
    private boolean hidden;
    boolean enabled;
    boolean touchable;
    private boolean active;

    Overlay() {
    }

    /**
     * Called when this overlay is removed from its manager.
     *
     * @param manager overlay manager owning this overlay
     */
    public void onDetach(OverlayManager manager) {

        return; // Currently no-op implemented
    }

    /**
     * Draws active area of the overlay.
     */
    public abstract void draw(Canvas canvas, MapView mapView);

    /**
     * Extra layer drawn after all main overlays, and only while a marker is selected.
     */
    public void drawOverlay(Canvas canvas, MapView view) {

        return; // no-op by default
    }

    /**
     * Inspect if a tap event happened within this overlay.
     * @param point tap location on screen
     * @return tap location (approximately) within this overlay active area
     */
    public boolean onTap(Point point, MapView mapView, boolean drag) {

        return false;
    }

    boolean isHidden() {

        return hidden;
    }

    boolean isActive() {

        return active;
    }

    /**
     * Notifies all overlays about size change event.
     * @param w    new width
     * @param h    new height
     */
    public void onSizeChanged(int w, int h) {

        return; // no-op default implementation
    }

    /**
     * Set the active flag for this overlay. Active overlays are not
     * detached when the main overlays are cleared.
     * @param active in use
     */
    public void setActive(boolean active) {

        this.active = active;
    }
}
