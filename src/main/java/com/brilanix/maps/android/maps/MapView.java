/*
 * Custom view group that renders a tiled map. drawTiles finds the tiles covering the visible
 * window around the shared center pixel, draws cached tile bitmaps into an off-screen mapBitmap,
 * and queues missing ones for loading; onDraw then copies that bitmap to the screen with rotation
 * and overlays. A main-looper Handler, also handed to each new Tile, routes numbered requests for
 * tile drawing, tile loading, full redraws, invalidation and rotation onto the UI thread. Zooming
 * goes through applyZoomLevel, which changes the shared zoom state, then startAnimation, which
 * makes onDraw scale the old bitmap for 250 ms before a fresh tile pass. The constructor requires
 * a MapActivity context and registers itself with it for lifecycle calls.
 */
package com.brilanix.maps.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.tiles.TileCache2;

import geo.map.E7Point;
import geo.map.MapProviderRegistry;
import geo.map.Tile;

import app.map2.TileLoader;

import app.overlay.MyLocationOverlay;
import app.overlay.OverlayManager;

import com.brilanix.android.nadeuli.R;

import app.storage.MbtilesReader;

public class MapView extends ViewGroup {

	/**
	 * Static and shared by every instance; loaded by the first constructor and re-centred in
	 * onSizeChanged.
	 */
	private static Drawable watermark;
    static final int BACKGROUND_COLOR = Color.rgb(238, 238, 238);
    /**
     * Incremented per construction and decremented in destroy; releaseStatics runs when it drops
     * to zero.
     */
    private static int instanceCount = 0;
    public static float defaultTextSize = 24;

    private static final Paint borderPaint = new Paint();
    private static final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean animating = false;
	/**
	 * When true, onDraw erases mapBitmap and ends the animation once its 250 ms have passed;
	 * zoomBy always passes true.
	 */
	boolean clearAfterAnimation = false;
    /**
     * Angle stored by setAngle while autoRotate is off; exposed through getFlashRotate and not
     * applied to the canvas in this class.
     */
    private float flashRotate = 0;
    private final TouchGestureHandler touchHandler;
    public final MyLocationOverlay mapOverlay;
	/**
	 * Message codes: 1 draws one tile (arg1, arg2 = tile x, y), 2 runs a full tile pass, 3
	 * invalidates, 4 enqueues one tile for loading, 5 rebuilds the rotation matrices. Bound to the
	 * main looper so all of these touch the view on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				drawTile(msg.arg1, msg.arg2);
				break;
			case 2:
				drawTiles();
				break;
			case 3:
				invalidateMap();
				break;
			case 4:
				loadTile(msg.arg1, msg.arg2);
				break;
			case 5:
				updateRotation();
				break;
			}
		}
	};    
	/**
	 * Set on ACTION_DOWN so that ACTION_UP triggers performClick only after a down was seen by
	 * this view.
	 */
	private boolean pressed = false;
    /**
     * Scale applied to mapBitmap while animating; reset to 1 when the animation finishes.
     */
    public float currentScale = 1;
    /**
     * Off-screen bitmap the size of the view, recreated in onSizeChanged; tiles are painted into
     * it through bitmapCanvas.
     */
    Bitmap mapBitmap;
    public Canvas bitmapCanvas;
    /**
     * Only created below API level 28, translated to the bitmap centre so top overlays use the
     * same centre-origin coordinates as onDraw.
     */
    public Canvas compatCanvas;
    Bitmap compatBitmap;
    long animStartTime;
    float animStartScale, animEndScale;
    private float rotation;
    boolean autoRotate;
    private OnStateChangeListener stateChangeListener;
	private final ScaleBar scaleBar;
	public final ZoomControlsOverlay mapZoomControls;
	private final MapViewPosition mapViewPosition;
	public final OverlayManager overlayController;
    private TileCache2 tileCache;
    /**
     * Zoom and centre captured by prepareAnimation; getZoomLevel and getCenter return these while
     * an animation is running.
     */
    int pausedZoomLevel;
    Point pausedCenter;
	/**
	 * Number of extra doublings applied on top of the fetched tiles: tiles are requested at zoom
	 * minus this value and each one covers 512 << digitalZoomIn pixels.
	 */
	int digitalZoomIn;
	public Matrix rotateMatrix, inverseRotateMatrix, scaleMatrix;
	/**
	 * Base tiles of 512 pixels across the longer screen side, e.g. a 1920-pixel side gives (1920 -
	 * 2) / 512 = 3.
	 */
	int tilesAcross;

