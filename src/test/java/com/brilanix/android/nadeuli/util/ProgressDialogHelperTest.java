/*
 * Builds a ProgressDialogHelper with a maximum of zero on a plain Robolectric activity, sets
 * progress to zero, and reads the percent and count labels straight from its dialog.
 */
package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.brilanix.android.nadeuli.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The progress dialog with nothing to count (an empty folder or zip). */
@RunWith(RobolectricTestRunner.class)
public class ProgressDialogHelperTest {

    @Test
    public void maxZeroShowsZeroPercent() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialogHelper progress = new ProgressDialogHelper(host, 0);
        progress.setProgress(0);
        // The labels are read only after the main looper is drained, so any update the helper
        // posts there has already been applied.
        ShadowLooper.idleMainLooper();
        assertEquals("0%", ((TextView) progress.dialog.findViewById(R.id.progress_percent)).getText().toString());
        assertEquals("0/0", ((TextView) progress.dialog.findViewById(R.id.progress_count)).getText().toString());
    }
}
