package app.tiles;

import android.app.Activity;
import android.graphics.Point;
import android.util.LruCache;
import android.view.Display;

import java.nio.ByteBuffer;

/**
 * Process-wide tile cache. initCache must run before getTile or putTile, because both use the
 * cache without a null check.
 */
public abstract class TileCache {

	private static LruCache<Long, ByteBuffer> cache;

	public static ByteBuffer getTile(int z, int i, int j, int type, int source) {
		// Packs the tile coordinates into a single cache key
		long v = (((long) z << 5 | source) << 5 | type) << 24;
		// Layout from the low bits is j 24, i 24, type 5, source 5, with z above. i and j must
		// lie in 0..2^24-1 and type and source in 0..31, or keys collide.
		v = ((v | i) << 24) | j;
		return cache.get(v);
	}

	public static void initCache(final Activity activity) {
		// Only the first call sizes the cache; later calls keep it as it is.
		if (cache != null) {
			return;
		}
		final Display display = activity.getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		int maxSize = Math.max(size.x, size.y);
		// Capacity counts entries: a 1920 px display gives (2 + 7)^2 = 81 tiles.
		int count = 2 + maxSize / 256;
		count = count * count;
		cache = new LruCache<>(count);
	}

	public static void clearCache() {
		if (cache == null) {
			return;
		}
		cache.evictAll();
	}

	public static void putTile(int z, int i, int j, int type, int source, final ByteBuffer data) {
		// Packs the tile coordinates into a single cache key
		long v = (((long) z << 5 | source) << 5 | type) << 24;
		v = ((v | i) << 24) | j;
		cache.put(v, data);
	}
}
