/*
 * Renders a recorded track's altitude profile, and optionally its speed, into an offscreen bitmap
 * that onDraw copies onto a black background. update stores the TrackStats and its summary values.
 * redraw then clears the bitmap, and computeSeries bins the 32-byte records into one slot per
 * pixel column and passes the averaged series to drawPlot. The label methods add the axis texts.
 * Bit 0 of type picks time (set) or distance (clear) for the x axis, and bit 1 adds the speed
 * curve. The bitmap exists only once the view has a nonzero size.
 */
package com.brilanix.android.nadeuli.actions.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.track.TrackStats;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SuspiciousIndentation")
public class GraphCanvas extends View
{
    private final Paint textPaint;
    private final Paint labelPaint;
    private final Paint gridPaint;
    private final Paint plotPaint;
    private final Paint axisPaint;
    private Canvas canvas;
    private Bitmap bitmap;
    /**
     * Drawing happens only while this is zero or more; reset sets it to -2.
     */
    private int sourceId;
    /**
     * Starts at -1, so every bit is set: a time axis with the speed curve until setType changes
     * it.
     */
    private int type = -1;
    private double totalDistance;
    /**
     * These last* values record the totals at the last completed redraw, and update compares
     * against them to decide whether to redraw.
     */
    private double lastDistance;
    private long lastStartTime;
    private long lastEndTime;
    private double minAltitude;
    private double maxAltitude;
    private double maxSpeed;
    private long startTime;
    private long endTime;
    /**
     * Plot area size, set by each redraw as the canvas size less 5 px across and 10 px down.
     */
    private int width;
    private int height;

    float density = Resources.getSystem().getDisplayMetrics().density;

    private TrackStats samples = null;

    private void drawAltitudeLabels()
    {
        // Rounds to a multiple of 4 and widens by 4 on each side, matching drawPlot's scale; (int)
        // truncates toward zero, so 123.7 gives 116 and -5.5 gives -8.
        int minAlt = (int)(minAltitude / 4) * 4 - 4;
        int maxAlt = (int)(maxAltitude / 4) * 4 + 4;

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(Color.RED);
        canvas.drawText(String.format(Locale.ENGLISH, "%d m", minAlt), width - 2, height, textPaint);
        canvas.drawText(String.format(Locale.ENGLISH, "%d m", (minAlt + maxAlt) / 2), width - 2, height / 2f + 3, textPaint);
        canvas.drawText(String.format(Locale.ENGLISH, "%d m", maxAlt), width - 2, textPaint.getTextSize() + 7, textPaint);
    }

