/*
 * Tests the group cipher round trip. deriveKey and saveIvHash set the key and IV that encrypt,
 * decrypt and decodeToBuffer use afterwards, so they must be called first. Each later deriveKey
 * call replaces the key, which is why the same ciphertext decrypts under padded names but not
 * under another password.
 */
package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** The group cipher: key from group and password, IV from the relay's seed kept in iv_share. */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    @Test
    public void roundTripWithGroupKeyAndFailsWithWrongPassword() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The group and password are set before any encryption; the test later repeats this with
        // the padding moved around.
        CryptoUtil.deriveKey(ctx, " 산악회 ", "pw1");
        // The IV seed is 16 ASCII bytes.
        CryptoUtil.saveIvHash("@RelayStandInIV1".getBytes(StandardCharsets.US_ASCII));
        // 15 bytes in all: three ints (12 bytes) plus the first 3 UTF-8 bytes of the name, which
        // make up its first syllable.
        byte[] plain = ByteBuffer.allocate(15).putInt(1270000000).putInt(375000000).putInt(1700000000)
                .put("길동".getBytes(StandardCharsets.UTF_8), 0, 3).array();
        String hex = CryptoUtil.encrypt(plain);
        // 15 plain bytes come out as one padded 16-byte block, which is 32 uppercase hex digits.
        assertTrue(hex.matches("[0-9A-F]{32}"));
        // the names are trimmed, so the same group with spaces gives the same key
        CryptoUtil.deriveKey(ctx, "산악회", "pw1 ");
        assertArrayEquals(plain, CryptoUtil.decrypt(hex));
        ByteBuffer buf = CryptoUtil.decodeToBuffer(hex);
        assertEquals(1270000000, buf.getInt());
        // Dropping 2 hex digits leaves 30, which is 15 bytes and not a multiple of 16, so the
        // result is null.
        assertNull("not whole blocks", CryptoUtil.decodeToBuffer(hex.substring(2)));

        CryptoUtil.deriveKey(ctx, "산악회", "pw2");
        // Under a wrong password the result is null rather than an exception.
        assertNull(CryptoUtil.decodeToBuffer(hex));
    }
}
