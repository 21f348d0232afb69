/*
 * Holds tiles in a fixed columns×rows grid, with each tile placed at its coordinates modulo the
 * grid size. A new tile disposes of whatever tile shared its slot. obtain hands out one shared
 * instance, clearing it on every call and replacing it when the size differs. Sizes below 2 are
 * raised to 2. put, clear and get synchronize on the instance.
 */
package app.tiles;

import geo.map.Tile;

public class TileCache2 {

	private static TileCache2 instance;
	private final int columns, rows;
	private final Tile[] tiles;

	private TileCache2(int columns, int rows) {
		columns = Math.max(2, columns);
		rows = Math.max(2, rows);
		tiles = new Tile[columns * rows];
		this.columns = columns;
		this.rows = rows;
	}

	public static TileCache2 obtain(int columns, int rows) {
		if (instance == null) {
			instance = new TileCache2(columns, rows);
		} else {
			instance.clear();
			if (columns != instance.columns || rows != instance.rows){
				instance = new TileCache2(columns, rows);
			}
		}
		return instance;
	}

	public synchronized void put(Tile tile) {
		int x = tile.x % columns;
		int y = tile.y % rows;
		// Java's % keeps the dividend's sign, so -1 % 4 is -1, and adding columns gives 3.
		x = x < 0 ? x + columns : x;
		y = y < 0 ? y + rows : y;
		// Column-major slot: with 4 rows, x 2 and y 1 give index 9.
		int i = x * rows + y;
		Tile removed = tiles[i];
		if (removed != null){
			removed.dispose();
		}
		tiles[i] = tile;
		tile.active = true;
	}

	public synchronized void clear() {
		for (int i = 0; i < tiles.length; ++i) {
			Tile removed = tiles[i];
			if (removed != null){
				removed.dispose();
			}
			tiles[i] = null;
		}
	}

	public synchronized Tile get(int x, int y, int hash) {
		final int tileX = x, tileY = y;
		x = x % columns;
		y = y % rows;
		x = x < 0 ? x + columns : x;
		y = y < 0 ? y + rows : y;
		int i = x * rows + y;
		Tile tile = tiles[i];
		if (tile != null) {
			// x and x + columns share a slot, so only a tile at the asked coordinates with a
			// matching hash and standard pixel size counts.
			if (tile.x == tileX && tile.y == tileY && tile.hash == hash && tile.pixelSize == Tile.TILE_SIZE){
				return tile;
			}
		}
		return null;
	}

}
