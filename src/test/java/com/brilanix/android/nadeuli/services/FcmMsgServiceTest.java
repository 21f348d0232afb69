/*
 * Drives FcmMsgService through ShareFixture, which delivers push messages, plants GPS fixes, runs
 * LocShareService and waits for traffic at the relay. A query message makes the push service start
 * LocShareService with the query flag, and that service then reports the fix. A new token is
 * passed on only while group sharing is on; with sharing off, no service is started.
 */
package com.brilanix.android.nadeuli.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brilanix.android.nadeuli.util.ShareFixture;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** Push messages reaching this phone through the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FcmMsgServiceTest {
    private ShareFixture share;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new fixture, stopped in tearDown.
        share = new ShareFixture();
    }

    @After
    public void tearDown() throws Exception {
        share.stop();
    }

    @Test
    public void queryMessageMakesThisPhoneReportItsFix() throws Exception {
        // The second argument turns sharing on for the saved group.
        ShareFixture.saveGroup("철수", true);
        share.deliver("query");
        // The push service does no reporting itself; it starts the share service with an intent.
        Intent started = shadowOf(share.app).getNextStartedService();
        assertTrue(started.getBooleanExtra("query", false));

        share.fix(127.1, 37.6, 2000); // a fresh GPS fix is sent at once
        // Robolectric records started services without running them, so the recorded intent is
        // handed over by hand.
        share.startService(started);
        share.awaitReply('a');
        // Advances main-looper time by a second so any delayed send runs before the relay is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one message matching "G&.*" reached the relay.
        assertEquals(1, share.awaitReceived("G&.*").size());
    }

    @Test
    public void newTokenIsRegisteredWithTheRelayOnlyWhileSharing() throws Exception {
        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tokNew");
        ShareFixture.saveGroup("철수", false);
        Robolectric.buildService(FcmMsgService.class, token).create().startCommand(0, 1);
        // With sharing off, the new token starts no service.
        assertNull(shadowOf(share.app).getNextStartedService());

        ShareFixture.saveGroup("철수", true);
        ServiceController<LocShareService> service = share.startService(new Intent(share.app, LocShareService.class));
        // The share service must be running before the token arrives.
        share.awaitReply('a');
        Robolectric.buildService(FcmMsgService.class, token).create().startCommand(0, 1);
        Intent started = shadowOf(share.app).getNextStartedService();
        assertEquals("tokNew", started.getStringExtra("FcmToken"));
        // The recorded intent goes to the running service as its second start.
        service.withIntent(started).startCommand(0, 2);
        // The relay got one "i&" message that ends with the new token.
        assertEquals(1, share.awaitReceived("i&.*,tokNew").size());
    }
}
