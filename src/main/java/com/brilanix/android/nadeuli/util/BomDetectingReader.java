/*
 * Wraps a byte stream as a character reader whose charset comes from a leading byte order mark, or
 * else from the caller's charset or the platform default. The constructor peeks at up to four
 * bytes and pushes back every byte that is not part of the mark. After that, every read and close
 * call is forwarded to the inner InputStreamReader.
 */
package com.brilanix.android.nadeuli.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class BomDetectingReader extends Reader {
    // 파일의 앞에 BOM(Byte Order Mark)가 있을 경우 BOM을 건너뛰고 그에 맞는 인코딩을 감지합니다.

    private final InputStreamReader reader;

    public BomDetectingReader(InputStream inputStream, String defaultCoding) throws IOException {
        String encoding;
        int unread;
        byte[] bom = new byte[4]; // Big enough to cover the BOM that is longest
        // The pushback capacity of 4 matches the peek buffer, so every peeked byte can be returned
        // to the stream.
        PushbackInputStream pushbackStream = new PushbackInputStream(inputStream, 4);
        int n = pushbackStream.read(bom, 0, bom.length);

        // A four-byte UTF-32LE mark begins with the same FF FE pair as a UTF-16LE mark, so the
        // UTF-32 checks must run before the two-byte checks.
        if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) &&
                (bom[2] == (byte) 0xBF)) {
            encoding = "UTF-8";
            unread = n - 3;
        } else if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00) &&
                (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
            encoding = "UTF-32BE";
            unread = n - 4;
        } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) &&
                (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
            encoding = "UTF-32LE";
            unread = n - 4;
        } else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
            encoding = "UTF-16BE";
            unread = n - 2;
        } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
            encoding = "UTF-16LE";
            unread = n - 2;
        } else {
            // No BOM
            encoding = defaultCoding;
            // No mark was found, so all n peeked bytes are real content and all of them go back.
            unread = n;
        }

        // Only the bytes after the mark are pushed back: for UTF-8 with n = 4, unread is 1 and the
        // single byte at index 4 - 1 = 3 returns to the stream.
        if (unread > 0) pushbackStream.unread(bom, (n - unread), unread);
        else if (unread < -1) pushbackStream.unread(bom, 0, 0);

        if (encoding == null) {
            this.reader = new InputStreamReader(pushbackStream);
        } else {
            this.reader = new InputStreamReader(pushbackStream, encoding);
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }
}
