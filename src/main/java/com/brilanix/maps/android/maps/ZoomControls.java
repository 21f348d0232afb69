package com.brilanix.maps.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilanix.android.nadeuli.R;

/**
 * A view that holds the zoom in and out buttons.
 */
public class ZoomControls extends LinearLayout {

    /**
     * The view for zooming in.
     */
    private final ImageButton zoomInButton;

    /**
     * The view for zooming out.
     */
    private final ImageButton zoomOutButton;

    /**
     * The view for display the zoom level.
     */
    private final TextView zoomLevelText;

    public ZoomControls(Context context) {
        this(context, null);
    }

    public ZoomControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The container never takes focus itself, so focus goes to the two buttons.
        setFocusable(false);

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.zoom_controls, this, true);
        // A missing id in the inflated layout leaves the field null, and later calls on it throw.
        zoomInButton = (ImageButton) findViewById(R.id.zoom_in);
        zoomOutButton = (ImageButton) findViewById(R.id.zoom_out);
        zoomLevelText = (TextView) findViewById(R.id.zoom_level);
    }

    /**
     * Fades the controls between the given alpha values and applies the visibility.
     */
    private void animateVisibility(int stateVisibility, float alphaFrom, float alphaTo) {
        Animation animation = new AlphaAnimation(alphaFrom, alphaTo);
        // The fade lasts 500 ms. Visibility is applied right away, not when the fade ends.
        animation.setDuration(500);
        startAnimation(animation);
        setVisibility(stateVisibility);
    }

    public void hideControls() {
        animateVisibility(GONE, 1.0f, 0.0f);
    }

    public void showControls() {
        animateVisibility(VISIBLE, 0.0f, 1.0f);
    }

    @Override
    public boolean hasFocus() {
        // Only the two buttons count toward focus; the level text is ignored.
        return zoomInButton.hasFocus() || zoomOutButton.hasFocus();
    }

    /**
     * Set whether if the zoom in button is enabled.
     */
    public void setIsZoomInEnabled(boolean isEnabled) {
        // a disabled button is drawn dimmed
        if (zoomInButton.isEnabled() != isEnabled) {
            // The alpha is touched only on a real state change. 64 of 255 is about a quarter
            // opacity.
            zoomInButton.setImageAlpha(isEnabled ? 255 : 64);
        }
        zoomInButton.setEnabled(isEnabled);
    }

    /**
     * Set whether if the zoom out button is enabled.
     */
    public void setIsZoomOutEnabled(boolean isEnabled) {
        if (zoomOutButton.isEnabled() != isEnabled) {
            zoomOutButton.setImageAlpha(isEnabled ? 255 : 64);
        }
        zoomOutButton.setEnabled(isEnabled);
    }

    /**
     * Register the {@link View.OnClickListener} for the zoom in button.
     */
    public void setOnZoomInClickListener(OnClickListener listener) {
        zoomInButton.setOnClickListener(listener);
    }

    /**
     * Register the {@link View.OnClickListener} for the zoom out button.
     */
    public void setOnZoomOutClickListener(OnClickListener listener) {
        zoomOutButton.setOnClickListener(listener);
    }

    /**
     * Set the text for the zoom level.
     */
    public void setZoomLevel(String level) {
        zoomLevelText.setText(level);
    }
}
