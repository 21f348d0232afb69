/*
 * Renders a marker's title and optional snippet once, in the constructor, into a rounded grey
 * bitmap with a downward pointer, and then blits that bitmap above the marker on every draw.
 * Construction measures the text with shared static paints and scratch rectangles, sizes and
 * paints the bitmap, and may move the map center so the bubble fits inside the view. Each draw
 * takes the marker's screen offset from the map center, maps it through the view's rotation matrix
 * and current scale, and places the pointer tip just above the marker.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.maps.android.maps.MapView;

/**
 * Info balloon drawn above a marker, showing its title and snippet.
 */
public class InfoBubble extends Overlay {

    // note -- static!
    private static Paint fillPaint;
    /**
     * Created lazily with snippetPaint on the first bubble and shared by every bubble; text sizes
     * are set again on each construction.
     */
    private static Paint textPaint;
    private static Paint snippetPaint;
    /**
     * Static scratch rectangles reused by every construction, so their contents only mean anything
     * while a constructor is running.
     */
    private static final Rect titleBounds = new Rect();
    private static final Rect snippetBounds = new Rect();

    private static final RectF bubbleBounds = new RectF();

    private final Marker item;
    private Bitmap bitmap;
    /**
     * Extra vertical gap, in pixels, between the marker point and the pointer tip; it is also
     * counted in the fit check.
     */
    private final int offsetY;
    /**
     * Two-element buffer reused by each draw call so that mapPoints needs no allocation.
     */
    private final float[] pixelBuffer; // for map rotation calculation

    InfoBubble(Marker marker, MapView mapView, int offset) {

        if (fillPaint == null) {

            fillPaint = new Paint();
            fillPaint.setARGB(225, 75, 75, 75);
            fillPaint.setAntiAlias(true);
        }

        if (textPaint == null) {

            textPaint = new Paint();
            textPaint.setARGB(255, 255, 255, 255);
            textPaint.setAntiAlias(true);
            snippetPaint = new Paint();
            snippetPaint.setARGB(255, 255, 255, 255);
            snippetPaint.setAntiAlias(true);
        }
        // 18 sp is converted to pixels with the viewer's display metrics; the snippet uses 90% of
        // that size.
        float fontPixelSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 18,
                NMapViewer.displayMetrics);

        textPaint.setTextSize(fontPixelSize);
        snippetPaint.setTextSize(fontPixelSize * 0.9f);

        this.item = marker;
        this.offsetY = offset;

        String title = marker.title;
        // A null or all-space title is measured as "?" so the bubble keeps a one-line height, but
        // an empty string is drawn.
        if (title == null || title.matches(" *")) {

            textPaint.getTextBounds("?", 0, 1, titleBounds);
            title = "";
        } else
            textPaint.getTextBounds(title, 0, title.length(), titleBounds);

        // bounds aliases the static titleBounds, so the growth below changes that shared rect,
        // while width and height keep the title-only size for centering the title.
        Rect bounds = titleBounds;
        int width = bounds.width(), height = bounds.height();
        String snippet = marker.snippet;
        if (!TextUtils.isEmpty(snippet)) {

            snippetPaint.getTextBounds(snippet, 0, snippet.length(),
                    snippetBounds);
            // The 8 px gap here matches the snippet baseline offset used when drawing.
            bounds.bottom += snippetBounds.height() + 8;
            // The box is widened only when the snippet is wider than the title.
            int w = snippetBounds.width() - width;
            if (w > 0)
                bounds.right += w;
        } else
            snippet = null;

        RectF rect = bubbleBounds;
        rect.set(bounds);
        // Negative inset pads by 10 px left and right and by 8 px top and bottom, e.g. a 100x20
        // text box becomes 120x36.
        rect.inset(-10, -8);
        int iw = (int) rect.width();
        int ih = (int) rect.height();
        if (iw < 20)
            iw = 20;
        // Short bubbles are forced to 28 px tall, and rect is reset to match so the pointer is
        // drawn at the new bottom.
        if (ih < 28) {

            rect.top = 0;
            ih = 28;
            rect.bottom = 28;
        }
        // The 15 extra rows hold the pointer triangle, whose tip is 3*s below the rounded box.
        ih += 15;

