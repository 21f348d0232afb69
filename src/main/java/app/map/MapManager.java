/*
 * Renders single 512-pixel map tiles from a vector map file, with hill shading and a render theme
 * chosen in the shared preferences. The constructor reads scale preferences and the screen size,
 * sizes an in-memory tile cache, opens the map file, sets up elevation shading and the renderer,
 * then starts theme parsing on a background thread through reloadTheme. Only after that does it
 * publish itself in the static instance field, which MapSettingsFragment and clearBitmapPool read.
 * renderTile builds each job from the most recent theme future, and dispose releases the cache and
 * map file and clears instance.
 */
package app.map;

import org.mapsforge.core.graphics.TileBitmap;

import org.mapsforge.core.model.Tile;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import appcontext.AppContextHolder;

import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;

import org.mapsforge.map.layer.hills.DemFolderFS;
import org.mapsforge.map.layer.hills.SimpleShadingAlgorithm;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.layer.hills.HillsRenderConfig;

import org.mapsforge.map.reader.MapFile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;

import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;

import org.mapsforge.map.model.DisplayModel;

import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

import java.io.File;

/**
 * 이 클래스에서 지도 렌더링을 담당한다.
 */
public class MapManager {

	final DisplayModel displayModel;

	/**
	 * Null whenever no manager exists, before construction finishes or after dispose, so readers
	 * must check it first.
	 */
	public static MapManager instance;

	public final String mapName;

	public static double centerLat;
	public static double centerLon;
	public static byte zoomLevel;
	public static String themesDir;
	/**
	 * A fraction derived from a percentage preference, for example "50" gives 0.5, passed into
	 * every RendererJob.
	 */
	public static float textScale;

    TileCache bitmapPool;

	final MapFile mapFileSource;
	DatabaseRenderer mapRenderer;
	private RenderThemeFuture renderTask;

	public static void clearBitmapPool() {
		MapManager manager = MapManager.instance;
		if(manager != null)
			manager.bitmapPool.purge();
	}

	public MapManager(String themesDir, String mapName) {
		MapManager.themesDir = themesDir;
		this.mapName = mapName;

		// Assigned through the class, so the value applies to every MapFile and not only the one
		// opened here.
		MapFile.wayFilterDistance = 20;

		displayModel = new DisplayModel();

		// Load preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context);
		// Both preferences are stored as percentage strings; a non-numeric value makes parseInt
		// throw out of the constructor.
		textScale = Integer.parseInt(prefs.getString("map_font_size", "50")) / 100F;
		DisplayModel.symbolScale = Integer.parseInt(prefs.getString("map_symbol_scale", "50")) / 100F;

		Display display = ((WindowManager)AppContextHolder.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point winSize = new Point();
		display.getSize(winSize);
		// overdrawFactor is a field initializer, so it already holds 1.2 here. For a 1080x2340
		// screen: height 2808 / 512 = 5, plus 2 gives 7; width 1296 / 512 = 2, plus 2 gives 4; the
		// cache holds 28 tiles.
		int oversized_height = (int)(winSize.y * overdrawFactor);
		int oversized_width = (int)(winSize.x * overdrawFactor);
		int tiles_y = (oversized_height / 512) + 2;
		int tiles_x = (oversized_width / 512) + 2;
		bitmapPool = new InMemoryTileCache(tiles_x * tiles_y);

		mapFileSource = new MapFile(new File(themesDir, mapName), null);

		// create directory for elevation files
		File demFolder = new File(themesDir, "dem");
		// Created up front so the DEM folder source has a directory to scan even before any
		// elevation files are added.
		if (!demFolder.exists())
			demFolder.mkdirs();

		MemoryCachingHgtReaderTileSource demFileSystemTileSource = new MemoryCachingHgtReaderTileSource(
				new DemFolderFS(demFolder),	new SimpleShadingAlgorithm(),
				AndroidGraphicFactory.INSTANCE);
		demFileSystemTileSource.setEnableInterpolationOverlap(true);
		HillsRenderConfig hillsRenderConfig = new HillsRenderConfig(demFileSystemTileSource);

		// The renderer shares bitmapPool as its tile cache, which is why purge and destroy on the
		// pool affect rendering.
		mapRenderer = new DatabaseRenderer(mapFileSource, AndroidGraphicFactory.INSTANCE, bitmapPool, null, true, false, hillsRenderConfig);
		// Clears the style menu left by an earlier theme, so the settings screen waits for the new
		// theme's callback.
		MapSettingsFragment.themeSource = null;

		reloadTheme();
		MapManager.instance = this;
	}

	/**
	 * Failures while starting the render are printed, not thrown, so callers such as the settings
	 * screen continue.
	 */
	public void reloadTheme() {
		XmlRenderTheme theme = selectTheme();
		try {
			startRender(theme);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final double overdrawFactor = 1.2;

	/**
	 * Replaces renderTask; jobs built by renderTile afterwards use the new future, and the parse
	 * itself runs on its own thread.
	 */
	void startRender(XmlRenderTheme theme) {
		renderTask = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, theme, displayModel);
		new Thread(renderTask).start();
	}

	/**
	 * instance is cleared first so clearBitmapPool and the settings screen stop reaching this
	 * manager while it is torn down.
	 */
	public void dispose() {
		instance = null;
		bitmapPool.destroy();
		mapFileSource.close();
		AndroidGraphicFactory.clearResourceMemoryCache();
		MapSettingsFragment.themeSource = null;
	}

	/**
	 * Falls back to the internal default when the preference is missing or empty, the file is
	 * unreadable, or parsing fails. The settings entry "default" also lands there unless a
	 * readable file of that name exists in themesDir.
	 */
	XmlRenderTheme selectTheme() {
		XmlRenderTheme theme = null;

		// Load xml rendertheme file
		String option;
		option = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context).getString("themeselect", null);

		if (option != null && !option.isEmpty()) {
			File rs = new File(themesDir, option);
			if (rs.canRead()) {
				try {
					theme = new ExternalRenderTheme(rs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (theme == null) {
			theme = InternalRenderTheme.DEFAULT;
		}

		// When the theme is parsed, this callback supplies the categories chosen in settings and
		// hands the style menu to the settings screen.
		theme.setMenuCallback(MapSettingsFragment.themeItemsSupplier);
		return theme;
	}

	/**
	 * Renders a single 512px tile.
	 * */
	public Bitmap renderTile(int x, int y, int z) {
		// 512 matches the tile size assumed when sizing the cache.
		Tile tile = new Tile(x, y, (byte) z, 512);
		RendererJob job = new RendererJob(tile, mapFileSource, renderTask, displayModel, textScale, false, false);
		TileBitmap bitmap = mapRenderer.executeJob(job);
		// executeJob can yield no bitmap, in which case the caller receives null.
		if (bitmap != null) {
			return AndroidGraphicFactory.getBitmap(bitmap);
		}
		return null;
	}
}
