/*
 * Turns raw touch events into map gestures: one-finger drags, single taps, long presses and
 * two-finger pinch zooms. onTouchEvent passes every event first to handlePointerTouch, which
 * tracks the pointer centroid for taps and drags and runs a main-looper long-press timer. It then
 * passes the same event to handlePinchScale, which tracks how far apart the fingers are and drives
 * MapView's scale animation. Tap and drag points are handed to the overlay controller relative to
 * the view centre, and the map only reacts when no overlay consumes them. Once a second finger
 * lands, one-finger drags stay suppressed until the next ACTION_DOWN clears multiTouch.
 */
package com.brilanix.maps.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class TouchGestureHandler {
  private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
  private static final int tapTimeout = ViewConfiguration.getTapTimeout();
  private float lastX, downX;
  private float lastY, downY;
  /**
   * Previous and current drag points, both relative to the view centre, written in place on every
   * dragMap call.
   */
  private final float[] dragCoords = new float[4];
  private final Point centeredPoint = new Point(0, 0);
  private boolean pendingTap;
  private boolean longPressTriggered;
  private boolean multiTouch;
  /**
   * Copy of the most recent ACTION_DOWN event, owned here and recycled before it is replaced; the
   * long-press message reads its coordinates.
   */
  private MotionEvent downEvent;

  private final boolean longPressEnabled;
  private final MapView mapView;
  private final MapViewPosition mapPosition;
  /**
   * Message 2 is scheduled on ACTION_DOWN and fires onLongPress unless a move past the slop, an
   * up, a cancel or a second pointer removes it first.
   */
  private final Handler longPressHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 2:
          longPressTriggered = true;
          onLongPress(downEvent);
          break;
        default:
          break;
      }
    }
  };

  /**
   * Squared so the slop test in ACTION_MOVE can compare squared distances without a square root.
   */
  private final int touchSlopSquared;
  /**
   * Scale last sent to startAnimation; startScaling resets it to 1, and it is the from-value of
   * each animation step.
   */
  private float scale;

  // Two-finger pinch/pan zoom fields
  private float currentSpan;
  private float previousSpan;
  /**
   * Span at the last down or pointer change; spanSlop is measured against it before a pinch may
   * start.
   */
  private float spanBaseline;
  private boolean isScaling;
  private final int scaleThreshold;  // min span (px) before scaling activates

  // Minimum span change (px) from the baseline before scaling starts
  private final int spanSlop;

  TouchGestureHandler(Context context, MapView mapView) {
    this.mapView = mapView;
    this.mapPosition = mapView.getMapViewPosition();
    this.longPressEnabled = true;
    int tapSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    this.touchSlopSquared = tapSlop * tapSlop;
    // TypedValue.COMPLEX_UNIT_MM = 5: 5mm physical distance threshold
    this.scaleThreshold = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_MM, 5f, context.getResources().getDisplayMetrics());
    // Use 2x touchSlop as the dead band for minor span variations
    this.spanSlop = tapSlop * 2;
  }

  /**
   * The long-press point goes to overlays as a long tap first; notifyStart runs only when no
   * overlay consumes it.
   */
  private void onLongPress(MotionEvent e) {
    centeredPoint.x = (int) e.getX() - this.mapView.getWidth() / 2;
    centeredPoint.y = (int) e.getY() - this.mapView.getHeight() / 2;
    if (this.mapView.overlayController.onTap(centeredPoint, this.mapView, true))
      return;

    mapView.notifyStart();
  }

  /**
   * Animates without finishing (false). It returns false, so handlePinchScale never advances
   * previousSpan while scaling and each move passes the ratio to the span where scaling began
   * rather than to the last move.
   */
  private boolean applyScale(float scale) {
    mapView.startAnimation(this.scale, scale, false);
    this.scale = scale;
    return false;
  }

  /**
   * While an animation runs, this returns false, isScaling stays false and the pinch is ignored.
   */
  private boolean startScaling() {
    if (mapView.animating)
      return false;  // ignore two-finger gestures while animation is in progress
    this.scale = 1.0f;
    mapView.prepareAnimation();
    return true;
  }

  /**
   * Applies a one-step zoom in or out based on the cumulative pinch scale factor.
   * Determines direction from span growth vs. shrinkage, then maps to the nearest
   * discrete zoom-out/zoom-in level via startAnimation.
   */
  private void applyZoomStep(float cumulativeScale) {
    // log10: positive = zoom in (span grew), negative = zoom out (span shrunk)
    // Divide by log10(2) so a doubling of the span equals one zoom level
    double zoomSteps = Math.log10(cumulativeScale) / 0.301029996;
    int newZoom;
    // Example: a cumulative scale of 3 gives log2(3) ≈ 1.585, so newZoom is 2; a scale of 0.4
    // gives ≈ -1.32, and -1.82 cast to int truncates toward zero to -1.
    if (zoomSteps < 0) {
      // Zoom out — round to the nearest step
      newZoom = (int) (zoomSteps - 0.5);
      // Digital zoom fill (ZOOM_OUT branch)
      int currentZoom = ZoomControlsOverlay.getCurrentZoom();
      // The digital zoom level moves by at most one per call, however many steps newZoom holds.
      int digitalZoomIn = mapView.getDigitalZoomIn();
      if (digitalZoomIn > ZoomControlsOverlay.baseZoom
          || (currentZoom <= ZoomControlsOverlay.getMinZoom() + digitalZoomIn
              && digitalZoomIn > 0)) {
        mapView.setDigitalZoomIn(digitalZoomIn - 1);
      }
    } else {
      // Zoom in — round to the nearest step
      newZoom = (int) (zoomSteps + 0.5);
      // Digital zoom fill (ZOOM_IN branch)
      int currentZoom = ZoomControlsOverlay.getCurrentZoom();
      int digitalZoomIn = mapView.getDigitalZoomIn();
      if (digitalZoomIn < ZoomControlsOverlay.baseZoom
          || (currentZoom >= ZoomControlsOverlay.getMaxZoom() + digitalZoomIn
              && digitalZoomIn < 2)) {
        mapView.setDigitalZoomIn(digitalZoomIn + 1);
      }
    }
    // The final animation runs from the last applied scale to the scale for newZoom and is marked
    // as finishing (true).
    float finalScale = mapView.getScaleAt(newZoom);
    mapView.startAnimation(this.scale, finalScale, true);
  }

  /**
   * Overlays get the drag first through onDrag; only an unconsumed drag moves the centre, by the
   * negated finger delta, and a completing drag requests a redraw before that move.
   */
  private void dragMap(MotionEvent e, float moveX, float moveY, boolean completed) {
    int halfWidth = this.mapView.getWidth() / 2;
    int halfHeight = this.mapView.getHeight() / 2;

    this.dragCoords[0] = this.lastX - halfWidth;
    this.dragCoords[1] = this.lastY - halfHeight;
    this.dragCoords[2] = e.getX() - halfWidth;
    this.dragCoords[3] = e.getY() - halfHeight;

    if (!this.mapView.overlayController.onDrag(this.dragCoords, this.mapView, completed)) {
      if (completed) this.mapView.notifyRedraw();
      mapPosition.moveCenter(-moveX, -moveY);
    }
  }

  /**
   * The tap point, relative to the view centre, is offered to overlays as a short tap (false); an
   * unconsumed tap calls onMapStateChanged(1), which shows the zoom controls briefly.
   */
  private void onSingleTap(MotionEvent e) {
    centeredPoint.x = (int) e.getX() - this.mapView.getWidth() / 2;
    centeredPoint.y = (int) e.getY() - this.mapView.getHeight() / 2;
    if (this.mapView.overlayController.onTap(centeredPoint, this.mapView, false)) {
      return;
    }

    this.mapView.mapZoomControls.onMapStateChanged(1);
  }

  private void handlePointerTouch(MotionEvent e) {
    int action = e.getActionMasked();
    boolean isPointerUp = action == MotionEvent.ACTION_POINTER_UP;
    // On ACTION_POINTER_UP, skip is the index of the lifting finger; otherwise -1, which matches
    // no index.
    int skip = isPointerUp ? e.getActionIndex() : -1;

    // sX, sY: centroid of all pointers included in drag position
    float sX = 0.0f, sY = 0.0f;
    int pointerCount = e.getPointerCount();
    if (pointerCount > 1) {
      // Exclude the lifting pointer from the centroid during ACTION_POINTER_UP
      for (int index = 0; index < pointerCount; ++index) {
        if (skip == index)
          continue;
        sX += e.getX(index);
        sY += e.getY(index);
      }
      // With three pointers and one lifting, the two remaining positions are summed and divided by
      // 2.
      float sCount = isPointerUp ? pointerCount - 1 : pointerCount;
      sX /= sCount;
      sY /= sCount;
    } else {
      sX = e.getX();
      sY = e.getY();
    }

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        this.lastX = sX;
        this.downX = sX;
        this.lastY = sY;
        this.downY = sY;
        if (this.downEvent != null) {
          this.downEvent.recycle();
        }
        // The event is copied because the caller's instance is not guaranteed to stay valid after
        // dispatch.
        this.downEvent = MotionEvent.obtain(e);
        this.pendingTap = true;
        this.longPressTriggered = false;
        this.multiTouch = false;
        if (this.longPressEnabled) {
          this.longPressHandler.removeMessages(2);
          // Existing messages are removed first so only one timer is pending; it fires at the
          // absolute uptime downTime + tapTimeout + longPressTimeout.
          this.longPressHandler.sendEmptyMessageAtTime(2, this.downEvent.getDownTime() + tapTimeout + longPressTimeout);
        }
        break;
      // The anchor moves to the centroid of the remaining fingers, so the centroid jump when a
      // finger lifts is not read as a drag.
      case MotionEvent.ACTION_POINTER_UP:
        this.lastX = sX;
        this.downX = sX;
        this.lastY = sY;
        this.downY = sY;
        this.pendingTap = true;
        break;
      case MotionEvent.ACTION_MOVE:
        // After a long press, or once a second finger has landed, moves produce no drag.
        if (this.longPressTriggered || this.multiTouch) {
          break;
        }
        float moveX = this.lastX - sX;
        float moveY = this.lastY - sY;

        // Nothing moves until the slop is passed. With a slop of 8 the limit is 64; a move of (6,
        // 6) gives 72 > 64, which starts the drag and cancels the long press.
        if (this.pendingTap) {
          int m1 = (int) (sX - this.downX);
          int m2 = (int) (sY - this.downY);
          // check if move exceeded the touch slop
          if (m1 * m1 + m2 * m2 > this.touchSlopSquared) {
            this.dragMap(e, moveX, moveY, false);
            this.lastX = sX;
            this.lastY = sY;
            this.pendingTap = false;
            this.longPressHandler.removeMessages(2);
          }
        } else if (Math.abs(moveX) >= 1 || Math.abs(moveY) >= 1) {
          this.dragMap(e, moveX, moveY, false);
          this.lastX = sX;
          this.lastY = sY;
        }
        break;
      case MotionEvent.ACTION_UP:
        // Lifting after a long press or a multi-touch gesture ends with neither a tap nor a drag.
        if (this.longPressTriggered || this.multiTouch) {
          this.longPressTriggered = false;
        } else if (this.pendingTap) {
          this.onSingleTap(e);
        } else {
          // This final drag is marked completed, so an unconsumed drag triggers a redraw.
          this.dragMap(e, this.lastX - sX, this.lastY - sY, true);
        }
        this.longPressHandler.removeMessages(2);
        break;
      case MotionEvent.ACTION_CANCEL:
        // reset LongPress checking
        this.longPressHandler.removeMessages(2);
        this.pendingTap = true;
        this.longPressTriggered = false;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        this.lastX = sX;
        this.downX = sX;
        this.lastY = sY;
        this.downY = sY;
        this.longPressHandler.removeMessages(2);
        this.longPressTriggered = false;
        this.multiTouch = true;
        break;
    }
  }

  /**
   * The span is twice the average absolute deviation of the fingers from their centroid. Changes
   * in span become scale animations, and a discrete zoom step is committed when the pinch ends.
   */
  private void handlePinchScale(MotionEvent e) {
    int action = e.getActionMasked();
    boolean isUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

    // An up, a cancel or a fresh down during a pinch commits the pending zoom step first; up and
    // cancel then stop here.
    if ((action == MotionEvent.ACTION_DOWN || isUp) && isScaling) {
      float scale = previousSpan > 0 ? currentSpan / previousSpan : 1.0f;
      applyZoomStep(scale);
      isScaling = false;
      spanBaseline = 0;
    }
    if (isUp) return;

    boolean isDown = action == MotionEvent.ACTION_DOWN
        || action == MotionEvent.ACTION_POINTER_UP
        || action == MotionEvent.ACTION_POINTER_DOWN;
    boolean isPointerUp = action == MotionEvent.ACTION_POINTER_UP;
    int skip = isPointerUp ? e.getActionIndex() : -1;
    int pointerCount = e.getPointerCount();

    // Compute pinch span only when 2+ fingers are down
    float span = 0.0f;
    if (pointerCount > 1) {
      float sX = 0.0f, sY = 0.0f;
      int sCount = 0;
      for (int i = 0; i < pointerCount; i++) {
        if (skip == i) continue;
        sX += e.getX(i);
        sY += e.getY(i);
        sCount++;
      }
      sX /= sCount;
      sY /= sCount;
      float sumDevX = 0, sumDevY = 0;
      for (int i = 0; i < pointerCount; i++) {
        if (skip == i) continue;
        sumDevX += Math.abs(e.getX(i) - sX);
        sumDevY += Math.abs(e.getY(i) - sY);
      }
      float avgDevX = (sumDevX / sCount) * 2;
      float avgDevY = (sumDevY / sCount) * 2;
      // Example: fingers at (0, 0) and (100, 0) give centroid (50, 0) and an X deviation of 50,
      // doubled to 100, so the span is 100. With one finger the span stays 0.
      span = (float) Math.sqrt(avgDevX * avgDevX + avgDevY * avgDevY);
    }

    boolean wasScaling = isScaling;
    // Gesture ended: commit zoom step and reset
    if (wasScaling && (span < scaleThreshold || isDown)) {
      float scale = previousSpan > 0 ? currentSpan / previousSpan : 1.0f;
      applyZoomStep(scale);
      isScaling = false;
      // Setting the baseline to the current span means a restart needs another change larger than
      // spanSlop.
      spanBaseline = span;
    }
    // Reset tracking baseline on any down/pointer-change action
    if (isDown) {
      currentSpan = span;
      previousSpan = span;
      spanBaseline = span;
    }
    // Activate scaling if above threshold AND (gesture was already in progress OR span moved
    // more than 2*touchSlop away from the baseline)
    if (!isScaling && span >= scaleThreshold
        && (wasScaling || Math.abs(span - spanBaseline) > spanSlop)) {
      currentSpan = span;
      previousSpan = span;
      // If startScaling refuses because an animation is running, isScaling stays false.
      isScaling = startScaling();
    }
    if (action == MotionEvent.ACTION_MOVE) {
      // Apply the intermediate scale while a pinch is in progress
      currentSpan = span;
      // When not scaling, isSpanStored stays true, so previousSpan follows each move.
      boolean isSpanStored = true;
      if (isScaling) {
        float scale = previousSpan > 0 ? (currentSpan / previousSpan) : 1.0f;
        isSpanStored = applyScale(scale);
      }
      if (isSpanStored) {
        previousSpan = currentSpan;
      }
    }
  }

  /**
   * Always reports the event as handled.
   */
  boolean onTouchEvent(MotionEvent e) {
    this.handlePointerTouch(e);
    this.handlePinchScale(e);
    return true;
  }
}
