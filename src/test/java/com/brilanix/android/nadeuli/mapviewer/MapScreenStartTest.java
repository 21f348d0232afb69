package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.services.GPSLoggerService;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.maps.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import stubs.TileServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: NMapViewer as a user sees it after allowing its permissions, with a user map line in
 * usermap.txt that points at the tile stand-in chosen as the map. Saves target/map-screen.png and
 * prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenStartTest {
    /**
     * Set by the test so stopServer can stop it; it stays null if the test fails before that.
     */
    private TileServer tiles;

    /** Grants the permissions, binds the logger service as the system would, and points usermap.txt at the tile stand-in. */
    public static TileServer prepareStart(int zoom) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the start shows no permission guide.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        GPSLoggerService logger = Robolectric.setupService(GPSLoggerService.class);
        // bindService then hands back the logger's own binder, as the system would.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSLoggerService.class), logger.onBind(null));
        // A fresh process: no tiles, offline mode or map centre left from an earlier test in this JVM.
        MapSelectTest.cleanUp();
        TileServer server = new TileServer();
        File usermap = new File(StoragePaths.ensureDirectory("maps"), "usermap.txt");
        // The map list is written fresh with the server's line, so its address matches this run.
        Files.write(usermap.toPath(), (server.userMapLine("테스트 지도") + "\n").getBytes(StandardCharsets.UTF_8));
        // usermap.txt is read again only when its time changed, which a fast earlier test may hide.
        usermap.setLastModified(System.currentTimeMillis() + (long) (Math.random() * 1e6));
        // The user map (map id 9, the WGS84 user maps) was chosen in MapSelect before.
        app.getSharedPreferences("mapviewer.NMapViewer", 0).edit().putInt("mainmap", 9).putInt("submap", 0)
                .putInt("zoomLevel", zoom).apply();
        // An earlier run settled the old-data question.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("OldData_Copy", 3).apply();
        return server;
    }

    @After
    public void stopServer() {
        if (tiles != null) tiles.stop();
    }

    @Test
    public void startShowsStandInTilesAndCentre() throws Exception {
        tiles = prepareStart(12);
        NMapViewer activity = Robolectric.buildActivity(NMapViewer.class).setup().get();
        MapView map = activity.findViewById(100);
        View root = activity.getWindow().getDecorView();
        Bitmap shot = null;
        int matched = 0;
        // At most 100 tries of 100 ms each, about 10 s, and it stops at the first frame with any
        // tile pixels.
        for (int i = 0; i < 100 && matched == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            matched = countTilePixels(shot, map, tiles);
        }
        // The target directory must already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/map-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("title: " + activity.getActionBar().getTitle());
        printTexts(root);
        String centre = ((TextView) activity.findViewById(R.id.coordinateText)).getText().toString();
        // More than a quarter of the map's area must show colours of tiles that were served.
        assertTrue("tiles drawn: " + tiles.served, matched > map.getWidth() * map.getHeight() / 4);
        // The coordinate text must show the default centre.
        assertTrue(centre, centre.contains("37.56") && centre.contains("126.97"));

        // a child besides the map (id 101: centred near the bottom) gets a size and shows
        TextView overlay = new TextView(activity);
        overlay.setId(101);
        overlay.setText("overlay");
        ((ViewGroup) activity.findViewById(R.id.mapContainer)).addView(overlay);
        // Runs the layout pass the added child needs before its size is read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(overlay.getWidth() + "x" + overlay.getHeight(), overlay.getWidth() > 0 && overlay.getHeight() > 0);
    }

    /** Pixels inside the map view that have the background colour of a tile the stand-in served. */
    static int countTilePixels(Bitmap shot, View map, TileServer server) {
        Set<Integer> colours = new HashSet<>();
        // Iterating a copy keeps the loop off the live collection, and the set collapses tiles
        // served more than once.
        for (String zxy : new HashSet<>(server.served)) {
            // Each entry reads "z/x/y".
            String[] p = zxy.split("/");
            colours.add(TileServer.backgroundColor(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), 1));
        }
        int[] at = new int[2];
        map.getLocationInWindow(at);
        int count = 0;
        // Both ranges are clamped to the bitmap, since the map view may reach past the window
        // edges.
        for (int y = Math.max(0, at[1]); y < Math.min(shot.getHeight(), at[1] + map.getHeight()); y++)
            for (int x = Math.max(0, at[0]); x < Math.min(shot.getWidth(), at[0] + map.getWidth()); x++)
                if (colours.contains(shot.getPixel(x, y))) count++;
        return count;
    }

    static void printTexts(View v) {
        // Stops at any hidden view, so nothing inside a hidden group is printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
