package vectormap;

import android.app.Application;
import android.content.Context;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import app.map2.OfflineMapFiles;

/**
 * Prepares the vector (mapsforge) map: the graphic factory, needed before the first MapManager,
 * and the vector-map folder.
 */
public class VectorMapSupport {
    public static void init(Context ctx) {
        AndroidGraphicFactory.createInstance((Application) ctx.getApplicationContext());
        OfflineMapFiles.init(ctx);
    }
}