    /**
     * Sorts records into pixel columns and keeps, per column, a record count, an altitude sum, and
     * the offsets of its first record and of the first record of the next occupied column; a
     * second pass turns these into km/h speeds and mean altitudes.
     */
    private void computeSeries(boolean fromTime) {
        float[] spd = new float[width];
        float[] alt = new float[width];
        int[] count = new int[width];
        int[] startOffset = new int[width];
        int[] endOffset = new int[width];
        // Returning here leaves the bitmap blank, without even the grid, since drawPlot is only
        // called at the end.
        if (samples == null)
            return;
        ByteBuffer buffer = samples.buffer;
        if (buffer == null)
            return;
        int len = buffer.capacity();
        if (totalDistance == 0)
            return;
        long lastTime;
        float lastDist;
        int lastSlot = 0;

        /* records are 32 bytes: time (unsigned int) at 0, speed in m/s at 12,
           altitude at 20, cumulative distance at 24 */
        int duration = (int) ((endTime - startTime) / 1000);
        lastTime = 0xffffffffL & buffer.getInt(0);
        // A span under one second truncates to 0 and is forced to 1 so the column division cannot
        // divide by zero.
        if (duration == 0) {
            duration = 1;
        }
        int timeOffset = 0;
        for (; timeOffset < len; timeOffset += 32) {

            int column = 0;
            if (fromTime)
            {
                // Maps elapsed time onto columns 0..width-1; with width 300 and duration 600, a
                // record 300 after the first lands in column 299*300/600 = 149.
                column = (int) (((0xffffffffL & buffer.getInt(timeOffset)) - lastTime) * (width - 1) / duration);
            }
            else
            {
                double distance = buffer.getFloat(timeOffset + 24);
                // With width 300 and totalDistance 5000, a record at 2500 gives 299*2500/5000 =
                // 149.5, truncated to 149.
                column = (int) (distance * (width - 1) / totalDistance);
            }
            if ((column >= 0) && (column < width)) {
                // A column's first record also closes the column opened before it, so endOffset
                // holds the first record of the next occupied column.
                if (count[column] == 0) {
                    startOffset[column] = timeOffset;
                    if (column > 0) {
                        endOffset[lastSlot] = timeOffset;
                        lastSlot = column;
                    }
                }
                count[column]++;
                alt[column] += buffer.getFloat(timeOffset + 20);
            }
        }
        // The last opened column ends at the final record read instead.
        endOffset[lastSlot] = timeOffset - 32;

        lastDist = buffer.getFloat(24);
        lastTime = 0xffffffffL & buffer.getInt(0);
        // lastDist and lastTime trail one column behind, so each speed spans from the first record
        // of the previous occupied column, or of the track, to the end offset.
        for (int i = 0; i < width; i++) {
            float s;
            long m;
            // An offset of 0 reads as no records, so a column whose first record is the track's
            // first record gets no speed from this branch.
            if (startOffset[i] != 0) {
                float endDist = buffer.getFloat(endOffset[i] + 24);
                m = (buffer.getInt(endOffset[i]) & 0xffffffffL) -
                        lastTime;
                // Spans under 10 use the recorded speed of the column's first record, times 3.6 to
                // turn m/s into km/h, and fall back to the span average when it is zero; longer
                // spans average, e.g. 100 m over 20 gives 18 km/h.
                if (m < 10) {
                    s = buffer.getFloat(startOffset[i] + 12) * 3.6f;
                    if ((s == 0) && (m > 0)) {
                        s = ((endDist - lastDist) / m) * 3.6f;
                    }
                } else {
                    s = ((endDist - lastDist) / m) * 3.6f;
                    // maxSpeed can grow here, so the speed labels are drawn only after this method
                    // has run.
                    if (maxSpeed < s) {
                        maxSpeed = s;
                    }
                }
                spd[i] = s;
                lastDist = buffer.getFloat(startOffset[i] + 24);
                lastTime = 0xffffffffL & buffer.getInt(startOffset[i]);
            } else if (i == 0) {
                m = (buffer.getInt(endOffset[0]) & 0xffffffffL) -
                        lastTime;
                if (m < 10) {
                    spd[i] = buffer.getFloat(12) * 3.6f;
                } else {
                    spd[i] = buffer.getFloat(endOffset[i] + 24) / m * 3.6f;
                }
            }
            // Empty columns keep 0, and drawPlot skips them.
            if (count[i] > 0) {
                alt[i] /= count[i];
            }
        }
        drawPlot(count, spd, alt);
    }

    /**
     * Labels run along upward vertical paths, so text reads bottom to top; the first label's
     * offset of one text height sets it right of its line, the others sit 3 px left.
     */
    private void drawDistanceLabels()
    {
        String start = String.format(Locale.ENGLISH, "%.1f km", (float)0);
        String center = String.format(Locale.ENGLISH, "%.1f km", totalDistance / 2.0 / 1000.0);
        String end = String.format(Locale.ENGLISH, "%.1f km", totalDistance / 1000.0);

        Path path = new Path();
        path.moveTo(5, height / 2f + 5);
        path.lineTo(5, 5);
        canvas.drawTextOnPath(start, path, 0, labelPaint.getTextSize(), labelPaint);

        path = new Path();
        path.moveTo(width / 2f + 5, height / 2f + 5);
        path.lineTo(width / 2f + 5, 5);
        canvas.drawTextOnPath(center, path, 0, -3, labelPaint);

        path = new Path();
        path.moveTo(width + 4, height / 2f + 5);
        path.lineTo(width + 4, 5);
        canvas.drawTextOnPath(end, path, 0, -3, labelPaint);
    }

