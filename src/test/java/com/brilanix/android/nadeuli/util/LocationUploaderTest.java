/*
 * Tests the relay client against a local RelayServer through ShareFixture, which supplies the app,
 * a location fix and the joining of a phone to a group. Each test reads the list of lines the
 * relay received, in order. The first test checks how a member's activation carries its token
 * under the group hash. The second replaces the relay with one that has no record of the member
 * and checks that the client activates again after an 'x' answer.
 */
package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import stubs.RelayServer;

/** The relay client's rules: the group hash, the token of an inactive member, re-activation on 'x'. */
@RunWith(RobolectricTestRunner.class)
public class LocationUploaderTest {
    /**
     * A new fixture for each test, stopped in tearDown so each test starts with a fresh relay.
     */
    private ShareFixture share;

    @Before
    public void setUp() throws Exception {
        share = new ShareFixture();
    }

    @After
    public void tearDown() throws Exception {
        share.stop();
    }

    @Test
    public void inactiveMemberRegistersItsTokenUnderTheGroupHash() throws Exception {
        share.fix(127.0, 37.5, 1000);
        Context phone = share.join("길동", 0x1111, "tokA");
        // the hash covers every byte of the key, Korean group names included
        byte[] md5 = MessageDigest.getInstance("MD5").digest("산악회@!pw1".getBytes(StandardCharsets.UTF_8));
        String hash = Long.toHexString(ByteBuffer.wrap(md5).getLong());
        List<String> got = share.relay.received;
        // The activation line carries the member id in hex and the name.
        assertEquals("a&1111,길동", got.get(0));
        // activation answered "ox": the relay has no token, so the client sends it
        assertEquals("i&" + hash + ",1111,tokA", got.get(1));
        assertTrue(got.get(2).startsWith("q&" + hash + ",1111,"));
        // The IV seed the relay answered is stored as exactly 16 bytes.
        assertTrue(new File(phone.getFilesDir(), "iv_share").length() == 16);
    }

    @Test
    public void relayThatForgotTheMemberAnswersXAndTheClientReactivates() throws Exception {
        share.fix(127.0, 37.5, 1000);
        share.join("길동", 0x2222, "tokA");
        // The new relay keeps no members and logs its pushes into the fixture's list.
        share.relay.stop();
        share.relay = new RelayServer((t, m) -> share.pushes.add(new String[]{t, m}));
        String msg = LocationUploader.buildLocationMessage(127.0, 37.5, System.currentTimeMillis(), "loc", "hi");
        // Against the new relay the presence check fails.
        assertFalse("'x' to a message", LocationUploader.checkPresence(msg));

        share.fix(127.2, 37.7, 0);
        // A location report of kind 'f' with the phone's best last location.
        LocationUploader.reportLocation(LocationUploader.getBestLastLocation(share.app,
                (android.location.LocationManager) share.app.getSystemService(Context.LOCATION_SERVICE)), 'f');
        List<String> kinds = new ArrayList<>();
        for (String line : share.relay.received) kinds.add(line.substring(0, 2));
        // The order shows the whole exchange: the presence probe, the refused report, then
        // activation and token, then the report sent again.
        assertEquals("[p&, f&, a&, i&, f&]", kinds.toString());
        // Once the member has activated again, the same message passes the presence check.
        assertTrue(LocationUploader.checkPresence(msg));
    }
}
