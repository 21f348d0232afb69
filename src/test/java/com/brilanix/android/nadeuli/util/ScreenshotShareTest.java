/*
 * Opens the map screen against a local tile server, picks the screen-share menu item, and checks
 * the intent the activity starts. That intent must be an ACTION_SEND of type image/jpeg whose
 * stream is a content URI under the app's FileProvider authority. The test then decodes the
 * screenshot.jpg written to the external cache directory and requires it to have the map view's
 * width and height. Native graphics mode makes Robolectric really encode and decode the bitmap, so
 * those sizes are real.
 */
package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.mapviewer.MapScreenStartTest;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import stubs.TileServer;

/** Screen share from the map screen: the map view as a JPEG, sent through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotShareTest {
    /**
     * This is the server returned by prepareStart; stopServer shuts it down after the test, even
     * when an assertion failed.
     */
    private TileServer tiles;

    @After
    public void stopServer() {
        if (tiles != null) tiles.stop();
    }

    @Test
    public void mapViewIsSentAsJpeg() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        NMapViewer map = Robolectric.buildActivity(NMapViewer.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The view with id 100 is the one the test treats as the map view, and its size is
        // compared with the decoded image.
        View mapView = map.findViewById(100);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_screen_share));

        // The shadow records the started activity instead of launching it, so the share intent can
        // be inspected here.
        Intent send = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(map.getPackageName() + ".fileprovider", uri.getAuthority());
        assertEquals("/cache/screenshot.jpg", uri.getPath());
        try (InputStream in = new FileInputStream(new File(map.getExternalCacheDir(), "screenshot.jpg"))) {
            Bitmap shot = BitmapFactory.decodeStream(in);
            assertEquals(mapView.getWidth(), shot.getWidth());
            assertEquals(mapView.getHeight(), shot.getHeight());
            // This ensures the size match above comes from a laid-out view and not from two zero
            // widths.
            assertTrue(mapView.getWidth() > 0);
        }
    }
}