    /**
     * Everything is shifted by 5 px into the margin redraw reserves.
     */
    private void drawPlot(int[] count, float[] spd, float[] alt)
    {
        /* horizontal grid lines */
        canvas.drawLine(5, 5, width + 5, 5, gridPaint);
        canvas.drawLine(5, height / 4f + 5, width + 5, height / 4f + 5, gridPaint);
        canvas.drawLine(5, height / 2f + 5, width + 5, height / 2f + 5, gridPaint);
        canvas.drawLine(5, height / 4f * 3 + 5, width + 5, height / 4f * 3 + 5, gridPaint);

        /* vertical grid lines */
        canvas.drawLine(width / 4f + 5, 5, width / 4f + 5, height + 5, gridPaint);
        canvas.drawLine(width / 2f + 5, 5, width / 2f + 5, height + 5, gridPaint);
        canvas.drawLine(width / 4f * 3 + 5, 5, width / 4f * 3 + 5, height + 5, gridPaint);
        canvas.drawLine(width + 4, 5, width + 4, height + 5, gridPaint);

        double y;
        Path path = new Path();

        if ((type & 2) != 0)
        {
            // Rounds down to a multiple of 4 plus 4, e.g. 37.5 km/h gives 40.
            int maxSpd = (int)(maxSpeed / 4) * 4 + 4;

            int idx = 0;
            // The path starts at the left edge with column 0's value; column x is then drawn at x
            // + 6 because idx is already incremented, and skipped empty columns are bridged by the
            // line.
            path.moveTo(5, height - (spd[0] - 0) * height / maxSpd  + 5);
            for (float speed: spd)
            {
                y = height - (speed - 0) * height / maxSpd;
                int x = idx++;
                if (count[x] > 0)
                {
                    path.lineTo(idx + 5, (float)y + 5);
                }
            }
            plotPaint.setColor(Color.GREEN);
            canvas.drawPath(path, plotPaint);
        }

        // maxAlt - minAlt is at least 8 whenever maxAltitude is not below minAltitude, so the
        // division below cannot be by zero.
        int minAlt = (int)(minAltitude / 4) * 4 - 4;
        int maxAlt = (int)(maxAltitude / 4) * 4 + 4;
        path = new Path();

        int idx = 0;
        path.moveTo(5, height - (alt[0] - minAlt) * height / (maxAlt - minAlt) + 5);
        for (float altitude: alt)
        {
            y = height - (altitude - minAlt) * height / (maxAlt - minAlt);
            int x = idx++;
            if (count[x] > 0)
            {
                path.lineTo(idx + 5, (float)y + 5);
            }
        }
        plotPaint.setColor(Color.RED);
        canvas.drawPath(path, plotPaint);

        /* draw main axis */
        canvas.drawLine(5, 5, 5, height + 5, axisPaint);
        canvas.drawLine(5, height + 5, width + 5, height + 5, axisPaint);
    }

