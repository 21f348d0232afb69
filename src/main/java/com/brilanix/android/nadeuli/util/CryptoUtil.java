/*
 * Encrypts and decrypts byte data as uppercase hex text with AES in CBC mode, using a key and an
 * IV held in static fields shared by all callers. deriveKey must run first, because it points
 * ivFile at a file in the app's files directory and sets the key from the SHA-256 of the two
 * trimmed passwords. The IV is read lazily from that file by loadIv, which saveIvHash also calls
 * after writing an MD5 digest there. encrypt and decrypt return null while the key or the IV is
 * missing.
 */
package com.brilanix.android.nadeuli.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {

    private static SecretKeySpec secretKey;
    private static IvParameterSpec ivSpec;
    private static File ivFile;

    /**
     * Ciphertext comes in whole 16-byte blocks, which is 32 hex characters per block, so any other
     * length is rejected before decrypting; for example, 64 characters means two blocks.
     * Exceptions thrown by decrypt are logged and turned into null.
     */
    public static ByteBuffer decodeToBuffer(String rawCoded) {

        if ((rawCoded == null) || rawCoded.isEmpty()) {
            return null;
        }
        if (rawCoded.length() % 32 != 0) {
            // If not, fail up front.
            return null;
        }
        byte[] decoded = null;
        try {
            decoded = decrypt(rawCoded);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        if (decoded == null) {
            return null;
        }

        ByteBuffer buf = ByteBuffer.wrap(decoded);
        buf.order(ByteOrder.BIG_ENDIAN);
        return buf;
    }

    public static String deriveKey(Context context, String pw1, String pw2) {
        // return generated key value

        ivFile = new File(context.getFilesDir(), "iv_share");

        // The two trimmed inputs are joined by a fixed separator and encoded with the platform
        // default charset of getBytes. The method returns this joined string, not the derived key
        // bytes.
        String prekey = pw1.trim() + "@!" + pw2.trim(); // magic seasoning
        setKeyFromHash(prekey.getBytes());

        return prekey;
    }

    public static byte[] decrypt(final String hexcoded) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (secretKey == null) {
            return null;
        }

        if (ivSpec == null) {
            if (!loadIv()) {
                return null;
            }
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

        // With PKCS7 padding, a wrong key or IV usually shows up here as a BadPaddingException
        // thrown by doFinal.
        return cipher.doFinal(hexToBytes(hexcoded));
    }

    static String encrypt(byte[] rawData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (secretKey == null) {
            return null;
        }

        if (ivSpec == null) {
            if (!loadIv()) {
                return null;
            }
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        return bytesToHex(cipher.doFinal(rawData));
    }


    /**
     * SHA-256 yields 32 bytes, so the key is AES-256. If the digest fails, the key stays null,
     * which makes encrypt and decrypt return null.
     */
    static void setKeyFromHash(byte[] salt) {

        secretKey = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.reset();
            secretKey = new SecretKeySpec(sha.digest(salt), "AES");
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * The MD5 digest is exactly the 16 bytes that loadIv reads. The file is overwritten, and the
     * IV is reloaded at once so later calls use it.
     */
    static void saveIvHash(byte[] salt) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(salt, 0, salt.length);
            byte[] digest = md.digest();
            try (OutputStream out = new FileOutputStream(ivFile, false)) {
                out.write(digest);
            }

            loadIv();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Needs ivFile to have been set by deriveKey. Returns false when the file is unreadable or its
     * first read yields fewer than 16 bytes, and leaves ivSpec unchanged in that case.
     */
    static boolean loadIv() {
        if (!ivFile.canRead()) {
            return false;
        }

        try {
            byte[] raw_iv = new byte[16];
            try (InputStream is = Files.newInputStream(ivFile.toPath())) {
                if (is.read(raw_iv) != 16) {
                    return false;
                }
                // 미친짓인거 압니다, 파일을 평문으로 놔두지 않으려고 하는 일이니까요. 이건 단순 obfuscation입니다.
                short[] obfuscate = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                for (int i = 0; i < 16; i++) raw_iv[i] += (byte) obfuscate[i];
            }
            ivSpec = new IvParameterSpec(raw_iv);
            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return false;
        }
    }

    /**
     * Each pair of hex digits becomes one byte: "FF" parses to 255, and byteValue turns that into
     * -1. With an odd length, the last character is ignored.
     */
    private static byte[] hexToBytes(String s) {
        int len = s.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++)
            bytes[i] = Integer.valueOf(s.substring(2 * i, 2 * i + 2), 16).byteValue();
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        char[] hexChars = new char[bytes.length * 2];
        String hex = "0123456789ABCDEF";
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte -1 into 255, which splits into the nibbles
            // 15 and 15 and is written as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hex.charAt(v >>> 4 & 0xF);
            hexChars[j * 2 + 1] = hex.charAt(v & 0xF);
        }
        return new String(hexChars);
    }

}
