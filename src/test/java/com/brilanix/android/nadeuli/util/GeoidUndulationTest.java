package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The geoid grid read at and beyond its edges. */
@RunWith(RobolectricTestRunner.class)
public class GeoidUndulationTest {

    @Test
    public void upperBoundsStayInsideTheGrid() {
        Context ctx = RuntimeEnvironment.getApplication();
        // the grid in the tree is all zeros (see NOTES), so each reading inside is 0 and none throws
        assertEquals(0f, GeoidUndulation.getUndulation(ctx, 38.95300, 131.9980, false), 0f);
        assertEquals(0f, GeoidUndulation.getUndulation(ctx, 38.95300, 124.01432, true), 0f);
        assertEquals(0f, GeoidUndulation.getUndulation(ctx, 32.99796, 131.9980, true), 0f);
        // 39.5 lies north of the others; it too must read 0 without throwing.
        assertEquals(0f, GeoidUndulation.getUndulation(ctx, 39.5, 127.0, true), 0f);
    }
}