        bitmap = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        pixelBuffer = new float[2];
        // Moves the box to the bitmap's top-left corner so the padding shown above becomes the
        // margin around the text.
        rect.offsetTo(0, 0);
        canvas.drawRoundRect(rect, 5, 5, fillPaint);
        float cx = rect.centerX();
        float cy = rect.bottom;
        float s = 5;
        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        path.reset();
        // Triangle with a 20 px base on the box's bottom edge and its tip 15 px lower, centered
        // horizontally.
        path.moveTo(cx - 2 * s, cy);
        path.lineTo(cx, cy + 3 * s);
        path.lineTo(cx + 2 * s, cy);
        path.close();
        canvas.drawPath(path, fillPaint);

        // iw / 2 is integer division, so an odd width centers half a pixel to the left.
        float x = iw / 2;
        float y = height + 4;
        canvas.drawText(title, x - width / 2f, y, textPaint);

        if (snippet != null) {

            bounds = snippetBounds;
            width = bounds.width();
            height = bounds.height();
            // The snippet baseline sits one snippet height plus 8 px below the title baseline.
            canvas.drawText(snippet, x - width / 2f, y + height + 8,
                    snippetPaint);
        }

        // Show the bubble inside view bounds
        // -----------------------------------
        Point center = mapView.getCenter();
        // Offsets of the marker from the map center in screen pixels, compared against half the
        // view size.
        Point origin = item.screenPoint;
        int fromLeft = origin.x - center.x;
        int fromBottom = origin.y - center.y;
        int halfWidth = mapView.getWidth() / 2;
        int halfHeight = mapView.getHeight() / 2;
        int shiftX = 0, shiftY = 0;

        // Half the bubble width plus 5 px, e.g. a 100 px bubble at fromLeft 500 in a 1080 px view:
        // 500 + 55 > 540, so shiftX = 540 - 500 - 55 = -15.
        iw = iw / 2 + 5;
        if (fromLeft + iw > halfWidth)
            shiftX = halfWidth - fromLeft - iw;
        else if (fromLeft - iw < -halfWidth)
            shiftX = -fromLeft + iw - halfWidth;
        // ih becomes box height plus pointer, offset and 8; iw now holds 8, the margin used in the
        // lower-edge test.
        ih = (int) rect.height();
        iw = 8;
        ih += 15 + offset + iw;
        if (fromBottom + iw > halfHeight)
            shiftY = halfHeight - fromBottom - iw;
        else if (fromBottom - ih < -halfHeight)
            shiftY = -fromBottom + ih - halfHeight;
        if (shiftX != 0 || shiftY != 0) {

            // Asks for a redraw, then moves the center by the computed shifts.
            mapView.notifyRedraw();
            mapView.getMapViewPosition().moveCenter(shiftX, shiftY);
        }
    }

    // -----------------------------
    // Overlay implementation
    // -----------------------------

    @Override
    public void draw(Canvas canvas, MapView mapView) {

        Point center = mapView.getCenter();

        // Offset from center is rotated, then scaled, then the bitmap is moved left by half its
        // width and up by its full height plus offsetY plus 2, so the pointer tip lands above the
        // marker.
        float scale = mapView.currentScale;
        Point itemPoint = item.screenPoint;
        int x = itemPoint.x - center.x;
        int y = itemPoint.y - center.y;
        float[] pts1 = pixelBuffer;
        pts1[0] = x;
        pts1[1] = y;
        mapView.rotateMatrix.mapPoints(pts1);
        x = (int) (pts1[0] * scale) - bitmap.getWidth() / 2;
        y = (int) (pts1[1] * scale) - bitmap.getHeight() - offsetY - 2;

        canvas.drawBitmap(bitmap, x, y, null);
    }

    void recycle() {

        // Called by OverlayManager when this bubble is replaced; it drops the bitmap reference.
        bitmap = null;
    }
}
