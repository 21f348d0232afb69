/*
 * Keeps the zoom limits as static state and manages an on-screen zoom widget inside MapView. The
 * constructor creates the widget hidden, wires its buttons to MapView.zoomIn and zoomOut, and adds
 * it to the map view; measureControls and layoutControls then size it and place it bottom-right. A
 * main-looper handler hides the widget when message 0 fires. Showing the widget or clicking a
 * button cancels any pending hide, and brief shows and clicks schedule a new hide after the system
 * zoom-controls timeout. The zoom range, offset and current level are static, so every instance
 * shares them.
 */
package com.brilanix.maps.android.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import geo.map.MapProviderRegistry;

/**
 * A view that displays zoom buttons to zoom in and out.
 */
public class ZoomControlsOverlay {
  private static final long zoomHideDelay = ViewConfiguration.getZoomControlsTimeout();
  /**
   * Static limits read by getMinZoom and getMaxZoom, which TouchGestureHandler uses for its
   * digital zoom checks.
   */
  private static int maxZoom = 13;
  private static int minZoom = 0;
  private static int zoomOffset = 0;
  /**
   * Public and compared directly with MapView's digital zoom-in level by TouchGestureHandler.
   */
  public static int baseZoom = 0;
  private static int currentZoom;
  private final boolean enabled;
  private final Handler hideHandler;
  private final int gravity;
  private boolean needsLayout;
  private final ZoomControls zoomControls;


