/*
 * Sends hand-built SMS_RECEIVED broadcasts to the app and checks the activity start they cause: an
 * NMapViewer intent with the "sms" flag, the text after the coordinates in "mesg", and
 * FLAG_ACTIVITY_NEW_TASK. The first test then opens the map screen with that intent against a
 * local tile server and waits for the centre label to show the point. The second test splits one
 * message across two PDUs and expects a single start carrying the joined text.
 */
package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.TextView;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.mapviewer.MapScreenStartTest;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import stubs.TileServer;

/** An SMS in SmsReceiver's format opens the map at its point. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();
    TileServer tiles;

    @After
    public void stop() {
        if (tiles != null) tiles.stop();
    }

    /** A GSM SMS-DELIVER PDU from 01012345678 with the text in UCS-2. */
    static byte[] pdu(String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // UTF_16BE writes no byte order mark, so each of these characters takes exactly two bytes.
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // The last header byte is the text length in bytes. For example, pdu("분수대") gives 6,
        // followed by 6 text bytes. The byte cast keeps only the low 8 bits, so the text must
        // encode to at most 255 bytes.
        b.writeBytes(new byte[] {0x00, 0x04, 0x0b, (byte) 0x81, 0x10, 0x10, 0x32, 0x54, 0x76, (byte) 0xf8, 0x00, 0x08,
                0x62, 0x21, 0x21, 0x02, 0x00, 0x00, 0x00, (byte) ud.length});
        b.writeBytes(ud);
        return b.toByteArray();
    }

    static Intent sms(String text) {
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu(text)}).putExtra("format", "3gpp");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void smsOpensTheMapAtItsPoint() throws Exception {
        tiles = MapScreenStartTest.prepareStart(12);
        app.sendBroadcast(sms("위도: 37.566500 경도: 126.978000 [내용]시청 앞"));
        // Robolectric delivers the broadcast to receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(NMapViewer.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("sms", false));
        assertEquals("[내용]시청 앞", map.getStringExtra("mesg"));
        // Starting an activity from a non-activity context, as a receiver does, needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        NMapViewer viewer = Robolectric.buildActivity(NMapViewer.class, map).setup().get();
        TextView centre = viewer.findViewById(R.id.coordinateText);
        // The label is polled for up to 50 rounds of 50 ms, about 2.5 seconds, with the looper
        // idled each round.
        for (int i = 0; i < 50 && !centre.getText().toString().contains("37.566"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(centre.getText().toString(), centre.getText().toString().contains("37.566"));
        assertTrue(centre.getText().toString(), centre.getText().toString().contains("126.978"));
    }

    @Test
    public void smsInTwoPartsPassesTheWholeMessage() {
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[] {pdu("위도: 37.566500 경도: 126.978000 [내용]시청 앞 "), pdu("분수대")}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[내용]시청 앞 분수대", shadowOf(app).getNextStartedActivity().getStringExtra("mesg"));
        // Two PDUs must give exactly one map start, not one per part.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
