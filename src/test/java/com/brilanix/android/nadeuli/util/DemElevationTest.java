package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertEquals;

import app.map2.OfflineMapFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** Elevation from an .hgt tile anywhere under the vector-map folder's dem folder. */
@RunWith(RobolectricTestRunner.class)
public class DemElevationTest {

    @Test
    public void findsTileInALaterSubfolderAndInterpolates() throws Exception {
        File dem = new File(OfflineMapFiles.getMapDirectory(), "dem");
        // an earlier sub-folder without the tile must not end the search
        new File(dem, "a-empty").mkdirs();
        File region = new File(dem, "korea/south");
        region.mkdirs();
        // A 3x3 tile of 9 big-endian shorts, 1000 to 1080 in steps of 10.
        ByteBuffer b = ByteBuffer.allocate(18);
        for (int i = 0; i < 9; i++) b.putShort((short) (1000 + i * 10));
        Files.write(new File(region, "N35E128.hgt").toPath(), b.array());

        // The tile spans one degree in two cells of 0.5 degrees; 35.5, 128.5 is the centre sample.
        assertEquals(1040, DemElevation.getElevation(35.5, 128.5));
        // a quarter cell east of the centre: a quarter of the way to the sample east of it
        assertEquals(1042, DemElevation.getElevation(35.5, 128.625));
        // -1000 means no elevation.
        assertEquals("no tile for this degree", -1000, DemElevation.getElevation(36.5, 126.5));
    }
}
