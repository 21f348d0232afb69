/*
 * Shares this device's location with a group through a relay host. init derives the session hash
 * and id; when not connected, it starts a thread that activates and reports the best recent fix.
 * Activation, heartbeat and presence go through sendEncrypted, which takes a 94-byte RSA key from
 * the server and sends one encrypted line. Location reports go through handleReply and sendRaw.
 * State such as connected, active, lastMessage and lastFixTime is static and shared by all of
 * these.
 */
package com.brilanix.android.nadeuli.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

public abstract class LocationUploader {
	/** Host of the location-share relay. */
	public static String relayHost = "relay.example";

	/**
	 * Appended to activation and heartbeat messages and put into buildMessage payloads;
	 * reportLocation does nothing while it is null.
	 */
	public static String deviceId = null;
	/**
	 * Set by init: sessionId is the session number in hex, and sessionHash is the hex of the first
	 * eight MD5 bytes of the derived key.
	 */
	private static String sessionId, sessionHash, extraTag;
	private static String encryptedLocation;
	public static String lastMessage; // second field of the last server reply, passed on as "locs" in the broadcast
	/**
	 * getBestLastLocation ignores fixes that are not newer than this.
	 */
	private static long lastFixTime;
	private static boolean connected;
	private static boolean active;

	/************************ low level communication *************************/