    private void drawSpeedLabels()
    {
        int maxSpd = (int)(maxSpeed / 4) * 4 + 4;

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.GREEN);
        canvas.drawText(String.format(Locale.ENGLISH, "%d km/h", 0), 8, height, textPaint);
        canvas.drawText(String.format(Locale.ENGLISH, "%d km/h", maxSpd / 2), 8, height / 2f + 3, textPaint);
        canvas.drawText(String.format(Locale.ENGLISH, "%d km/h", maxSpd), 8, textPaint.getTextSize() + 7, textPaint);
    }

    private void drawTimeLabels()
    {
        // Uses the device's time format, so the 12 or 24 hour setting applies.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(getContext().getApplicationContext());
        String start = format.format(new Date(startTime));
        String center = format.format(new Date((endTime + startTime) / 2));
        String end = format.format(new Date(endTime));

        Path path = new Path();
        path.moveTo(5, height / 2f + 5);
        path.lineTo(5, 5);
        canvas.drawTextOnPath(start, path, 0, labelPaint.getTextSize(), labelPaint);

        path = new Path();
        path.moveTo(width / 2f + 5, height / 2f + 5);
        path.lineTo(width / 2f + 5, 5);
        canvas.drawTextOnPath(center, path, 0, -3, labelPaint);

        path = new Path();
        path.moveTo(width + 4, height / 2f + 5);
        path.lineTo(width + 4, 5);
        canvas.drawTextOnPath(end, path, 0, -3, labelPaint);
    }

    /**
     * Replaces any previous bitmap; the canvas wrapping it is what every draw method paints on.
     */
    private void createBuffer(int width, int height)
    {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        bitmap = Bitmap.createBitmap(width, height, conf);
        canvas = new Canvas(bitmap);
    }

    /**
     * Without a bitmap or after reset this only requests a repaint; postInvalidate allows the call
     * from a non-UI thread.
     */
    private synchronized void redraw()
    {
        if ((bitmap != null) && (sourceId >= 0))
        {
            width = canvas.getWidth() - 5;
            height = canvas.getHeight() - 10;

            bitmap.eraseColor(Color.TRANSPARENT);

            /* draw grid lines & altitude data */

            if ((type & 1) == 0)
            {
                // Draws the grid and curves, so it must come before the labels, which sit on top.
                computeSeries(false);
            }
            else
            {
                computeSeries(true);
            }

            /* draw speed labels */
            if ((type & 2) != 0)
            {
                drawSpeedLabels();
            }

            /* draw altitude labels */
            drawAltitudeLabels();

            /* draw horizontal axis labels */
            if ((type & 1) == 0)
            {
                drawDistanceLabels();
            }
            else
            {
                drawTimeLabels();
            }
            // Saved so update can tell how much the track has grown since this drawing.
            lastDistance = totalDistance;
            lastStartTime = startTime;
            lastEndTime = endTime;
        }
        postInvalidate();
    }

    /**
     * Drawing stays off until update is called with a source id different from -2, which also
     * recreates the bitmap.
     */
    public synchronized void reset()
    {
        sourceId = -2;
        bitmap = null;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Redraws on a new source id, or on the same one once the track has grown noticeably.
     */
    public void update(int sourceId, TrackStats trackStats)
    {
        this.samples = trackStats;
        boolean change = false;
        if (this.sourceId == sourceId)
        {
            // Both ratios use the totals stored by the previous update, since the new ones are
            // copied only below; 4950 m against 5000 m gives 0.99, which does not redraw.
            double ratio = lastDistance / totalDistance;
            double time_ratio = (lastEndTime + 1.0 - lastStartTime) / (endTime + 1.0 - startTime);
            change = (ratio < 0.99) || (time_ratio < 0.99);
        }
        else
        {
            // Creates the bitmap here if onSizeChanged has not, but only once the view has a size.
            if (bitmap == null)
            {
                if ((super.getWidth() > 0) && (super.getHeight() > 0))
                {
                    createBuffer(super.getWidth(), super.getHeight());
                }
            }
            change = true;
        }
        this.sourceId = sourceId;
        minAltitude = trackStats.minAltitude;
        maxAltitude = trackStats.maxAltitude;
        maxSpeed = trackStats.maxSpeed;
        startTime = trackStats.startTime;
        endTime = trackStats.endTime;
        totalDistance = trackStats.distance;
        if (change)
        {
            redraw();
        }
    }


    public GraphCanvas(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Paints are built once and reused by every redraw; setColor and setTextAlign change them per
     * curve or label.
     */
    public GraphCanvas(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        /* text paints */
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        // 12 scaled by density, roughly 12 dp, truncated to whole pixels.
        textPaint.setTextSize((int) (12 * density));

        labelPaint = new Paint();
        labelPaint.setColor(Color.WHITE);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize((int) (12 * density));

        gridPaint = new Paint();
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1);
        // Dashes of 2 px drawn, 4 px gap.
        gridPaint.setPathEffect(new DashPathEffect(new float[] { 2, 4 }, 0));
        plotPaint = new Paint();
        // Rounds path corners with an 8 px radius to smooth the column-to-column steps.
        plotPaint.setPathEffect(new CornerPathEffect(8));
        plotPaint.setStyle(Paint.Style.STROKE);
        plotPaint.setStrokeWidth(2);
        plotPaint.setAntiAlias(true);
        plotPaint.setColor(Color.GREEN);

        axisPaint = new Paint();
        axisPaint.setColor(Color.DKGRAY);
        axisPaint.setStrokeWidth(2);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        if (bitmap != null)
            canvas.drawBitmap(bitmap,0,0, null);
    }

    @Override
    protected synchronized void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if ((width <= 0) || (height <= 0)) {
            return;
        }
        createBuffer(width, height);
        redraw();
    }

    /**
     * Redraws only when the value actually changes.
     */
    public void setType(int type)
    {
        if (this.type != type)
        {
            this.type = type;
            redraw();
        }
    }
}
