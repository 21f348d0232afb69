/*
 * Fetches a URL over HttpURLConnection and returns the body as bytes or as a string, with null
 * standing for any failure. Both download methods set the caller's headers, use one timeout for
 * connecting and for each read, and disconnect in finally. downloadString asks for gzip, and
 * readString unwraps it when the response says so. readStream collects a body of unknown length.
 */
package app.tiles;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class HttpClient {

	/**
	 * Reads 4096-byte chunks until read gives 0 or less or throws EOFException; any other
	 * exception yields null.
	 */
	private static ByteBuffer readStream(final InputStream in) {
		try {
			ByteArrayOutputStream out =  new ByteArrayOutputStream();
			byte[] data = new byte[4096];
			while (true) {
				int len = 0;
				try {
					len = in.read(data);
					if (len <= 0)
						break;
				} catch (EOFException ok) {
					break;
				}
				out.write(data, 0, len);
			}

			// Wraps exactly the bytes read, with position 0.
			ByteBuffer bytes = ByteBuffer.wrap(out.toByteArray());
			out.close();
			return bytes;
		} catch (final Exception e) {
		}
		return null;
	}

	/**
	 * Returns null on any exception, on a body shorter than its declared length or on a non-200
	 * status, whose body is never read.
	 */
	public static ByteBuffer downloadBytes(final String requestUrl, final int timeoutConnect, final Map<String, String> headers) {
		ByteBuffer bytes = null;
		URL url;
		try {
			url = new URL(requestUrl);
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			try {
				if (headers != null) {
					for (final String key: headers.keySet()) {
						connection.setRequestProperty(key, headers.get(key));
					}
				}

				connection.setConnectTimeout(timeoutConnect);
				// The same value bounds every blocking read, in milliseconds.
				connection.setReadTimeout(timeoutConnect);

				connection.connect();

				final int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					final InputStream in = connection.getInputStream();
					final int contentLength = connection.getContentLength();
					// With a declared length, the buffer is sized exactly and filled with that many
					// bytes; an earlier end of stream fails the download. An unknown length (-1)
					// falls back to readStream.
					if (contentLength > 0) {
						bytes = ByteBuffer.allocate(contentLength);
						int len, offset = 0;
						while (offset < contentLength) {
							// bytes.array() is the heap buffer's backing array, so the buffer
							// fills while its position stays 0 and its limit at contentLength.
							len = in.read(bytes.array(), offset, contentLength - offset);
							if (len <= 0) throw new EOFException();
							offset += len;
						}
					} else {
						bytes = readStream(in);
					}
					in.close();
				}
			} catch (final Exception e) {
				// Any partly filled buffer is discarded.
				bytes = null;
			} finally {
				connection.disconnect();
			}
		} catch (final Exception e) {
		}

		return bytes;
	}

	public static String downloadString(final String requestUrl, final int timeoutConnect, final Map<String, String> headers) {
		try {
			URL url = new URL(requestUrl);
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			try {
				if (headers != null) {
					for (final String key: headers.keySet()) {
						connection.setRequestProperty(key, headers.get(key));
					}
				}

				connection.setConnectTimeout(timeoutConnect);
				connection.setReadTimeout(timeoutConnect);
				connection.setRequestProperty("accept-encoding", "gzip");

				connection.connect();

				final int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// finally still disconnects after readString returns.
					return readString(connection);
				}
			} catch (final Exception e) {
			} finally {
				connection.disconnect();
			}
		} catch (final Exception e) {
		}

		return null;
	}

	/**
	 * readLine drops line terminators, so "a\nb" comes back as "ab". The reader decodes with the
	 * platform default charset.
	 */
	public static String readString(final HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		if ("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		final StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}

}