	private static String sendRaw(String msg) {
		// Uses port 6110 with 10-second connect and read limits; returns the first reply line, or
		// null on any failure after closing the socket.
		Socket socket = null;
		String reply;
		try {
			socket = new Socket();
			socket.setSoTimeout(10000);
			socket.connect(new InetSocketAddress(relayHost, 6110), 10000);
			OutputStream os = socket.getOutputStream();
			PrintWriter out = new PrintWriter(os, true);
			out.println(msg);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			reply = in.readLine();
			socket.close();
		} catch (Exception ex) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ignored) {
				}
			}
			return null;
		}
		return reply;
	}

	private static void handleReply(String msg, long lastLocationTime) {
		if (msg == null) {
			return;
		}
		// A "d&" message turns collection off: the flags are cleared before sending, activation is
		// skipped, and only the reply's second field is kept.
		boolean collectionOff = msg.startsWith("d&");
		if (collectionOff) {
			active = false;
			connected = false;
		} else {
			if (connected == false) {
				sendActivation();
			}
		}
		String reply = sendRaw(msg);
		if (reply == null) {
			return;
		}
		String [] args = reply.split("&");
		if (args.length == 2)
			lastMessage = args[1];
		if (collectionOff) {
			return;
		}
		byte [] bytes = args[0].getBytes();
		if (bytes.length < 2) {
			return;
		}
		if (bytes[0] == 'x') {
			// 'x': reactivate and retry the message
			active = false;
			connected = false;
			sendActivation();
			if (connected)
				sendRaw(msg);
			return;
		}
		if (bytes[0] == 'o') { // 'o': connected, second byte tells whether active
			// For example, a fix taken at time T and acknowledged here makes getBestLastLocation
			// skip fixes up to T + 5000 ms.
			if (lastLocationTime != 0)
				lastFixTime = lastLocationTime + 5000;
			connected = true;
			if (bytes[1] == 'o')
				active = true;
			else {
				active = false;
				// The "i&" check keeps sendTagInfo, which calls back into handleReply, from
				// sending tag info again in answer to its own reply.
				if (extraTag != null && !msg.startsWith("i&"))
					sendTagInfo();
			}
		}
	}

	/**
	 * Sends an encrypted "q" message to port 6112 and waits up to 75 seconds for the reply; does
	 * nothing before init sets sessionId.
	 */
	public static void sendHeartbeat() {
		if (sessionId == null)
			return;
		sendEncrypted("q&"+sessionId+","+deviceId, 75000, 6112);
	}

	/**
	 * Synchronized so that two threads do not both activate; sendEncrypted sets connected from the
	 * reply, so a later thread returns at once.
	 */
	private static synchronized void sendActivation() {
		if (sessionId == null || connected)
			return;
		sendEncrypted("a&"+sessionId+","+deviceId, 0, 6111);
	}

	public static void updateTag(final Context context, String tag) {
		// A tag equal to the current one does nothing while active. Otherwise the tag is stored
		// and active is cleared; if connected and the service reports a status, the tag is sent on
		// a new thread.
		if (extraTag != null && extraTag.equals(tag)) {
			if (active)
				return;
		} else {
			extraTag = tag;
		}
		active = false;
		if (!connected)
			return;
		if (ServiceHelper.ServiceChecker.getStatus(context) == null)
			return;
		new Thread(new Runnable() {
			public void run() {
				sendTagInfo();
			}
		}).start();
	}

	private static void sendTagInfo() {
		String msg = String.format(Locale.ENGLISH, "%c&%s,%s,%s", 'i', sessionHash, sessionId, extraTag);
		handleReply(msg, 0);
	}

	/**
	 * On a new thread: activates, then, if connected, reports the best recent fix with priority
	 * 113 and broadcasts cmd 'a'; a null fix is still reported.
	 */
	private static void startLocationUpdates(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendActivation();
				if (connected) {
					LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					if (lm != null) {
						reportLocation(getBestLastLocation(context, lm), 113);
						broadcastLocation(context, 'a');
					}
				}
			}
		}).start();
	}

	/**
	 * Returns false when the key read is not exactly 94 bytes, encryption fails, no reply arrives,
	 * the status is just 'x', or anything throws; any other reply gives true. A positive timeout
	 * applies only to the reply.
	 */
	private static boolean sendEncrypted(String outPlain, int timeout, int serverPort) {
		Socket socket = null;
		try {
			socket = new Socket();
			socket.setSoTimeout(10000);
			socket.connect(new InetSocketAddress(relayHost, serverPort), 10000);
			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			byte [] key64 = new byte[94];
			int bytesRead = is.read(key64);
			if (bytesRead != 94) {
				return false;
			}
			X509EncodedKeySpec x509KeySpec_se = new X509EncodedKeySpec(key64);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(x509KeySpec_se);
			byte [] encrypted = rsaEncrypt(key, outPlain.getBytes());
			if (encrypted == null) {
				return false;
			}
			os.write(encrypted);
			if (timeout > 0) {
				socket.setSoTimeout(timeout);
			}
			String reply = new BufferedReader(new InputStreamReader(is)).readLine();
			if (reply == null) {
				return false;
			}
			String [] args = reply.split("&");
			if (args.length == 2)
				lastMessage = args[1];
			byte [] bytes = args[0].getBytes();
			if (bytes.length > 1) {
				if (bytes[0] == 'o') {
					connected = true;
					if (bytes[1] == 'o')
						active = true;
					else {
						active = false;
						if (extraTag != null)
							sendTagInfo();
					}
					// Only activation replies on port 6111 that are at least 18 bytes long carry
					// the 16 bytes copied from offset 2.
					if (serverPort == 6111 && bytes.length >= 18) {
						// delivered iv hash, save it
						byte [] iv64 = new byte [16];
						System.arraycopy(bytes, 2, iv64, 0, 16);
						if (iv64[0] == '@')
							CryptoUtil.saveIvHash(iv64);
					}
				}
			} else {
				if (bytes.length > 0 && bytes[0] == 'x') {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
			return false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/************************ high level control functions *************************/

	public static boolean checkPresence(String msg) {
		// Sends "p&sessionId,msg" to port 6112 and waits up to 20 seconds; returns false before
		// init.
		if (sessionId == null)
			return false;
		return sendEncrypted("p&"+sessionId+","+msg, 20000, 6112);
	}

	public static void reset() {
		connected = false;
		active = false;
	}

	/**
	 * Hands out the stored second reply field once; later calls return null until another reply
	 * sets it.
	 */
	public static String takePendingLocations() {
		String locs = lastMessage;
		lastMessage = null;
		return locs;
	}

	public static Location getBestLastLocation(Context context, LocationManager lm) {
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		Location result = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// A network fix replaces the GPS fix only if it is accurate to 200 m and newer. For
		// example, GPS at 1000 s and network at 1030 s with 50 m accuracy picks the network fix.
		if (location != null && location.getAccuracy() <= 200) {
			if (result == null || location.getTime() > result.getTime())
				result = location;
		}
		if (result != null && result.getTime() > lastFixTime)
			return result;
		return null;
	}

	public static void init(Context context, String deviceId, String groupName, String password, long session) {
		String myInfo = CryptoUtil.deriveKey(context, groupName, password);

		LocationUploader.deviceId = deviceId;
		String myHash;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(myInfo.getBytes());
			// Reads the first eight digest bytes big-endian as a long; toHexString prints it as
			// unsigned hex without leading zeros.
			ByteBuffer bb = ByteBuffer.wrap(md.digest(), 0, 8);
			bb.order(ByteOrder.BIG_ENDIAN);
			myHash = Long.toHexString(bb.getLong());
		} catch (NoSuchAlgorithmException ex) {
			ErrorLogger.logException(ex);
			return;
		}
		if (!myHash.equals(sessionHash)) {
			connected = false;
			sessionHash = myHash;
		}
		String newSessionId = Long.toHexString(session);
		if (!newSessionId.equals(sessionId)) {
			connected = false;
			sessionId = newSessionId;
		}
		lastMessage = null;
		encryptedLocation = null;
		// 8 × 3600000 ms is eight hours, so only fixes from the last eight hours qualify.
		lastFixTime = System.currentTimeMillis() - 8*3600000L; // discard previously fixed positions

		if (!connected) {
			startLocationUpdates(context);
		}
	}

	/**
	 * The payload is 12 bytes plus the input: longitude and latitude as degrees × 10^7 in
	 * big-endian ints (127.0276 → 1270276000), then the time in whole seconds. Returns
	 * "header:ciphertext", or null if encryption fails.
	 */
	public static String buildLocationMessage(double lon, double lat, long time, String transHeader, String userInput) {
		byte [] inputBytes = userInput.getBytes();
		ByteBuffer bb = ByteBuffer.allocate(12 /*(sizeof(int) * 3)*/ + inputBytes.length);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putInt((int) (lon * 1E7d));
		bb.putInt((int) (lat * 1E7d));
		bb.putInt((int) (time / 1000L));
		bb.put(inputBytes);
		String encrypted = null;
		try {
			encrypted = CryptoUtil.encrypt(bb.array());
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		if (encrypted == null)
			return null;
		return String.format(Locale.ENGLISH, "%s:%s", transHeader, encrypted);
	}

	private static String buildMessage(double lon, double lat, long time, int priority) {
		String encrypted = null;
		// A new payload is built when lon is non-zero or nothing is cached, so a call with lon 0
		// resends the last encrypted payload.
		if (lon != 0 || (encrypted = encryptedLocation) == null) {
			byte[] idBytes = deviceId.getBytes();
			ByteBuffer bb = ByteBuffer.allocate(12 /*(sizeof(int) * 3)*/ + idBytes.length);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.putInt((int) (lon * 1E7d));
			bb.putInt((int) (lat * 1E7d));
			bb.putInt((int) (time / 1000L));
			bb.put(idBytes);
			try {
				encrypted = CryptoUtil.encrypt(bb.array());
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			if (encrypted == null) {
				return null;
			}
			encryptedLocation = encrypted; // reused when no location is given
		}
		// %c writes priority as the character with that code, followed by the hash, session id and
		// payload.
		return String.format(Locale.ENGLISH, "%c&%s,%s,%s", priority, sessionHash, sessionId, encrypted);
	}

	private static byte[] rsaEncrypt(PublicKey pubkey, byte[] plaintext) {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, pubkey);
			int end = plaintext.length;
			if (end > rsa.getBlockSize())
				end = rsa.getBlockSize();
			byte [] firstBlock = rsa.doFinal(plaintext, 0, end);
			if (end == plaintext.length)
				return firstBlock;
			// only the first block is encrypted, the rest is appended as is
			if (firstBlock != null) {
				byte [] result = new byte [firstBlock.length + plaintext.length - end];
				System.arraycopy(firstBlock, 0, result, 0, firstBlock.length);
				System.arraycopy(plaintext, end, result, firstBlock.length, plaintext.length - end);
				return result;
			}
			return null;
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return null;
	}

	/************************ location event handling *************************/

	public static void reportLocation(Location location, int priority) {
		// Does nothing until deviceId is set; the fix time goes to handleReply so that an
		// acknowledged fix advances lastFixTime.
		if (deviceId == null) {
			return;
		}
		String msg;
		if (location != null)
			msg = buildMessage(location.getLongitude(), location.getLatitude(), location.getTime(), priority);
		else
			msg = buildMessage(0, 0, 0, priority);
		handleReply(msg, (location != null ? location.getTime() : 0));
	}
	
	public static void broadcastLocation(Context context, int cmd) {
		// Broadcast limited to this app's package, carrying cmd and any pending locations, which
		// are consumed here.
		Intent intent = new Intent("NadeuliShareLocAct");
		intent.putExtra("cmd", cmd);
		String locs = takePendingLocations();
		if (locs != null)
			intent.putExtra("locs", locs);
		intent.setPackage("com.brilanix.android.nadeuli");
		context.sendBroadcast(intent);
	}
}
