package app.map2;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.PriorityQueue;

import app.map.MapManager;
import app.storage.FileMap;
import app.storage.MbtilesReader;
import app.tiles.HttpClient;
import app.tiles.TileCache;

import com.brilanix.android.nadeuli.util.ErrorLogger;

import geo.map.MapProjection;
import geo.map.MapProviderRegistry;
import geo.map.Tile;

/**
 * Tile request queue and its worker threads. MapView queues the tiles it lacks; a tile with a
 * smaller loadPriority (MapView stores the squared distance to the view centre there) is loaded
 * first. Each load ends in tile.setBitmapFromBuffer / setBitmap, or tile.markFailed.
 * Mode 1: file map or online (TileCache, then FileMap, then HTTP unless offline);
 * mode 2: MBTiles database; mode 3: vector map rendering.
 */
public class TileLoader {

	/** tile.loadState values used by the loader (0 = idle, -1 = failed are Tile's own) */
	private static final int QUEUED = 1, LOADING = 2, LOADED = 3;

	private static final int TIMEOUT = 10000;

	/**
	 * Ties in loadPriority come out in no fixed order. This queue's monitor guards all tile state
	 * changes and the workers' wait/notify.
	 */
	private static final PriorityQueue<Tile> queue = new PriorityQueue<>(64,
			(a, b) -> Integer.compare(a.loadPriority, b.loadPriority));

	/**
	 * 2 to 4 workers: 8 cores give 4, 1 core gives 2.
	 */
	private static final Thread[] workers =
			new Thread[Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()))];

	/**
	 * Read by workers outside the queue lock; a tile already loading keeps the mode it read.
	 */
	private static volatile int mode = 1;
	private static volatile boolean offline = false;

	/**
	 * Layer table of the current map source.
	 */
	public static String[][] getLayerTable() {
		MapProjection provider = MapProviderRegistry.provider;
		return provider == null ? null : provider.getLayerTable();
	}

	/**
	 * Queues a tile that is not loaded, loading or failed. A tile already waiting is put back
	 * with its new priority.
	 */
	public static void enqueueIfIdle(Tile tile) {
		synchronized (queue) {
			if (tile.loadState == QUEUED) {
				// Removed and added again, because a PriorityQueue does not reorder an element
				// whose priority changed in place.
				unqueue(tile);
			} else if (tile.loadState != 0) {
				return;
			}
			tile.loadState = QUEUED;
			queue.add(tile);
			// One tile added, so waking one worker is enough.
			queue.notify();
		}
	}

	/**
	 * Queues a tile again whatever its state, unless it is being loaded or has its bitmap.
	 */
	public static void enqueue(Tile tile) {
		// Checked outside the lock; a bitmap set in between is caught again by the worker.
		if (tile.getBitmap() != null) return;
		synchronized (queue) {
			if (tile.loadState == LOADING) return;
			unqueue(tile);
			tile.loadState = QUEUED;
			queue.add(tile);
			queue.notify();
		}
	}

	public static void startWorkers() {
		synchronized (workers) {
			for (int i = 0; i < workers.length; ++i) {
				// Only dead or never-started slots get a thread, so repeated calls add no threads.
				if (workers[i] != null && workers[i].isAlive()) continue;
				workers[i] = new Thread(TileLoader::work, "TileLoader-" + i);
				// Daemon threads do not keep the process alive.
				workers[i].setDaemon(true);
				workers[i].start();
			}
		}
	}

	public static void clearQueue() {
		synchronized (queue) {
			for (Tile tile : queue) {
				// Back to idle so enqueueIfIdle accepts these tiles again; tiles being loaded are
				// not in the queue and keep their state.
				tile.loadState = 0;
			}
			queue.clear();
		}
	}

	/**
	 * Called by Tile.dispose inside the tile's monitor, so it only takes the tile off the queue.
	 */
	public static void removeRequest(Tile tile) {
		synchronized (queue) {
			unqueue(tile);
		}
	}

	/**
	 * Offline (file map only) or online. Either way the loader reads files and the network
	 * again (mode 1); the DB and vector maps set their mode after this, which keeps them offline.
	 */
	public static void setOffline(boolean enabled) {
		offline = enabled;
		mode = 1;
	}

	public static boolean isOfflineEnabled() {
		return offline;
	}

	/** The file map, DB and vector modes all read files only, so any of them is offline. */
	public static void setMode(int newMode) {
		mode = newMode;
		offline = true;
	}

	/** Tile.equals matches by position only, so the queue is searched by identity. */
	private static void unqueue(Tile tile) {
		for (Iterator<Tile> it = queue.iterator(); it.hasNext(); ) {
			if (it.next() == tile) {
				it.remove();
				return;
			}
		}
	}

	private static void work() {
		while (true) {
			Tile tile;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						// An interrupt ends this worker; a later startWorkers fills the slot
						// again.
						return;
					}
				}
				tile = queue.poll();
				// Set under the lock, so enqueue sees LOADING and does not queue the tile a second
				// time.
				tile.loadState = LOADING;
			}
			// Inactive tiles and tiles that already have a bitmap are not loaded.
			if (!tile.active || tile.getBitmap() != null) {
				tile.loadState = LOADED;
				continue;
			}
			try {
				load(tile);
			} catch (Exception e) {
				// The worker survives a failing load; the tile is then marked failed below.
				ErrorLogger.logException(e);
			}
			if (tile.getBitmap() != null) {
				tile.loadState = LOADED;
			} else {
				tile.markFailed();
			}
		}
	}

	private static void load(Tile tile) {
		switch (mode) {
		case 2:
			tile.setBitmapFromBuffer(MbtilesReader.readTile(tile.zoom, tile.x, tile.y));
			break;
		case 3:
			MapManager manager = MapManager.instance;
			// With no renderer open no bitmap is set, so the worker marks the tile failed.
			if (manager != null) {
				Bitmap bitmap = manager.renderTile(tile.x, tile.y, tile.zoom);
				tile.setBitmap(bitmap);
			}
			break;
		default:
			MapProjection provider = MapProviderRegistry.provider;
			int type = provider.getLayerIndex();
			// the map id keeps the sources apart in the shared cache
			int source = provider.getMapId() & 0x1f;
			// Order: shared cache, then the file map, then the network.
			ByteBuffer bb = TileCache.getTile(tile.zoom, tile.x, tile.y, type, source);
			if (bb == null) {
				bb = FileMap.readTile(tile.x, tile.y, tile.zoom, type);
				// Offline skips only the download; the file map is still read.
				if (bb == null && !offline) {
					String url = provider.getTileUrl(tile.x, tile.y, tile.zoom, type);
					if (url != null) {
						bb = HttpClient.downloadBytes(url, TIMEOUT, provider.getRequestHeaders(type));
					}
				}
				if (bb != null) {
					// File-map and downloaded tiles both go into the cache; a cache hit is not
					// written back.
					TileCache.putTile(tile.zoom, tile.x, tile.y, type, source, bb);
				}
			}
			tile.setBitmapFromBuffer(bb);
			break;
		}
	}
}
