package com.brilanix.android.nadeuli.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Looper;

import com.brilanix.android.nadeuli.util.ShareFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The sharing service as this phone runs it, against the relay stand-in with another member of the group. */
@RunWith(RobolectricTestRunner.class)
public class LocShareServiceTest {
    private ShareFixture share;

    @Before
    public void setUp() throws Exception {
        share = new ShareFixture();
    }

    @After
    public void tearDown() throws Exception {
        share.stop();
    }

    private void command(int cmd, double lon, double lat) {
        // setPackage keeps the broadcast inside this app; cmd picks the action, and lon and lat
        // give its point.
        share.app.sendBroadcast(new Intent("NadeuliShareLocSvc").putExtra("cmd", cmd).putExtra("lon", lon)
                .putExtra("lat", lat).setPackage(share.app.getPackageName()));
    }

    @Test
    public void twoMembersShareTheirPositionsThroughTheRelay() throws Exception {
        share.fix(127.0, 37.5, 1000);
        // join adds the other member and returns its context; tokA is its push token, which
        // appears as the first element of each push.
        File other = share.join("길동", 0xA1, "tokA").getFilesDir();
        ShareFixture.saveGroup("철수", true);
        share.fix(127.1, 37.6, 60000);
        ServiceController<LocShareService> service = share.startService(new Intent(share.app, LocShareService.class));

        // the first report's reply: this phone first, then the other member
        Intent first = share.awaitReply('a');
        assertEquals("[철수 127.1000 37.6000, 길동 127.0000 37.5000]",
                ShareFixture.positions(first.getStringExtra("locs")).toString());
        // Both members have an iv_share file in their files directory after the first exchange.
        assertTrue(new File(other, "iv_share").exists() && new File(share.app.getFilesDir(), "iv_share").exists());

        command(81, 0, 0); // query: the other members are asked to report
        assertEquals(2, ShareFixture.positions(share.awaitReply(81).getStringExtra("locs")).size());
        assertArrayEquals(new String[]{"tokA", "query"}, share.awaitPush());

        command(67, 126.9, 37.4); // a message to the group
        share.awaitReply(67);
        String[] push = share.awaitPush();
        assertEquals("tokA", push[0]);
        // A group message is pushed to tokA with a body starting with loc:.
        assertTrue(push[1].startsWith("loc:"));

        // A new fix, so command 102 has to report 127.2 37.7 rather than the earlier position.
        share.fix(127.2, 37.7, 0);
        command(102, 0, 0); // send my last position
        assertEquals("철수 127.2000 37.7000", ShareFixture.positions(share.awaitReply(102).getStringExtra("locs")).get(0));

        service.destroy(); // sharing stops: the member leaves the group
        // After the destroy, the relay has received a line starting with d&.
        assertFalse(share.awaitReceived("d&.*").isEmpty());
    }

    @Test
    public void queryWithoutAFixReportsTheLastKnownPositionAfterAMinute() throws Exception {
        ShareFixture.saveGroup("철수", true);
        share.fix(127.1, 37.6, 5 * 60000);
        share.startService(new Intent(share.app, LocShareService.class).putExtra("query", true));
        share.awaitReply('a');
        // After 30 s the relay has seen only the a, i and q lines and no T& line yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("[a&, i&, q&]", kinds());
        // Another 31 s takes it past a minute, and exactly one T& line arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, share.awaitReceived("T&.*").size());
    }

    @Test
    public void belowApi33OnlyTheAppReachesTheCommandReceiver() throws Exception {
        // At SDK 32 the service registers its command receiver with a broadcast permission, which
        // is checked below.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        ShareFixture.saveGroup("철수", true);
        share.fix(127.1, 37.6, 60000);
        share.startService(new Intent(share.app, LocShareService.class));
        share.awaitReply('a');
        String permission = null;
        // Finds the receiver for the command action and takes the permission it was registered
        // with.
        for (ShadowApplication.Wrapper w : shadowOf(share.app).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction("NadeuliShareLocSvc")) permission = w.broadcastPermission;
        assertNotNull("open to other apps", permission);
        // The permission's protection is signature-level, so only apps signed with the same key
        // can send it.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                share.app.getPackageManager().getPermissionInfo(permission, 0).getProtection());
        command(81, 0, 0); // the app's own command still arrives
        share.awaitReply(81);
    }

    private String kinds() {
        StringBuilder b = new StringBuilder();
        // Takes the first two characters of each relay line, such as "a&", in the order received.
        for (String line : share.relay.received) b.append(b.length() == 0 ? "" : ", ").append(line, 0, 2);
        return "[" + b + "]";
    }
}