  /**
   * @param context
   *     the Android context for this view.
   * @param mapView
   *     the map view the zoom controls are added to
   */
  ZoomControlsOverlay(Context context, MapView mapView) {
    this.zoomControls = new ZoomControls(context);

    this.enabled = true;
    this.zoomControls.setVisibility(View.GONE);
    this.gravity = Gravity.BOTTOM | Gravity.RIGHT;

    this.hideHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        zoomControls.hideControls();
      }
    };

    this.zoomControls.setOnZoomInClickListener(new ZoomInListener(mapView, this.hideHandler));
    this.zoomControls.setOnZoomOutClickListener(new ZoomOutListener(mapView, this.hideHandler));
    mapView.addView(this.zoomControls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * With the fixed BOTTOM|RIGHT gravity, l=0, r=480 and width=100 give 375, which leaves a 5-pixel
   * margin from the right edge; other gravities throw.
   */
  private int computeX(int left, int right, int width) {
    int horizontalGravity = this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
    switch (horizontalGravity) {
      case Gravity.CENTER_HORIZONTAL:
        return (right - left - width) / 2;
      case Gravity.LEFT:
        return 5;
      case Gravity.RIGHT:
        return right - left - width - 5;
      default:
        throw new IllegalArgumentException("unknown horizontal gravity: " + horizontalGravity);
    }
  }

  private int computeY(int top, int bottom, int height) {
    int verticalGravity = this.gravity & Gravity.VERTICAL_GRAVITY_MASK;
    switch (verticalGravity) {
      case Gravity.CENTER_VERTICAL:
        return (bottom - top - height) / 2;
      case Gravity.TOP:
        return 0;
      case Gravity.BOTTOM:
        return bottom - top - height;
      default:
        throw new IllegalArgumentException("unknown vertical gravity: " + verticalGravity);
    }
  }

  /**
   * @return the current zoom level
   */
  public static int getCurrentZoom() {
    return currentZoom;
  }

  static int getMaxZoom() {
    return maxZoom;
  }

  static int getMinZoom() {
    return minZoom;
  }

  /**
   * Applies the range shifted by zoomOffset, then a floor of 0, then a ceiling of the provider's
   * max level plus 2, capped at 22. Example: max 13, offset 5 and provider max 18 give a range top
   * of 18 and a ceiling of 20, so 25 becomes 18.
   */
  private static int clampZoom(int zoom) {
    if (zoom > maxZoom + zoomOffset) {
      zoom = maxZoom + zoomOffset;
    }
    if (zoom < minZoom + zoomOffset) {
      zoom = minZoom + zoomOffset;
    }
    if (zoom < 0) {
      zoom = 0;
    }
    int m = MapProviderRegistry.provider.getMaxLevel() + 2;
    if (m > 22) {
      m = 22;
    }
    if (zoom > m) {
      zoom = m;
    }
    return zoom;
  }

  /**
   * @param zoomLevel
   *     the new current zoom level
   * @return the clamped value to which the current zoom level was set
   */
  public static int setCurrentZoom(int zoomLevel) {
    // The stored value is the clamped one, so a later setZoomRange does not change it until the
    // next call.
    currentZoom = clampZoom(zoomLevel);
    return currentZoom;
  }

  /**
   * Sets the minimum and maximum zoom level which can be displayed.
   *
   * @param minLevel
   *     the lowest zoom level
   * @param maxLevel
   *     the highest zoom level
   * @throws IllegalArgumentException
   *     if maxLevel is smaller than minLevel
   */
  public static void setZoomRange(int minLevel, int maxLevel) {
    // Equal bounds are accepted; an inverted range throws and leaves the old limits in place.
    if (maxLevel < minLevel) {
      throw new IllegalArgumentException();
    }
    maxZoom = maxLevel;
    minZoom = minLevel;
  }

  private void showControls() {
    // Cancels any pending hide; this alone schedules none, so the widget stays until a hide is
    // scheduled again.
    this.hideHandler.removeMessages(0);
    if (this.zoomControls.getVisibility() != View.VISIBLE) {
      this.zoomControls.showControls();
    }
  }

  private void showControlsBriefly() {
    this.showControls();
    // Shows the widget and queues a hide after the system zoom-controls timeout.
    this.hideHandler.sendEmptyMessageDelayed(0, zoomHideDelay);
  }

  void setZoomOffset(int offset) {
    zoomOffset = offset;
  }

  int getControlsHeight() {
    return this.zoomControls.getMeasuredHeight();
  }

  int getControlsWidth() {
    return this.zoomControls.getMeasuredWidth();
  }

  void layoutControls(boolean changed, int l, int t, int r, int b) {
    // Placement is recomputed only when the bounds changed or needsLayout is set.
    if (!changed && !this.needsLayout) {
      return;
    }

    int width = this.zoomControls.getMeasuredWidth();
    int height = this.zoomControls.getMeasuredHeight();

    int x = this.computeX(l, r, width);
    int y = this.computeY(t, b, height);

    this.zoomControls.layout(x, y, x + width, y + height);

    this.needsLayout = false;
  }

  void measureControls(int widthMeasureSpec, int heightMeasureSpec) {
    this.zoomControls.measure(widthMeasureSpec, heightMeasureSpec);
  }

  void onMapStateChanged(int state) {
    if (!this.enabled) {
      return;
    }
    // State 0 shows the widget with no auto-hide, states 1 and 3 show it briefly, and any other
    // state is ignored.
    switch (state) {
      case 0:
        this.showControls();
        break;
      case 1:
      case 3:
        this.showControlsBriefly();
        break;
      default:
    }
  }

  private static class ZoomInListener implements View.OnClickListener {
    private final MapView mapView;
    private final Handler handler;

    ZoomInListener(MapView mapView, Handler handler) {
      this.mapView = mapView;
      this.handler = handler;
    }

    @Override
    public void onClick(View view) {
      // Cancelling and rescheduling the hide on every click keeps the widget visible while the
      // user keeps tapping.
      this.handler.removeMessages(0);
      this.mapView.zoomIn();
      this.handler.sendEmptyMessageDelayed(0, ZoomControlsOverlay.zoomHideDelay);
    }
  }

  private static class ZoomOutListener implements View.OnClickListener {
    private final MapView mapView;
    private final Handler handler;

    ZoomOutListener(MapView mapView, Handler handler) {
      this.mapView = mapView;
      this.handler = handler;
    }

    @Override
    public void onClick(View view) {
      this.handler.removeMessages(0);
      this.mapView.zoomOut();
      this.handler.sendEmptyMessageDelayed(0, ZoomControlsOverlay.zoomHideDelay);
    }
  }

  public void showZoomLevel(int zoomLevel) {
    zoomControls.setZoomLevel(String.valueOf(zoomLevel));
  }

  public void updateZoomButtons(int zoomLevel) {
    // With maxZoom 13, zoom-in stays enabled at 14 (14 < 15) and is disabled from 15, and always
    // from 22 up; zoomOffset is not considered here.
    boolean canZoomIn = zoomLevel < 22 && zoomLevel < maxZoom + 2;
    boolean canZoomOut = zoomLevel > minZoom;

    zoomControls.setIsZoomInEnabled(canZoomIn);
    zoomControls.setIsZoomOutEnabled(canZoomOut);
  }
}
