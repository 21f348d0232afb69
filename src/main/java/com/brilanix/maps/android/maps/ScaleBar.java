/*
 * Draws a scale bar into a small ARGB_4444 bitmap and blits it at the view's bottom-left corner.
 * update, called by MapView.drawTiles when enabled, re-renders when forced, on first use, after a
 * zoom change, or when the centre latitude drifts by more than 0.2, since ground resolution
 * depends on zoom and latitude. It picks the largest round distance whose bar fits in the bitmap,
 * then draws white lines under black ones and a haloed label.
 */
package com.brilanix.maps.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;

import geo.map.E7Point;
import geo.map.MapProjection;
import geo.map.MapProviderRegistry;

public class ScaleBar {
	/**
	 * Static, so setting it makes the next update of any ScaleBar re-render; cleared after
	 * rendering.
	 */
	public static boolean forceUpdate;
	/**
	 * Distances in metres in descending order, so the first one that fits is the largest.
	 */
	private static final int[] scaleDistances = {
		10000000, 5000000, 2000000, 1000000, 500000, 200000, 100000, 50000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1
	};
	/**
	 * Defaults, replaced by initPaints before the bitmap is created.
	 */
	private static int bitmapHeight = 28, bitmapWidth = 150;
	private static final Paint linePaint = new Paint();
	private static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Canvas scaleCanvas;

	/**
	 * The paints are static and shared; the bitmap is sized to twice the width of a sample label
	 * and its text height plus 10 pixels.
	 */
	private static void initPaints(MapView mapView) {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mapView.getResources().getDisplayMetrics());
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStrokeWidth(1.5f);
		haloPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		haloPaint.setStyle(Paint.Style.STROKE);
		haloPaint.setColor(Color.WHITE);
		haloPaint.setStrokeWidth(6f);
		haloPaint.setTextSize(textSize);
		haloPaint.setTextAlign(Paint.Align.CENTER);
		Rect bounds = new Rect();
		haloPaint.getTextBounds("100 km", 0, "100 km".length(), bounds);
		bitmapWidth = bounds.width() + bounds.width();
		bitmapHeight = bounds.height() + 10;
	}
	private final MapView mapView;
	private int lastZoom;
	private E7Point lastCenter;
	private final Bitmap scaleBitmap;
	private boolean enabled;

	ScaleBar(MapView mapView) {
		this.mapView = mapView;
		initPaints(mapView);
		scaleBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
		scaleCanvas = new Canvas(scaleBitmap);
	}
	/**
	 * Wider white strokes are drawn first and narrower black ones on top, giving black lines with
	 * a white outline. The bar runs from x 2 to scalePixels + 2 near the bitmap bottom, with end
	 * ticks.
	 */
	private void drawBarLines(float scalePixels) {
		linePaint.setStrokeWidth(8.0f);
		linePaint.setColor(Color.WHITE);
		scaleCanvas.drawLine(0f, bitmapHeight - 4, scalePixels + 4f, bitmapHeight - 4, linePaint);
		linePaint.setStrokeWidth(6.0f);
		scaleCanvas.drawLine(2f, bitmapHeight - 12, 2f, bitmapHeight - 4, linePaint);
		scaleCanvas.drawLine(scalePixels + 2f, bitmapHeight - 12, scalePixels + 2f, bitmapHeight - 4, linePaint);
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(4.0f);
		scaleCanvas.drawLine(2f, bitmapHeight - 4, scalePixels + 2f, bitmapHeight - 4, linePaint);
		linePaint.setStrokeWidth(2.0f);
		scaleCanvas.drawLine(3f, bitmapHeight - 10, 3f, bitmapHeight - 4, linePaint);
		scaleCanvas.drawLine(scalePixels + 1f, bitmapHeight - 10, scalePixels + 1f, bitmapHeight - 4, linePaint);
	}
	private void drawLabel(int scaleSize, String unit, float scalePixels, Paint paint) {
		// Text alignment is CENTER, so the label is centred over the bar.
		scaleCanvas.drawText(scaleSize + unit, scalePixels / 2f + 2f, bitmapHeight - 10, paint);
	}
	private boolean needsUpdate() {
		if (forceUpdate || this.lastCenter == null) {
			return true;
		}
		E7Point position = mapView.getMapViewPosition().getCenterLatLong();
		if (ZoomControlsOverlay.getCurrentZoom() != this.lastZoom) {
			return true;
		}
		return Math.abs(position.latitude - this.lastCenter.latitude) > 0.2;
	}
	/**
	 * Distances of 1000 m or more are shown in km, e.g. 5000 becomes "5 km". The halo is drawn
	 * before the text so the black label sits on a white outline.
	 */
	private void renderScale(float scalePixels, int scaleSize) {
        String unit;
		scaleBitmap.eraseColor(Color.TRANSPARENT);
		drawBarLines(scalePixels);
		if (scaleSize < 1000) {
            unit = " m";
        } else {
            unit = " km";
			scaleSize /= 1000;
		}
		drawLabel(scaleSize, unit, scalePixels, haloPaint);
		drawLabel(scaleSize, unit, scalePixels, textPaint);
	}
	void draw(Canvas canvas) {
		// Placed 5 pixels from the left and bottom edges of the view.
		canvas.drawBitmap(scaleBitmap, 5f, this.mapView.getHeight() - bitmapHeight - 5, null);
	}
	boolean isEnabled() {
		return enabled;
	}
	void reset() {}
	/**
	 * E.g. at 10 m per pixel with a 150-pixel bitmap: 2000 m needs 200 px and does not fit, 1000 m
	 * needs 100 px < 146, so the bar is 100 px labelled "1 km". If nothing fits, the loop ends on
	 * the last entry, 1 m.
	 */
	void update() {
		if (!this.needsUpdate()) {
			return;
		}
		this.lastCenter = this.mapView.getMapViewPosition().getCenterLatLong();
		this.lastZoom = ZoomControlsOverlay.getCurrentZoom();
		double latitude = this.lastCenter.latitude;
		int zoom = lastZoom;
        MapProjection mapProvider = MapProviderRegistry.provider;
        double groundResolution = mapProvider.getResolution(latitude, zoom);
		float scalePixels = 0f;
		int scaleSize = 0;
		// pick the largest distance whose bar still fits into the bitmap
		int index = 0;
		for (int count = scaleDistances.length; index < count; ++index) {
			scaleSize = scaleDistances[index];
			scalePixels = (float) scaleSize / (float) groundResolution;
			if (scalePixels < bitmapWidth - 4) {
				break;
			}
		}
		this.renderScale(scalePixels, scaleSize);
		forceUpdate = false;
	}
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
