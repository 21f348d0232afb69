/*
 * Drives ShareSeting, the screen where location-sharing groups are kept and sharing is started,
 * queried and stopped, through its buttons, spinner and dialogs. Groups are checked afterwards by
 * reading them back with SharedLocationStore. Start, query and stop run against a ShareFixture,
 * which runs LocShareService and waits for replies; tearDown stops it when a test created one.
 * Tests that skip the privacy notice store CheckPrivacy true before building the screen.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.services.LocShareService;
import com.brilanix.android.nadeuli.util.ShareFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import app.storage.SharedLocationStore;

/** The location-sharing group screen: groups in shareloc.txt, the notice, start, stop and Query. */
@RunWith(RobolectricTestRunner.class)
public class ShareSetingTest {
    private ShareFixture share;

    @After
    public void tearDown() throws Exception {
        // Only the test that starts sharing creates a fixture; the others leave share null.
        if (share != null) share.stop();
    }

    private static void fillGroupDialog(Activity screen, int button, String name, String password, String alias) {
        screen.findViewById(button).performClick();
        // Add and edit open the same dialog with name, password and alias fields.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.name_input)).setText(name);
        ((EditText) d.findViewById(R.id.password_input)).setText(password);
        ((EditText) d.findViewById(R.id.alias_input)).setText(alias);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void select(Activity screen, int index) {
        ((Spinner) screen.findViewById(R.id.group_spinner)).setSelection(index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void groupsAreAddedEditedAndDeletedAfterTheNoticeShownOnce() {
        Context app = RuntimeEnvironment.getApplication();
        ShareSeting screen = Robolectric.buildActivity(ShareSeting.class).setup().get();
        // With CheckPrivacy unset the notice opens on start, and confirming it stores true.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(notice).getMessage().toString().contains("암호화"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("CheckPrivacy", false));

        fillGroupDialog(screen, R.id.add_button, "산악회", "pw1", "길동");
        // Refused because of the alias a.b; the same password with a space is accepted by the
        // later add.
        fillGroupDialog(screen, R.id.add_button, "동호회", "pw 9", "a.b");
        assertEquals("별명에 부적절한 글자가 있습니다.", ShadowToast.getTextOfLatestToast());
        // A title already in the list is refused even with a different password and alias.
        fillGroupDialog(screen, R.id.add_button, "산악회", "pw9", "영희");
        assertEquals("'산악회' 존재하는 그룹입니다.", ShadowToast.getTextOfLatestToast());
        fillGroupDialog(screen, R.id.add_button, "동호회", "pw 9", "영희");
        select(screen, 0);
        // Edits group 0, keeping its title and alias and changing the password to pw2.
        fillGroupDialog(screen, R.id.edit_button, "산악회", "pw2", "길동");
        select(screen, 1);
        // Deletes group 1, the 동호회 group, after the confirmation dialog.
        screen.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Back leaves the screen before the stored groups are read.
        screen.onBackPressed();

        ArrayList<SharedLocationStore.SharedLocation> groups = new ArrayList<>();
        assertEquals(65536, SharedLocationStore.loadLocations(app, groups)); // first group, not shared
        assertEquals(1, groups.size());
        // Only the edited group remains, with its new password.
        assertEquals("산악회 pw2 길동", groups.get(0).title + " " + groups.get(0).password + " " + groups.get(0).alias);

        ShadowAlertDialog.reset();
        // A second start with CheckPrivacy stored opens no dialog at all.
        Robolectric.buildActivity(ShareSeting.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sharingStartsThroughLocationSettingsAnswersQueryAndStops() throws Exception {
        share = new ShareFixture();
        PreferenceManager.getDefaultSharedPreferences(share.app).edit().putBoolean("CheckPrivacy", true).apply();
        ShareFixture.saveGroup("철수", false);
        share.fix(127.1, 37.6, 60000);
        // With the network provider off, starting must first send the user to the location
        // settings.
        shadowOf((LocationManager) share.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        ShareSeting screen = Robolectric.buildActivity(ShareSeting.class).setup().get();
        screen.findViewById(R.id.confirm_button).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.getAction());
        // Cancelling the settings still starts sharing: the toast reports no network location, the
        // screen closes with a group selected, and a service start is recorded.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Network으로 위치를 찾을 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing() && SharedLocationStore.getSelected(share.app) != null);
        Intent service = shadowOf(share.app).getNextStartedService();
        assertEquals(LocShareService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the start; the fixture runs the service itself and waits for
        // its reply.
        share.startService(service);
        share.awaitReply('a');

        ShareSeting query = Robolectric.buildActivity(ShareSeting.class).setup().get();
        // While sharing runs the confirm button stays disabled.
        assertFalse(query.findViewById(R.id.confirm_button).isEnabled());
        query.findViewById(R.id.start_button).performClick();
        // The progress bar shows while the query waits for an answer.
        assertEquals(View.VISIBLE, query.findViewById(R.id.progress_bar).getVisibility());
        share.awaitReply(81);
        assertTrue(query.isFinishing());

        ShareSeting stop = Robolectric.buildActivity(ShareSeting.class).setup().get();
        stop.findViewById(R.id.stop_button).performClick();
        // Stop ends the service, clears the selected group and enables adding again.
        assertEquals(LocShareService.class.getName(), shadowOf(share.app).getNextStoppedService().getComponent().getClassName());
        assertNull(SharedLocationStore.getSelected(share.app));
        assertTrue(stop.findViewById(R.id.add_button).isEnabled());
    }

    @Test
    public void queryWithoutAnswerClosesTheScreenAfter75Seconds() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CheckPrivacy", true).apply();
        ShareFixture.saveGroup("철수", true);
        ShareSeting screen = Robolectric.buildActivity(ShareSeting.class).setup().get();
        screen.findViewById(R.id.start_button).performClick();
        // No answer arrives: after 74 s of looper time the screen still waits, and by 76 s it has
        // closed and hidden the progress bar, so the timeout falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(74));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void belowApi33OnlyTheAppReachesTheReplyReceiver() {
        // Makes the screen take its code path for platform versions before API 33.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CheckPrivacy", true).apply();
        ShareFixture.saveGroup("철수", true);
        Robolectric.buildActivity(ShareSeting.class).setup().get().findViewById(R.id.start_button).performClick();
        int replyReceivers = 0;
        // Counts each registered receiver for the reply action; there must be one, carrying the
        // permission androidx ContextCompat uses to keep a receiver app-only below API 33.
        for (ShadowApplication.Wrapper w : shadowOf((android.app.Application) app).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction("NadeuliShareLocAct")) {
                assertEquals(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", w.broadcastPermission);
                replyReceivers++;
            }
        assertEquals(1, replyReceivers);
    }
}
