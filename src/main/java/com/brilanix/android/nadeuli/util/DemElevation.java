/*
 * Returns terrain heights from square .hgt grids of big-endian 16-bit samples kept under a "dem"
 * folder of the offline map directory. getElevation finds the whole-degree tile for a point. It
 * reuses the tile from a four-slot static cache or loads it through loadTile and findFile, then
 * interpolates between four neighbouring samples; -1000 means no data.
 */
package com.brilanix.android.nadeuli.util;

import android.util.Log;

import app.map2.OfflineMapFiles;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public abstract class DemElevation {
	
	/**
	 * A loaded grid: size samples per side, stored row by row with row 0 at the north edge, and
	 * row/col holding the tile's degrees as set by getElevation.
	 */
	public static class HgtTile {
		public int size;
		public short [] samples;
		public int row, col;
	}
	
	// one cached tile per parity of the latitude and longitude degree
	static HgtTile tile_cache [] = new HgtTile [4];
	
	public static int getElevation(double lat, double lon) {
		int latDeg = (int)lat;
		int lonDeg = (int)lon;
		if (lat < 0.0)
			latDeg--;
		if (lon < 0.0)
			lonDeg--;
		// Tiles next to each other across a degree line differ in latitude or longitude parity, so
		// the four tiles meeting at a corner keep separate slots; for example, 37/127 goes to slot
		// 3.
		int slot = ((latDeg & 1) != 0 ? 2 : 0) + ((lonDeg & 1) != 0 ? 1 : 0);
		HgtTile tile = tile_cache[slot];
		if (tile == null || tile.row != latDeg || tile.col != lonDeg) {
			tile = loadTile(latDeg, lonDeg);
			if (tile == null) {
				return -1000;
			}
			tile.row = latDeg;
			tile.col = lonDeg;
			tile_cache[slot] = tile;
		}
		int x, y;
		// Position in 1/128 sample steps: with size 1201 and lat 37.5, y becomes 76800, which is
		// row 600 with no fraction.
		int size = (tile.size - 1) * 128;
		y = (int)(((90 - lat) * size)) % size;
		x = (int)(((lon + 180) * size)) % size;
		int col = x/128, row = y/128;
		int pos = row*tile.size+col;
		if (pos+1 >= tile.samples.length) {
			return -1000;
		}
		int h1 = tile.samples[pos];
		int h2 = tile.samples[pos+1];
		pos += tile.size;
		if (pos+1 >= tile.samples.length) {
			return -1000;
		}
		int h3 = tile.samples[pos];
		int h4 = tile.samples[pos+1];
		// bilinear interpolation within the grid cell, in 1/128 steps
		x %= 128;
		y %= 128;
		h1 += (h2-h1)*(x)/128;
		h3 += (h4-h3)*(x)/128;
		h1 += (h3-h1)*(y)/128;
		return h1;
	}
	
	public static HgtTile loadTile(int latDeg, int lonDeg) {
		File path = new File(OfflineMapFiles.getMapDirectory(), "dem");
		if (!path.exists()) {
			return null;
		}
		String segment = String.format(Locale.ENGLISH, "%s%02d%s%03d.hgt", latDeg<0?"S":"N", latDeg<0?-latDeg:latDeg, lonDeg<0?"W":"E", lonDeg<0?-lonDeg:lonDeg);
		path = findFile(path, segment);
		if (path == null) {
			return null;
		}
		long s0 = path.length();
		// The byte count must be even and its sample count a perfect square; for example, 2884802
		// bytes gives 1201 samples per side.
		if ((s0 & 1) != 0)
			return null;
		s0 /= 2;
		long size = (long)Math.sqrt(s0);
		if (size * size != s0)
			return null;
		try {
			FileInputStream f = new FileInputStream(path);
			HgtTile tile;
			try {
				ByteBuffer bb = ByteBuffer.allocate((int)s0*2);
				f.read(bb.array());
				bb.position(0);
				short [] samples = new short[((int)s0*2)/2];
				bb.order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(samples);
				tile = new HgtTile();
				tile.samples = samples;
				tile.size = (int)size;
			} finally {
				f.close();
			}
			return tile;
		} catch (Exception e) {
			Log.e("DemAlti", "Could not read file "+e.getMessage());
		} catch (OutOfMemoryError e) {
			Log.e("DemAlti", "Out of Memory "+e.getMessage());
		}
		return null;
	}
	
	public static File findFile(File root, String name) {
		File [] files = root.listFiles();
		if (files == null)
			return null;
		for (File child : files) {
			File found;
			if (child.isDirectory() && (found = findFile(child, name)) != null)
				return found;
			// An unreadable match returns null, which ends this directory's scan; the parent goes
			// on with its other entries.
			if (child.isFile() && child.getName().equalsIgnoreCase(name)) {
				if (child.canRead())
					return child;
				return null;
			}
		}
		return null;
	}

}
