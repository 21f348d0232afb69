package appcontext;

import android.content.Context;

/**
 * Holds the application context, set by MainApp.onCreate, for code that has no Context of its own
 * (the vector-map renderer and its settings screen).
 */
public class AppContextHolder {
	/**
	 * Null until set; readers such as OfflineMapFiles.getMapDirectory check for that.
	 */
	public static Context context;
}
