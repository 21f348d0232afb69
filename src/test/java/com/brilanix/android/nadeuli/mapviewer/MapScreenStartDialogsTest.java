/*
 * Checks the chain of dialogs NMapViewer shows as it starts under Robolectric: the permission
 * guide with groups for what is missing, the notices that follow only once permissions are
 * settled, the optional battery-optimisation prompt, how often each notice comes back, and the
 * power-save and old-data prompts. prepare adds to the shared start setup a denied all-files app
 * op and an external storage dir. Each test denies or grants permissions before start, finds
 * dialogs by the start of their message through shown, and answers by clicking buttons and idling
 * the main looper so each click's follow-up runs.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static com.brilanix.android.nadeuli.mapviewer.MapScreenMenuTest.prefs;
import static com.brilanix.android.nadeuli.mapviewer.MapScreenMenuTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import stubs.TileServer;

/** The dialogs the map screen opens as it starts: permission guide, notices, battery and power prompts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenStartDialogsTest {
    private TileServer tiles;
    /**
     * Set in prepare; every test uses it for permission and system-service shadows.
     */
    private Application app;

    @Before
    public void prepare() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        app = RuntimeEnvironment.getApplication();
        // no all-files access (Environment.isExternalStorageManager asks the app ops)
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
        // Gives the shadow environment an external directory so storage paths have somewhere to
        // resolve.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage");
    }

    @After
    public void stopServer() {
        if (tiles != null) tiles.stop();
    }

    /** The shown dialog whose message starts with the text, or null. */
    private static AlertDialog shown(String message) {
        // Walks from the newest dialog back, so the latest match wins; dismissed ones fail
        // isShowing and are passed over.
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            Dialog d = all.get(i);
            if (d instanceof AlertDialog && d.isShowing()) {
                CharSequence m = shadowOf((AlertDialog) d).getMessage();
                // A dialog with no message, such as a list or custom layout, never matches.
                if (m != null && m.toString().startsWith(message)) return (AlertDialog) d;
            }
        }
        return null;
    }

    private static boolean visible(Dialog d, int id) {
        // A null from findViewById throws here, so the id must be in the dialog's layout.
        return d.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void permissionGuideShowsTheGroupsOfWhatIsMissing() {
        // Only location missing: just the main group should show.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NMapViewer a = start();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(visible(guide, R.id.permission_main_group));
        assertFalse(visible(guide, R.id.permission_files_group));
        assertFalse(visible(guide, R.id.permission_extra_group));
        // no notice before the permissions are settled
        assertNull(shown("앱 삭제 시"));
        ((AlertDialog) guide).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); ShadowLooper.idleMainLooper();
        // Declining the guide finishes the screen.
        assertTrue(a.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location granted but media and notifications denied: the files and extra groups show
        // instead.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        a = start();
        guide = ShadowDialog.getLatestDialog();
        assertFalse(visible(guide, R.id.permission_main_group));
        assertTrue(visible(guide, R.id.permission_files_group));
        assertTrue(visible(guide, R.id.permission_extra_group));
        ((AlertDialog) guide).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Code 2 is the request for the optional permissions; location uses 1, as the next test
        // checks.
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

        // given: the notices follow, then the optional battery-optimisation exception
        a.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{0, 0});
        // Grant results of 0, PERMISSION_GRANTED, for both let the notices follow.
        assertNotNull(shown("앱 삭제 시"));
        AlertDialog battery = shown("[선택] 배터리 최적화 예외 앱");
        battery.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
        // OK on the battery prompt opens the system request to ignore battery optimisation.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void locationRefusedInTheSystemDialogCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NMapViewer a = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        // -1 is PERMISSION_DENIED; refusing location in the system dialog finishes the screen.
        a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{-1});
        assertTrue(a.isFinishing());
    }

    @Test
    public void noticesAreShownAsOftenAsTheyAllow() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // A leftover flag under an older key in the screen's prefs; the start removes it, as the
        // last check shows.
        prefs().edit().putBoolean("NaverNoti_2", true).apply();
        start();
        shown("앱 삭제 시").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
        // Negative on the auto-backup notice marks it seen and turns track_auto_backup off.
        shown("트랙 기록이 종료되면").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The notice count lives in the default prefs, not the screen's file; it goes 1 then 2
        // over two starts.
        assertEquals(1, sp.getInt("NaverNoti_3", 0));
        assertTrue(sp.getBoolean("AutoBackupNoti", false));
        assertFalse(sp.getBoolean("track_auto_backup", true));
        assertFalse(prefs().contains("NaverNoti_2"));

        // Forgets earlier dialogs so shown sees only the next start's.
        ShadowDialog.reset();
        start();
        // The auto-backup notice, once answered, does not come back.
        assertNull(shown("트랙 기록이 종료되면"));
        shown("앱 삭제 시").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
        assertEquals(2, sp.getInt("NaverNoti_3", 0));
        ShadowDialog.reset();
        start();
        // With the count at 2 the uninstall notice is no longer shown.
        assertNull(shown("앱 삭제 시"));
    }

    @Test
    public void powerSaveAgpsAndOldDataAtStart() {
        // Power-save mode on makes the start show the power-save prompt.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        // an older install (a map chosen before) whose data was not copied yet
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("OldData_Copy").apply();
        NMapViewer a = start();
        // A missing OldData_Copy counts as an older install: the key becomes 0 and TrackList opens
        // with copy_noti set.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("OldData_Copy", -1));
        Intent copyNotice = shadowOf(a).getNextStartedActivity();
        assertEquals(TrackList.class.getName(), copyNotice.getComponent().getClassName());
        assertTrue(copyNotice.getBooleanExtra("copy_noti", false));

        // OK on the power-save prompt opens the battery saver settings.
        shown("절전 모드가 설정되어").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // lastGPSXtra holds the day count since the epoch, milliseconds divided by 86400000, so
        // 172800000 ms gives day 2.
        assertEquals((int) (System.currentTimeMillis() / 86400000L), prefs().getInt("lastGPSXtra", 0));
    }
}
