/*
 * Exercises ApplicationPreferenceActivity under Robolectric by clicking preference rows, answering
 * dialogs and handing back activity results, then checks summaries, stored values and files. Each
 * test starts from cleared default preferences and a freshly set-up activity. open pops the back
 * stack to the root before tapping a row, so sub-screens can be visited in any order, and current
 * idles the main looper first so pending fragment transactions are committed before the fragment
 * in settings_container is looked up.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.actions.ListFiles;
import com.brilanix.android.nadeuli.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Locale;

import app.storage.FileMap;

/** The settings screen and its seven sub-screens, driven by preference clicks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ApplicationPreferenceActivity act;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // commit rather than apply, so the clear is written before the activity is built and reads
        // its preferences.
        prefs.edit().clear().commit();
        act = Robolectric.buildActivity(ApplicationPreferenceActivity.class).setup().get();
    }

    private PreferenceFragmentCompat current() {
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) act.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Opens a sub-screen from the root as a tap on its row does. */
    private PreferenceFragmentCompat open(String key) {
        // On the root there is nothing to pop and the call returns false without effect.
        act.getSupportFragmentManager().popBackStackImmediate();
        current().findPreference(key).performClick();
        return current();
    }

    private static void clickDialogButton(int which) {
        // Acts on the newest dialog only, then idles so work its click handler posted also
        // finishes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void subScreensShowStoredValuesAndStoreChanges() {
        // Values each sub-screen must show as summaries; precision "1" makes the summary the text
        // of entry 1.
        prefs.edit().putString("precision", "1").putString("stat_rest_time", "7").putString("track_line_width_dp", "5")
                .putString("logging_tts_interval", "10").putString("tdialog_font_size", "30").putString("alm_dist", "50").commit();

        PreferenceFragmentCompat gps = open("gps_settings");
        assertTrue(gps instanceof ApplicationPreferenceActivity.GpsFragment);
        ListPreference precision = gps.findPreference("precision");
        EditTextPreference ctime = gps.findPreference("customprecisiontime");
        assertEquals(precision.getEntries()[1].toString(), precision.getSummary().toString());
        assertFalse(ctime.isEnabled());
        // choosing the custom precision ("0") enables its time and distance fields
        assertTrue(precision.callChangeListener("0"));
        precision.setValue("0");
        assertTrue(ctime.isEnabled());
        assertEquals("0", prefs.getString("precision", null));
        // No custom time was stored, so the summary shows 1초.
        assertEquals("1초", ctime.getSummary().toString());

        PreferenceFragmentCompat track = open("track_settings");
        assertEquals("10분", track.findPreference("logging_tts_interval").getSummary().toString());
        assertEquals("5dp", track.findPreference("track_line_width_dp").getSummary().toString());

        PreferenceFragmentCompat statis = open("statis_settings");
        EditTextPreference rest = statis.findPreference("stat_rest_time");
        assertEquals("7", rest.getSummary().toString());
        assertFalse("a rest time below 1 is refused", rest.callChangeListener("0"));
        assertTrue(rest.callChangeListener("9"));
        // An accepted value updates the summary with its unit straight from the listener.
        assertEquals("9분", rest.getSummary().toString());

        PreferenceFragmentCompat trd = open("trdialog_settings");
        assertEquals("30sp", trd.findPreference("tdialog_font_size").getSummary().toString());
        CheckBoxPreference sun = trd.findPreference("tdialog_sun");
        // A click toggles the checkbox from its default false and stores true at once.
        sun.performClick();
        assertTrue(prefs.getBoolean("tdialog_sun", false));

        PreferenceFragmentCompat alarm = open("alarm_settings");
        assertEquals("알람 울림의 기준이 되는 거리 : 50m", alarm.findPreference("alm_dist").getSummary().toString());

        PreferenceFragmentCompat vmap = open("vmap_settings");
        // the vector-map display settings need the vector map as the current map
        assertFalse(vmap.findPreference("mapsforge").isEnabled());
        // The folder summary is the vector map path itself.
        assertEquals(StoragePaths.getVectorMapDir(act), vmap.findPreference("vmapdir").getSummary().toString());
    }

    @Test
    public void mapFolderDialogStoresChosenFolder() {
        Preference mapdir = current().findPreference("mapdir");
        assertEquals(StoragePaths.getMapDir(act), mapdir.getSummary().toString());
        mapdir.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Creates the list's row views so getChildAt(0) returns one to click.
        shadowOf(list).populateItems();
        // the app's own folder on primary storage is always offered
        list.performItemClick(list.getChildAt(0), 0, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The first external files folder plus maps; the preference stores it without a slash,
        // while FileMap.baseDir and the summary end in one.
        String chosen = act.getExternalFilesDirs(null)[0] + "/maps";
        assertEquals(chosen, prefs.getString("mapdir", null));
        assertEquals(chosen + "/", FileMap.baseDir);
        assertEquals(chosen + "/", mapdir.getSummary().toString());
    }

    @Test
    public void vectorMapFolderComesFromTheFolderPicker() {
        open("vmap_settings").findPreference("vmapdir").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ListFiles.class.getName(), picker.intent.getComponent().getClassName());
        // The action tells ListFiles to pick a folder rather than a file.
        assertEquals("pickerdir", picker.intent.getAction());

        // in the picker: make a folder "mine", then pick it
        ListFiles files = Robolectric.buildActivity(ListFiles.class, picker.intent).setup().get();
        // A RoboMenuItem with the item's id calls the options handler directly, with no menu
        // inflated.
        files.onOptionsItemSelected(new RoboMenuItem(R.id.new_folder_item));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.filename)).setText("mine");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        files.onOptionsItemSelected(new RoboMenuItem(R.id.set_map_dir_item));
        // Setting the folder finishes the picker with the path in its dir extra: the vector map
        // folder plus mine, created on disk.
        assertTrue(files.isFinishing());
        Intent result = shadowOf(files).getResultIntent();
        String dir = StoragePaths.getVectorMapDir(act) + "mine";
        assertEquals(dir, result.getStringExtra("dir"));
        assertTrue(new File(dir).isDirectory());

        // Handing the result back to the settings screen stores the path as vmapdir.
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertEquals(dir, prefs.getString("vmapdir", null));
    }

    @Test
    public void etcPagesOpenSystemSettingsAndAgpsResetFinishes() {
        PreferenceFragmentCompat etc = open("etc_settings");
        etc.findPreference("permission").performClick();
        Intent perm = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, perm.getAction());
        // The app details page is addressed with a package: URI naming this app.
        assertEquals(Uri.parse("package:" + act.getPackageName()), perm.getData());
        etc.findPreference("ignore_battery").performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());

        etc.findPreference("clear_agps").performClick();
        // Confirming the A-GPS reset closes the settings screen.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }

    @Test
    public void resetClearsSettingsAndStateFiles() throws Exception {
        prefs.edit().putString("alm_dist", "50").commit();
        // State outside the default preferences that the reset must also clear.
        act.getSharedPreferences("mapviewer.NMapViewer", 0).edit().putInt("mainmap", 3).commit();
        act.openFileOutput("shareloc.txt", 0).close();
        open("etc_settings").findPreference("clear_setting").performClick();
        // the reset ends the process; the test keeps it alive to look at what was cleared
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
            // Exit status 0 is asserted through the exception message.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so later tests run with the previous security manager.
            System.setSecurityManager(before);
        }
        assertFalse(prefs.contains("alm_dist"));
        assertFalse(act.getSharedPreferences("mapviewer.NMapViewer", 0).contains("mainmap"));
        assertFalse(new File(act.getFilesDir(), "shareloc.txt").exists());
    }

    @Test
    public void alarmSoundsAndSpokenAlarmFile() {
        PreferenceFragmentCompat alarm = open("alarm_settings");
        alarm.findPreference("alm_sound").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // the sound the picker returns plays (a ringtone opens a player on it)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        ShadowLooper.idleMainLooper();
        assertEquals(sound.toString(), prefs.getString("alm_sound", null));
        // Bit 2 of alarmFlags is set once a picked sound has been taken.
        assertEquals(2, ApplicationPreferenceActivity.alarmFlags & 2);

        // Makes the display locale available to the shadow speech engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault(Locale.Category.DISPLAY));
        alarm.findPreference("make_alm_sound").performClick();
        ShadowLooper.idleMainLooper();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        // The shadow engine does not initialise on its own; calling onInit with SUCCESS lets the
        // screen go on to ask for the text.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text field is the first child of the dialog's custom view.
        EditText text = (EditText) ((android.view.ViewGroup) input.findViewById(android.R.id.custom)).getChildAt(0);
        text.setText("정상 도착 ");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        File wav = shadowOf(tts).getLastSynthesizeToFile();
        assertEquals("정상 도착 ", shadowOf(tts).getLastSynthesizeToFileText());
        assertEquals("VoiceAlarms", wav.getParentFile().getName());
        // The trailing space is spoken but trimmed from the file name, which goes under
        // VoiceAlarms with .wav added.
        assertEquals("정상 도착.wav", wav.getName());
    }
}
