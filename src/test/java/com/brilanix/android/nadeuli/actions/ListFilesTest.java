/*
 * Tests ListFiles, the file-picking activity, by tapping rows of its list and reading the intent
 * it finishes with. setUp writes a "tracks" folder holding three files under the app's files
 * directory and points the "last_file_loc" preference at that folder's parent. A picker therefore
 * opens at the parent unless an earlier pick has moved the preference.
 */
package com.brilanix.android.nadeuli.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

/** The file picker: a file by suffix, several files, and the folder it remembers. */
@RunWith(RobolectricTestRunner.class)
public class ListFilesTest {
    /**
     * start is the folder the picker first opens in, and tracks, inside it, holds the three files.
     */
    private File start, tracks;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        start = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick");
        tracks = new File(start, "tracks");
        tracks.mkdirs();
        for (String name : new String[] {"a.gpx", "b.zip", "c.txt"})
            try (FileOutputStream out = new FileOutputStream(new File(tracks, name))) {
                out.write(name.getBytes());
            }
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the activity built afterwards reads this folder.
        prefs.edit().putString("last_file_loc", start.getPath()).commit();
    }

    private static ListFiles open(Intent intent) {
        // setClass makes the intent explicit, while its extras such as "suffix" and "multi" are
        // kept.
        return Robolectric.buildActivity(ListFiles.class, intent.setClass(RuntimeEnvironment.getApplication(), ListFiles.class))
                .setup().get();
    }

    /** Taps the row with this label. */
    private static void tap(ListFiles files, String label) {
        ListView list = files.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ListFiles.FileEntry) list.getAdapter().getItem(i)).label.equals(label)) {
                // Clicks with no view, passing the row index as both position and id.
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void picksAFileBySuffixAndRemembersTheFolder() {
        ListFiles files = open(new Intent().putExtra("suffix", new String[] {".zip"}));
        tap(files, "tracks");
        tap(files, "a.gpx");
        // a.gpx does not end in ".zip", so the tap leaves the activity running.
        assertFalse("a file without the suffix can't be picked", files.isFinishing());
        tap(files, "b.zip");
        assertTrue(files.isFinishing());
        Intent result = shadowOf(files).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        // The result path is the folder with a trailing slash, and "files" holds only the file
        // name.
        assertEquals(tracks.getPath() + "/", result.getStringExtra("path"));
        assertEquals("b.zip", result.getStringExtra("files"));
        // The remembered folder is the one the pick was made in, stored without a trailing slash.
        assertEquals(tracks.getPath(), prefs.getString("last_file_loc", null));

        // the next pick opens where the last one was made
        ListFiles again = open(new Intent());
        tap(again, "c.txt");
        assertEquals(tracks.getPath() + "/", shadowOf(again).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void picksSeveralFiles() {
        // Opens directly in the tracks folder so the select-all box covers the three files.
        prefs.edit().putString("last_file_loc", tracks.getPath()).commit();
        ListFiles files = open(new Intent().putExtra("multi", true));
        files.findViewById(R.id.selectAllBox).performClick();
        files.onOptionsItemSelected(new RoboMenuItem(R.id.select_item));
        // Every file is returned, with the names joined by commas in listing order.
        assertEquals("a.gpx,b.zip,c.txt", shadowOf(files).getResultIntent().getStringExtra("files"));

        ListFiles back = open(new Intent().putExtra("multi", true));
        back.onBackPressed();
        // Leaving with Back, with nothing selected, gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }
}
