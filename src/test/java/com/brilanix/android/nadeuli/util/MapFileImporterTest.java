/*
 * Tests that MapFileImporter puts picked files where their extensions say. The test writes sample
 * files and a zip, feeds their content URIs back as a multi-select pick result with registered
 * input streams, confirms the summary dialog and waits for the progress dialog to give way. It
 * then checks where each file landed, which files were reported as unknown, and that DemElevation
 * reads the imported elevation tile.
 */
package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.storage.FileMap;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** File import: picked files and zip entries land in the folder their extension names. */
@RunWith(RobolectricTestRunner.class)
public class MapFileImporterTest {

    /**
     * Presses OK on the newest dialog and runs posted work before going on.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A 3x3 SRTM tile: samples 0, 100, ... 800 from north-west, row by row. */
    static byte[] hgt3x3() {
        // Nine big-endian shorts, 18 bytes, which a 3x3 grid needs.
        ByteBuffer b = ByteBuffer.allocate(18);
        for (int i = 0; i < 9; i++) b.putShort((short) (i * 100));
        return b.array();
    }

    @Test
    public void importsEachKindByExtension() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // the map screen's start makes the maps and databases folders
        FileMap.init(host);
        // Resets the map folders through a helper from another test class.
        com.brilanix.android.nadeuli.mapviewer.MapSelectTest.freshFolders(host);
        // Called only for its side effect; the result is not used.
        StoragePaths.getDatabasesDir();
        File picked = new File(host.getExternalCacheDir(), "picked");
        picked.mkdirs();
        Files.write(new File(picked, "seoul.map").toPath(), "mapsforge".getBytes());
        Files.write(new File(picked, "N37E127.hgt").toPath(), hgt3x3());
        Files.write(new File(picked, "hiking.mbtiles").toPath(), "sqlite".getBytes());
        // One semicolon-separated line of map settings, written in UTF-8 because of its Korean
        // title.
        Files.write(new File(picked, "usermap.txt").toPath(), "WGS84;256;0;18;true;내 지도;zxy;http://x/%d/%d/%d".getBytes(StandardCharsets.UTF_8));
        // A file with an extension the importer doesn't know.
        Files.write(new File(picked, "readme.doc").toPath(), "?".getBytes());
        // The zip holds a folder entry, a database under databases/, a theme file in a subfolder
        // and a file of unknown kind.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(picked, "bundle.zip")))) {
            for (String name : new String[] {"databases/", "databases/extra.db", "theme/dark.xml", "notes.doc"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Folder entries get no content; each file entry holds its own name, so its
                // destination can be checked by its content.
                if (!name.endsWith("/")) zip.write(name.getBytes());
            }
        }

        MapFileImporter.showPicker(host, 5);
        clickPositive();
        Intent get = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // The picker must allow choosing more than one file.
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = null;
        for (String name : new String[] {"seoul.map", "N37E127.hgt", "hiking.mbtiles", "usermap.txt", "bundle.zip", "readme.doc"}) {
            File file = new File(picked, name);
            Uri uri = FileProvider.getUriForFile(host, file);
            // the content is read from a registered stream (Robolectric can't close the provider's descriptors)
            shadowOf(host.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try { return new FileInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            // The first URI creates the clip and the others are added to it, giving six items in
            // the listed order.
            if (clip == null) clip = ClipData.newRawUri(name, uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        MapFileImporter.onPicked(host, Activity.RESULT_OK, result);
        // The summary lists each file with its size: "mapsforge" is 9 bytes, hence seoul.map(9).
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("seoul.map(9)"));
        clickPositive();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits up to about 10 s until some other dialog has replaced the progress dialog as the
        // newest one.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        String base = StoragePaths.basePath;
        // .map files go to vmaps, .hgt to vmaps/dem, and .mbtiles and .txt to maps.
        assertEquals("mapsforge", new String(Files.readAllBytes(new File(base, "vmaps/seoul.map").toPath())));
        assertTrue(new File(base, "vmaps/dem/N37E127.hgt").exists());
        assertTrue(new File(base, "maps/hiking.mbtiles").exists());
        assertTrue(new File(base, "maps/usermap.txt").exists());
        // A zip entry under databases/ lands in the databases folder with its content unchanged.
        assertEquals("databases/extra.db", new String(Files.readAllBytes(new File(base, "databases/extra.db").toPath())));
        assertTrue("zip folders are flattened", new File(base, "vmaps/dark.xml").exists());
        // a single file of an unknown kind is reported; an unknown zip entry is skipped
        assertEquals("readme.doc", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // the imported elevation tile is read: the centre sample, and halfway to the one north of it
        assertEquals(400, DemElevation.getElevation(37.5, 127.5));
        // 37.75 is halfway from the centre (400) to the sample north of it (index 1, value 100):
        // (400 + 100) / 2 = 250.
        assertEquals(250, DemElevation.getElevation(37.75, 127.5));
    }
}
