/*
 * Runs the whole vector-map path in one Robolectric test. It starts the viewer against a local
 * tile server, writes a small map file and a style theme into the vector-map directory, picks the
 * map through the map-selection screen and checks the drawn pixels. It then sets the theme, font
 * size and a style-menu layer in the settings screens and checks the map again. The order matters:
 * both files must exist before the selection screen lists them, and the settings activity is
 * destroyed before the viewer is paused and resumed and redrawn. The server and the selection
 * helpers' state are released after each test.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.mapviewer.ApplicationPreferenceActivity;
import com.brilanix.android.nadeuli.mapviewer.MapScreenStartTest;
import com.brilanix.android.nadeuli.mapviewer.MapSelect;
import com.brilanix.android.nadeuli.mapviewer.MapSelectTest;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import geo.map.MapProviderRegistry;
import stubs.TileServer;

/** A mapsforge .map file picked in MapSelect, rendered by MapManager, and the vector-map settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorMapTest {
    /**
     * A theme with a style menu whose default layer "base" carries a "roads" overlay that starts
     * disabled. Its only rule strokes primary highways 8 px wide in solid red, so the red pixels
     * checked at the end appear only once that overlay is switched on.
     */
    private static final String THEME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#FFFFFF\">\n"
            + "<stylemenu id=\"testmenu\" defaultvalue=\"base\" defaultlang=\"en\">\n"
            + " <layer id=\"roads\" enabled=\"false\"><name lang=\"en\" value=\"Roads\"/><cat id=\"roads\"/></layer>\n"
            + " <layer id=\"base\" visible=\"true\"><name lang=\"en\" value=\"Base\"/><cat id=\"land\"/><overlay id=\"roads\"/></layer>\n"
            + "</stylemenu>\n"
            + "<rule e=\"way\" k=\"highway\" v=\"primary\" cat=\"roads\"><line stroke=\"#FF0000\" stroke-width=\"8\"/></rule>\n"
            + "</rendertheme>\n";
    /**
     * Opaque ARGB form of the theme's stroke colour #FF0000, compared exactly against rendered
     * pixels.
     */
    private static final int RED = 0xFFFF0000;

    private TileServer tiles;

    @After
    public void stopServer() {
        // The null check covers a failure in prepareStart, which leaves the field unassigned.
        if (tiles != null) tiles.stop();
        // Clears the selection helpers' state so it does not carry into the next test.
        MapSelectTest.cleanUp();
    }

    @Test
    public void mapFileIsListedRenderedAndRedrawnAfterTheSettings() throws Exception {
        // The server and start-up state must be in place before the viewer activity is built and
        // set up on the next line.
        tiles = MapScreenStartTest.prepareStart(12);
        ActivityController<NMapViewer> map = Robolectric.buildActivity(NMapViewer.class).setup();
        File dir = new File(StoragePaths.getVectorMapDir(RuntimeEnvironment.getApplication()));
        // The map covers latitudes 37.560 to 37.575 and longitudes 126.960 to 126.995, a box of
        // 0.015 by 0.035 degrees.
        MapFileWriter.write(new File(dir, "seoul.map"), 37.560, 126.960, 37.575, 126.995, 0.01);
        // Written beside the map file; it is later chosen by its bare file name "red.xml" through
        // the themeselect preference.
        Files.write(new File(dir, "red.xml").toPath(), THEME.getBytes(StandardCharsets.UTF_8));

        // Switches to the offline tab, clicks the first entry of the named group and hands the
        // result back to the viewer as the selection screen would.
        ActivityController<MapSelect> select = MapSelectTest.openMapSelect(map.get());
        select.get().findViewById(R.id.offline_tab).performClick();
        assertTrue(MapSelectTest.clickChild(select.get(), MapSelectTest.group(select.get(), "오프라인 벡터 지도"), 0));
        MapSelectTest.returnResult(map.get(), select.get());
        // The registry's provider reports id 11 once the vector map is chosen.
        assertEquals(11, MapProviderRegistry.provider.getMapId());
        // The action bar title begins with the chosen file name followed by " (".
        assertTrue(map.get().getActionBar().getTitle().toString().startsWith("seoul.map ("));
        assertNotNull(MapManager.instance);
        // no theme file chosen: the built-in theme, its symbols included, draws the primary road gold
        assertTrue(MapSelectTest.mapPixels(map.get(), c -> (c >> 16 & 255) >= 0xF0 && (c >> 8 & 255) >= 0xC8
                && (c >> 8 & 255) <= 0xE8 && (c & 255) <= 0x80, 10) >= 10);

        // settings -> vector map -> display settings: the theme file, its overlay, the font size
        ActivityController<ApplicationPreferenceActivity> settings = Robolectric.buildActivity(ApplicationPreferenceActivity.class).setup();
        // Two steps deep: the vector-map screen first, then its display screen reached through the
        // "mapsforge" key.
        open(settings.get(), "vmap_settings");
        MapSettingsFragment screen = (MapSettingsFragment) open(settings.get(), "mapsforge");
        ((ListPreference) screen.findPreference("themeselect")).setValue("red.xml");
        ((ListPreference) screen.findPreference("map_font_size")).setValue("100");
        // The style-menu entries are built from the chosen theme, which happens after setValue
        // returns, so the category is polled rather than read once.
        PreferenceCategory menu = screen.findPreference("renderthememenu");
        CheckBoxPreference roads = null;
        // Up to 100 rounds of 50 ms sleep plus draining the main looper, about 5 s, stopping as
        // soon as the "roads" entry exists.
        for (int i = 0; i < 100 && roads == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            roads = menu.findPreference("roads");
        }
        assertNotNull("the theme's style menu is shown", roads);
        // Checking the box enables the overlay layer that holds the red road rule.
        roads.setChecked(true);
        // The settings activity is torn down completely before the viewer comes back to the front.
        settings.pause().stop().destroy();

        // Pausing and resuming the viewer makes it draw again with the changed settings.
        map.pause().resume();
        // At least 100 exactly red pixels show the red.xml theme and its enabled roads layer are
        // in use.
        assertTrue(MapSelectTest.mapPixels(map.get(), c -> c == RED, 100) >= 100);
        // A font size setting of "100" gives a text scale of 1.0.
        assertEquals(1.0f, MapManager.textScale, 0.001f);
    }

    /** Clicks a preference of the shown settings screen and returns the screen it opens. */
    private static PreferenceFragmentCompat open(ApplicationPreferenceActivity activity, String key) {
        // Reads whichever screen currently fills the settings container, so each call continues
        // from the screen the previous call opened.
        PreferenceFragmentCompat shown = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        Preference pref = shown.findPreference(key);
        // The key doubles as the assertion message, naming the preference that was disabled.
        assertTrue(key, pref.isEnabled());
        pref.performClick();
        // The click posts the fragment change. Draining the looper and running pending
        // transactions puts the new screen in place before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }
}