	public MapView(Context context) {
		this(context, null);
	}
	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Lifecycle forwarding and the window display lookup below both need the MapActivity, so
		// any other context is rejected.
		if (!(context instanceof MapActivity)) {
			throw new IllegalArgumentException("context is not an instance of MapActivity");
		}
		MapActivity mapActivity = (MapActivity)context;
		setBackgroundColor(BACKGROUND_COLOR);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setWillNotDraw(false);
		Display display = mapActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Uses the longer side so the tile grid covers the screen in either orientation.
		int screenWidth = Math.max(size.x, size.y);
		if (watermark == null) {
            watermark = context.getResources().getDrawable(R.drawable.watermark, null);
        }
		instanceCount++;
		digitalZoomIn = 0;
		rotation = 0;
		autoRotate = false;
		borderPaint.setARGB(255, 0, 0, 0);
		borderPaint.setStrokeWidth(2);
		tilesAcross = (screenWidth - 2) / 512;
		updateTileGrid();
		overlayController = new OverlayManager();
		mapViewPosition = new MapViewPosition(this);
		scaleBar = new ScaleBar(this);
		mapZoomControls = new ZoomControlsOverlay(context, this);
		touchHandler = new TouchGestureHandler(context, this);
		mapOverlay = new MyLocationOverlay(context, this);
		rotateMatrix = new Matrix();
		inverseRotateMatrix = new Matrix();
		scaleMatrix = new Matrix();
		bitmapPaint.setFilterBitmap(true);
		TileLoader.getLayerTable();
		scaleBar.setEnabled(true);
		// Must come last so MapActivity only forwards lifecycle calls to a fully built view.
		mapActivity.setMapView(this);
	}
	/**
	 * Sets the global tile size and resizes the cache for the current digital zoom. With
	 * tilesAcross 3: digitalZoomIn 0 gives 512-pixel tiles and a 5 x 5 cache, digitalZoomIn 1
	 * gives 1024-pixel tiles and (3 >> 1) + 2 = 3 per side.
	 */
	private void updateTileGrid() {
		Tile.TILE_SIZE = (512 << digitalZoomIn);
		int newsize = (tilesAcross >> digitalZoomIn) + 2;
		tileCache = TileCache2.obtain(newsize, newsize);
	}
	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	public static void releaseStatics() {}

	/**
	 * Full tile pass, run through handler code 2. It returns early with no bitmap, a zero size or
	 * during an animation, because the animation is still scaling the old bitmap contents.
	 */
	private void drawTiles() {
		int width = this.getWidth();
		int height = this.getHeight();
		if (mapBitmap == null || width <= 0 || height <= 0 || animating) return;
		mapBitmap.eraseColor(BACKGROUND_COLOR);
		Point center = MapViewPosition.centerPixel;
		int centerX = center.x;
		int centerY = center.y;
		int halfWidth = width >> 1;
		// X1 and Y1 are the world pixel coordinates of the view's top-left corner.
		int X1 = centerX - halfWidth;
		int halfHeight = height >> 1;
		int Y1 = centerY - halfHeight;
		int zoomLevel = ZoomControlsOverlay.getCurrentZoom();
		// Shifting by digitalZoomIn maps base tile indices to the larger tiles fetched at the
		// lower level newLevel.
		int tileX1 = MapProviderRegistry.provider.getTileX(X1, zoomLevel) >> digitalZoomIn;
		int tileY1 = MapProviderRegistry.provider.getTileY(Y1, zoomLevel) >> digitalZoomIn;
		int tileX2 = MapProviderRegistry.provider.getTileX(X1 + width, zoomLevel) >> digitalZoomIn;
		int tileY2 = MapProviderRegistry.provider.getTileY(Y1 + height, zoomLevel) >> digitalZoomIn;
		int newLevel = zoomLevel - digitalZoomIn;
		int offY = -halfHeight;
		// offsets from the view center give the load priority of each tile
		for (int y = tileY1; y <= tileY2; ++y, offY += 512) {
			int offX = -halfWidth;
			for (int x = tileX1; x <= tileX2; ++x, offX += 512) {
				// The hash plus x and y form the cache key, so the level has to match the one used
				// in drawTile and loadTile.
				int index = Tile.computeHash(x, y, newLevel);
				Tile tile = tileCache.get(x, y, index);
				// A new tile is cached before its bitmap exists, so a later pass finds it with a
				// null bitmap and re-enqueues it rather than creating a duplicate.
				if (tile == null) {
					tile = new Tile(x,
							y, newLevel,
							index, handler);
					tileCache.put(tile);
						// Squared distance from the view centre; e.g. offX -540 and offY -960 give
						// 291600 + 921600 = 1213200.
						tile.loadPriority = offX * offX + offY * offY;
						TileLoader.enqueueIfIdle(tile);
				} else {
					Bitmap bitmapTile = tile.bitmap;
					if (bitmapTile != null) {
						// Converts the tile's world pixel position to a position inside mapBitmap.
						float x2 = tile.pixelX - X1;
						float y2 = tile.pixelY - Y1;
						bitmapCanvas.drawBitmap(bitmapTile, x2, y2, null);
					} else {
						tile.loadPriority = offX * offX + offY * offY;
						TileLoader.enqueueIfIdle(tile);
					}
				}
			}
		}
		// Started once after every visible tile has been enqueued.
		TileLoader.startWorkers();
		if (scaleBar.isEnabled()) {
			scaleBar.update();
		}
		invalidateMap();
	}
	/**
	 * Handler code 5; does nothing unless autoRotate is on. Keeps rotateMatrix and
	 * inverseRotateMatrix as exact opposites, and postInvalidate lets it run from any thread.
	 */
	private void updateRotation() {
		if (!autoRotate) {
			return;
		}
		rotateMatrix.reset();
		rotateMatrix.setRotate(rotation);
		inverseRotateMatrix.reset();
		inverseRotateMatrix.setRotate(-rotation);
		postInvalidate();
	}
    /**
     * Changes the shared zoom and returns the scale factor between old and new levels, 2^(new -
     * old): 10 to 12 gives 4, 10 to 9 gives 0.5. setCurrentZoom may adjust the requested level,
     * and an unchanged result yields 1 without recalculation or notification. The centre is
     * reprojected before listeners hear of the new level.
     */
    private synchronized float applyZoomLevel(int newLevel) {
		int oldLevel = ZoomControlsOverlay.getCurrentZoom();
		newLevel = ZoomControlsOverlay.setCurrentZoom(newLevel);
		if (newLevel == oldLevel) return 1; // if no change occurs lets return
		MapViewPosition.recalculate();
		notifyZoomLevel(newLevel);
		return (float) Math.pow(2, newLevel - oldLevel);
	}
	public void zoomBy(int steps, float scale) { // steps z-level up
		// Snapshots zoom and centre and bakes top overlays into the bitmap before applyZoomLevel
		// changes the shared zoom.
		prepareAnimation();
		float scaled = applyZoomLevel(ZoomControlsOverlay.getCurrentZoom() + steps);
		startAnimation(scale, scaled, true);
	}
	/**
	 * Consumes digital zoom first while it is below baseZoom, then real zoom levels, then up to
	 * two more digital levels past the provider maximum. Ignored while an animation runs.
	 */
	public void zoomIn() {
		if (animating) {
			return;
		}
		int minZoom = ZoomControlsOverlay.baseZoom;
        int currentZoom = ZoomControlsOverlay.getCurrentZoom();
        
		if (digitalZoomIn < minZoom) {
			setDigitalZoomIn(digitalZoomIn + 1);
		} else {
			if (currentZoom < ZoomControlsOverlay.getMaxZoom() + digitalZoomIn) {
				// Map id 6 uses MbtilesReader.zoomLevelMask, a bit per available level, and jumps
				// to the next set bit. E.g. currentZoom 10, digitalZoomIn 0 and bits 10 and 13
				// set: value 11, the loop checks 11, 12 and 13, so skipped is 3 and zoomBy(3).
				// With no higher bit set, nothing happens.
				if (MapProviderRegistry.provider.getMapId() == 6) {
					int value = currentZoom - digitalZoomIn + 1;
					// -(1 << value) keeps every bit from value upward, so this is nonzero only if
					// some higher level exists.
					int stepSize = MbtilesReader.zoomLevelMask & (-(1<<value));
					if ((stepSize) != 0) {
						// count the levels up to the next one present in the mask
						int skipped = 0;
						for (int i = value; i < 31; i++) {
							skipped++;
							if ((MbtilesReader.zoomLevelMask & (1 << i)) != 0) {
								break;
							}
						}
						zoomBy(skipped, 1f);
					}
				} else {
					zoomBy(1, 1f);
				}
			} else {
				if (digitalZoomIn < 2) {
					setDigitalZoomIn(digitalZoomIn + 1);
				}
			}
		}
	}
    /**
     * Mirror of zoomIn: digital zoom above baseZoom is removed first, then real levels down to the
     * minimum plus digital zoom, then the remaining digital levels.
     */
    public void zoomOut() {
		// do not zoom if another animation is in progress
		if (animating) {
			return;
		}
		int minZoom = ZoomControlsOverlay.baseZoom;
		int currentZoom = ZoomControlsOverlay.getCurrentZoom();
		if (minZoom < digitalZoomIn) {
			setDigitalZoomIn(digitalZoomIn - 1);
		} else {
			if (currentZoom > ZoomControlsOverlay.getMinZoom() + digitalZoomIn) {
				if (currentZoom > 0 && MapProviderRegistry.provider.getMapId() == 6) {
		        	// value is the current real level and (1 << value) - 1 keeps only lower bits.
		        	// E.g. value 13 with bits 10 and 13 set: the loop checks 12, 11 and 10, giving
		        	// skipped -3 and zoomBy(-3).
		        	int value = currentZoom - digitalZoomIn;
					int stepSize = MbtilesReader.zoomLevelMask & ((1<<value)-1);
					if ((stepSize) != 0) {
						// count the levels down to the next one present in the mask
						int skipped = 0;
						for (int i = value - 1; i >= 0; i--) {
							skipped--;
							if ((MbtilesReader.zoomLevelMask & (1 << i)) != 0) {
								break;
							}
						}
						zoomBy(skipped, 1f);
					}
				} else {
					zoomBy(-1, 1f);
				}
				
			} else {
				if (digitalZoomIn > 0) {
					setDigitalZoomIn(digitalZoomIn - 1);
				}
			}
		}
	}
	/**
	 * Coalesces redraw requests: at most one code-2 message is pending, and the 100 ms delay
	 * batches rapid centre moves into one tile pass.
	 */
	public void scheduleRedraw() {
		if (!handler.hasMessages(2)) {
			handler.sendEmptyMessageDelayed(2, 100);
		}
	}

	/**
	 * Called from MapActivity.onDestroy; drops both bitmaps and empties the tile cache.
	 */
	void destroy() {
		overlayController.hideInfoBubble();
		mapBitmap = null;
		compatBitmap = null;
				if (--instanceCount <= 0) {
					releaseStatics();
				}
		scaleBar.reset();
		tileCache.clear();
	}

	/**
	 * While animating this returns the Point stored by prepareAnimation instead of the live
	 * centre.
	 */
	public Point getCenter() {
		if (animating) {
			return pausedCenter;
		}
		return MapViewPosition.centerPixel;
	}
	
    public int getDigitalZoomIn() {
        return digitalZoomIn;
    }

	public float getFlashRotate() {
        return flashRotate;
    }

    public MapViewPosition getMapViewPosition() {
		return mapViewPosition;
	}
    
	public ZoomControlsOverlay getMapZoomControls() {
		return mapZoomControls;
	}

	public OverlayManager getOverlayController() {
		return overlayController;
	}

    /**
     * While animating this is the level captured by prepareAnimation before the zoom changed,
     * possibly capped by startAnimation.
     */
    public int getZoomLevel() {
		if (animating) {
			return pausedZoomLevel;
		}
		return ZoomControlsOverlay.getCurrentZoom();
	}
	/**
	 * A rise or fall in digital zoom also moves the real zoom one level the same way through
	 * zoomBy, so the level of fetched tiles stays the same while they are drawn larger or smaller.
	 * Then the tile size and cache are rebuilt. If zoomBy started an animation, the immediate
	 * code-2 pass returns early and onDraw posts another when the animation ends.
	 */
	public void setDigitalZoomIn(int digitalZoomIn) {
		int oldValue = this.digitalZoomIn;
		this.digitalZoomIn = digitalZoomIn;
		mapZoomControls.setZoomOffset(digitalZoomIn);
		
		if (oldValue < digitalZoomIn) {
			zoomBy(1, 1f);
		} else if (oldValue > digitalZoomIn) {
			zoomBy(-1, 1f);
		}
		updateTileGrid();
		if (!handler.hasMessages(2)) {
			handler.sendEmptyMessage(2);
		}
	}
	/**
	 * invalidate may only be called on the UI thread; other threads must use postInvalidate.
	 */
	public void invalidateMap() {
		if (isMainThread()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	public boolean isAutoRotate() {
		return autoRotate;
	}

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * The listener is read into a local once so a concurrent change between the null check and the
	 * call cannot cause a NullPointerException; the other notify methods follow the same pattern.
	 */
	public void notifyStart() {
		OnStateChangeListener stateChg = stateChangeListener;
		if (stateChg != null) {
			stateChg.onStart();
		}
	}

	public void notifyCenterChanged(E7Point newPosition) {
		OnStateChangeListener stateChg = stateChangeListener;
		if (stateChg != null) {
			stateChg.onCenterChanged(this, newPosition);
		}
	}

	void pause() {}

	void resume() {}

	/**
	 * Draws with the origin at the view centre so rotation turns about the middle and mapBitmap
	 * sits at minus half its size. When the animation ends, the local flag is cleared first and
	 * the field is updated at the bottom, which queues a fresh tile pass.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float halfWidth = getWidth() / 2f;
		float halfHeight = getHeight() / 2f;
		canvas.save();
		canvas.translate(halfWidth, halfHeight);
		if (rotation != 0) {
			canvas.rotate(rotation);
		}

		boolean animating = this.animating;
		if (animating) {
			int duration = (int) (System.currentTimeMillis() - animStartTime);
			scaleMatrix.reset();
			canvas.drawColor(BACKGROUND_COLOR);
			// A negative duration, such as after a clock change, is treated like a finished
			// animation.
			if (duration < 0 || duration > 250) {
				currentScale = animEndScale;
				scaleMatrix.postScale(currentScale, currentScale);
				// Scaling about the origin then moving by minus half the scaled size keeps the
				// scaled bitmap centred.
				scaleMatrix.postTranslate(-halfWidth * currentScale, -halfHeight * currentScale);
				canvas.drawBitmap(mapBitmap, scaleMatrix, bitmapPaint);
				if (clearAfterAnimation) {
					mapBitmap.eraseColor(BACKGROUND_COLOR);
					animating = false;
				}
			} else {
				// Linear interpolation over 250 ms: start 1, end 2 and duration 125 give 1.5.
				currentScale = animStartScale + (animEndScale - animStartScale) * duration / 250f;
				scaleMatrix.postScale(currentScale, currentScale);
				scaleMatrix.postTranslate(-halfWidth * currentScale, -halfHeight * currentScale);
				canvas.drawBitmap(mapBitmap, scaleMatrix, bitmapPaint);
			}
		} else {
			canvas.drawBitmap(mapBitmap, -halfWidth, -halfHeight, bitmapPaint);
			if (!overlayController.topOverlays.isEmpty()) {
				// Below API level 28, top overlays are drawn into compatBitmap and composited;
				// from 28 on they are drawn straight onto the canvas.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					compatBitmap.eraseColor(Color.TRANSPARENT);
					overlayController.drawTop(compatCanvas, this);
					canvas.drawBitmap(compatBitmap, -halfWidth, -halfHeight, bitmapPaint);
				} else {
					overlayController.drawTop(canvas, this);
				}
			}
		}
		// Undoes the map rotation so the overlays below are drawn unrotated but still centred.
		if (rotation != 0) {
			canvas.rotate(-rotation);
		}
		overlayController.drawAll(canvas, this);
		mapOverlay.draw(canvas, this);
		// Scale bar and watermark are drawn after restore, in plain view coordinates.
		canvas.restore();
		if (scaleBar.isEnabled()) {
			scaleBar.draw(canvas);
		}
		watermark.draw(canvas);
		if (this.animating) {
			if (!animating) {
				this.animating = false;
				currentScale = 1;
				if (!handler.hasMessages(2)) {
					handler.sendEmptyMessage(2);
				}
			} else {
				// Keeps one pending code-3 invalidate so frames continue about every 50 ms until
				// the animation ends.
				handler.removeMessages(3);
				handler.sendEmptyMessageDelayed(3, 50);
			}
		}
	}

	/**
	 * Child 0 is not laid out here; every later child receives the full view bounds.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mapZoomControls.layoutControls(changed, left, top, right, bottom);
        int width = getWidth();
        int height = getHeight();
		int childCount = getChildCount();
		for (int i = 1; i < childCount; ++i) {
			getChildAt(i).layout(0, 0, width, height);
		}
	}

	/**
	 * Zoom controls are measured AT_MOST the offered size, and the view takes the larger of the
	 * offered size and the controls' size in each dimension.
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mapZoomControls.measureControls(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
		int widthMax = Math.max(MeasureSpec.getSize(widthMeasureSpec), mapZoomControls.getControlsWidth());
		setMeasuredDimension(widthMax, Math.max(MeasureSpec.getSize(heightMeasureSpec), mapZoomControls.getControlsHeight()));
	}

	/**
	 * Ignores zero sizes. The old bitmaps are dropped and gc requested before allocating new
	 * full-size ARGB_8888 bitmaps, to lower peak memory. The watermark is centred: a width of 1080
	 * and intrinsic width of 200 give left 440 and right 640.
	 */
	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		mapBitmap = null;
		compatBitmap = null;
        System.gc();
        mapBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(mapBitmap);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			compatBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			compatCanvas = new Canvas(compatBitmap);
			compatCanvas.translate(w / 2f, h / 2f);
		}
		overlayController.onSizeChanged(w, h);

        int intrinsicWidth = watermark.getIntrinsicWidth();
        int intrinsicHeight = watermark.getIntrinsicHeight();
		watermark.setBounds((w - intrinsicWidth)/ 2, (h - intrinsicHeight) / 2, (w + intrinsicWidth) / 2, (h + intrinsicHeight) / 2);
		this.drawTiles();
	}

	/**
	 * A non-clickable view consumes every event without handling it. A down followed by an up
	 * performs a click, and any move pauses location following; the result is the gesture
	 * handler's.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		if (!isClickable()) {
			return true;
		}
		boolean handled = touchHandler.onTouchEvent(motionEvent);
		int type = motionEvent.getAction();
		if (type == MotionEvent.ACTION_DOWN) {
			pressed = true;
		} else if (type == MotionEvent.ACTION_UP) {
			if (pressed) {
				pressed = false;	
				performClick();
			}
		} else if (type == MotionEvent.ACTION_MOVE) {
			mapOverlay.pauseFollowing();
		}
		return handled;
	}

	public void notifyRedraw() {
	    OnStateChangeListener stateChg = stateChangeListener;
		if (stateChg != null) {
            stateChg.onRedraw(this);
        }
	}
	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}
	/**
	 * Called by applyZoomLevel after the centre has been reprojected, so zoom buttons, location
	 * accuracy and listeners all see the new level.
	 */
	public void notifyZoomLevel(int newZoomLevel) {
		mapZoomControls.updateZoomButtons(newZoomLevel);
		mapOverlay.updateAccuracy(newZoomLevel);
		OnStateChangeListener stateChg = stateChangeListener;
		if (stateChg != null) {
            stateChg.onZoomLevelChanged(this, newZoomLevel);
        }
	}

	/**
	 * Handler code 1: paints one tile without redoing the whole pass. Skipped while animating. It
	 * uses the same cache key as drawTiles at the current effective level, so a tile evicted or
	 * from another level is not drawn.
	 */
	void drawTile(int x, int y) {
		if (animating) {
			return;
		}
		Point center = MapViewPosition.centerPixel;
		int centerX = center.x;
		int centerY = center.y;
		int width = this.getWidth();
		int height = this.getHeight();
		int x1 = centerX - (width >> 1);
		int y1 = centerY - (height >> 1);
		float x2, y2;
		Tile tile = tileCache.get(x, y, Tile.computeHash(x, y, (ZoomControlsOverlay.getCurrentZoom() - digitalZoomIn)));
		if (tile != null) {
			x2 = tile.pixelX - x1;
			y2 = tile.pixelY - y1;
		} else {
			return;
		}
		Bitmap bitmap = tile.getBitmap();
		if (bitmap != null) {
			bitmapCanvas.drawBitmap(bitmap, x2, y2, null);
			invalidateMap();
		}
	}
	/**
	 * With autoRotate off the angle is only stored in flashRotate; with it on, the map turns the
	 * opposite way, e.g. angle 90 gives rotation -90.
	 */
	public void setAngle(float angle) {
		if (!autoRotate) {
			flashRotate = angle;
			postInvalidate();
			return;
		}
		rotation = -angle;
		updateRotation();
	}
	/**
	 * Resets flashRotate every time; only an actual change of mode zeroes the rotation and both
	 * matrices.
	 */
	public void setAutoRotate(boolean autoRotate) {
		flashRotate = 0;
		if (this.autoRotate == autoRotate) {
			return;
		}
		this.autoRotate = autoRotate;
		rotation = 0f;
		rotateMatrix.reset();
		inverseRotateMatrix.reset();
		postInvalidate();
	}

	public void setOnStateChgListener(OnStateChangeListener stateChgListener) {
        this.stateChangeListener = stateChgListener;
	}

	/**
	 * Changes zoom without animation and discards the scale factor.
	 */
	public void setZoomLevel(int zoomLevel) {
		applyZoomLevel(zoomLevel);
		scheduleRedraw();
	}

	/**
	 * Empties the load queue and the tile cache, so the scheduled pass creates and enqueues every
	 * visible tile anew.
	 */
	public void reloadTiles() {
		TileLoader.clearQueue();
		tileCache.clear();
		scheduleRedraw();
	}
	/**
	 * Handler code 4: enqueues the cached tile at the current effective level through enqueue
	 * rather than enqueueIfIdle; tiles not in the cache are ignored.
	 */
	void loadTile(int x, int y) {
		int index = Tile.computeHash(x, y, ZoomControlsOverlay.getCurrentZoom() - digitalZoomIn);
		Tile tile = tileCache.get(x, y, index);
		if (tile != null) {
			TileLoader.enqueue(tile);
		}
	}
	
	/**
	 * Records the time and the start and end scales that onDraw interpolates over 250 ms; the
	 * first invalidate starts the frame loop.
	 */
	public void startAnimation(float oldScale, float scale, boolean clearAfter) {
		animStartTime = System.currentTimeMillis();
		animStartScale = oldScale;
		animEndScale = scale;
		int maxLevel = MapProviderRegistry.provider.getMaxLevel();
		// The paused zoom level is capped at the provider's max level plus 2.
		if (pausedZoomLevel > (maxLevel + 2)) {
			pausedZoomLevel = maxLevel + 2;
		}
		animating = true;
		clearAfterAnimation = clearAfter;
		invalidateMap();
	}

	/**
	 * Callbacks fired for start, centre moves, zoom level changes and redraws.
	 */
	public interface OnStateChangeListener {
        void onCenterChanged(MapView mapView, E7Point position);
        void onStart();
        void onZoomLevelChanged(MapView mapView, int newZoom);
        void onRedraw(MapView mapView);
    }

	/**
	 * Bakes the top overlays into mapBitmap, using the same centre translation as onDraw, because
	 * onDraw's animating branch draws only the scaled bitmap.
	 */
	public void prepareAnimation() {
		pausedZoomLevel = ZoomControlsOverlay.getCurrentZoom();
		pausedCenter = MapViewPosition.centerPixel;
		if (this.bitmapCanvas != null) {
			bitmapCanvas.save();
			bitmapCanvas.translate(getWidth() / 2f, getHeight() / 2f);
			overlayController.drawTop(bitmapCanvas, this);
			bitmapCanvas.restore();
		}
	}
	/**
	 * Applies the zoom change immediately rather than only computing it, and returns the resulting
	 * scale factor.
	 */
	public float getScaleAt(int zoomBy) {
		return applyZoomLevel(ZoomControlsOverlay.getCurrentZoom() + zoomBy);
	}
}
