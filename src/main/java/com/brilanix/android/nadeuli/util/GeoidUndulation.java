/*
 * Interpolates a geoid undulation for points inside a fixed latitude/longitude box. The data is a
 * raw-resource grid of 123×92 little-endian unsigned 16-bit values in thousandths, with cells
 * 0.06544 degrees wide and row 0 at LAT_MIN. The grid is read on first use and kept in geoidData
 * only when cache is true. Outside the box, on a short read or on any exception, the result is 0.
 */
package com.brilanix.android.nadeuli.util;

import android.content.Context;

import com.brilanix.android.nadeuli.R;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class GeoidUndulation {

	private static final double LAT_MIN = 32.99796;
	private static final double LAT_MAX = 38.95300;
	private static final double LON_MIN = 124.01432;
	private static final double LON_MAX = 131.9980;
	private static final double GRID_SIZE = 0.06544;
	private static final int COLS = 123;
	private static final int ROWS = 92;

	private static ByteBuffer geoidData;

	public static float getUndulation(Context context, double lati, double longi, boolean cache) {
		if (lati < LAT_MIN || lati > LAT_MAX || longi < LON_MIN || longi > LON_MAX) {
			return 0;
		}
		ByteBuffer buffer = geoidData;
		if (buffer == null) {
			try {
				InputStream input = context.getResources().openRawResource(R.raw.geoid);
				try {
					buffer = ByteBuffer.allocate(input.available());
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					if (input.read(buffer.array()) != COLS * ROWS * 2) {
						return 0;
					}
					if (cache) {
						geoidData = buffer;
					}
				} finally {
					input.close();
				}
			} catch (Exception ex) {
				return 0;
			}
		}
		// the last cell is used up to and including the upper bounds
		int col = Math.min((int) ((longi - LON_MIN) / GRID_SIZE), COLS - 2);
		int row = Math.min((int) ((lati - LAT_MIN) / GRID_SIZE), ROWS - 2);

		double minLon = LON_MIN + col * GRID_SIZE;
		double minLat = LAT_MIN + row * GRID_SIZE;
		// Bilinear weights: for lat 37.0 and lon 127.0 the cell is row 61, col 45, with alpha ≈
		// 0.16 toward the next row and gamma ≈ 0.62 toward the next column.
		float deltaLatBelow = (float) (lati - minLat);
		float deltaLatAbove = (float) (minLat + GRID_SIZE - lati);
		float deltaLonLeft = (float) (longi - minLon);
		float deltaLonRight = (float) (minLon + GRID_SIZE - longi);
		float deltaLat = deltaLatBelow + deltaLatAbove;
		float beta = deltaLatAbove / deltaLat;
		float alpha = deltaLatBelow / deltaLat;
		float deltaLon = deltaLonLeft + deltaLonRight;
		float delta = deltaLonRight / deltaLon;
		float gamma = deltaLonLeft / deltaLon;
		// Byte offset of sample (row, col); the next row lies COLS*2 bytes further on.
		int position = (row * COLS + col) * 2;
		float topLeft = (buffer.getShort(position) & 0xffff) / 1000f;
		float topRight = (buffer.getShort(position + 2) & 0xffff) / 1000f;
		float bottomLeft = (buffer.getShort(position + COLS * 2) & 0xffff) / 1000f;
		float bottomRight = (buffer.getShort(position + COLS * 2 + 2) & 0xffff) / 1000f;
		return (topLeft * beta + bottomLeft * alpha) * delta + (topRight * beta + bottomRight * alpha) * gamma;
	}
}
