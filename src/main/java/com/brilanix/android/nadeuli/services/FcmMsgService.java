/*
 * Handles Firebase Cloud Messaging for location sharing, doing nothing unless SharedLocationStore
 * has a selected entry. A "query" data message starts LocShareService in the foreground with a
 * query flag. A refreshed token is sent to the same service, but only when a location permission
 * is held. A "loc:" message carries an encrypted payload that is decoded into coordinates, a time
 * and optional text, then sent on to NMapViewer by starting it, by broadcast, or by storing the
 * intent in pendingIntent.
 */
package com.brilanix.android.nadeuli.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.util.CryptoUtil;
import com.brilanix.android.nadeuli.util.ErrorLogger;

import app.storage.SharedLocationStore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class FcmMsgService extends FirebaseMessagingService {
	/**
	 * Holds a location intent that could not be broadcast because the viewer's receiver was not
	 * registered; a newer message overwrites it.
	 */
	public static Intent pendingIntent = null;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if (SharedLocationStore.getSelected(getApplicationContext()) == null)
			return;

		// Check if message contains a data payload.
		if (!remoteMessage.getData().isEmpty()) {
			try {
				JSONObject data = new JSONObject(remoteMessage.getData());
				if (data.has("message")) {
					String msg = data.getString("message");
					if ("query".equals(msg)) {
						if (SharedLocationStore.getSelected(this) != null) {
							Intent si = new Intent();
							si.setClass(getApplicationContext(), LocShareService.class);
							si.putExtra("query", true);
							getApplicationContext().startForegroundService(si);
						}
					} else if (msg.startsWith("loc:")) {
						// Strips the four-character "loc:" prefix before decryption.
						handleLocationMessage(msg.substring(4));
					}
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	@Override
	public void onNewToken(String token) {
		Intent si = new Intent();
		Context ctx = getApplicationContext();
		if (SharedLocationStore.getSelected(ctx) == null)
			return;
		si.setClass(ctx, LocShareService.class);
		si.putExtra("FcmToken", token);
		// Either fine or coarse location permission is enough to forward the token.
		if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			ctx.startForegroundService(si);
		}
	}

	void handleLocationMessage(String enc) {
		try {
			byte[] b = CryptoUtil.decrypt(enc);
			if (b == null)
				return;
			ByteBuffer dec = ByteBuffer.wrap(b);
			dec.order(ByteOrder.BIG_ENDIAN);
			// The payload starts with three big-endian 32-bit ints; coordinates are scaled by
			// 10^7, so 375665000 becomes 37.5665. Fewer than 12 bytes throws a
			// BufferUnderflowException, which is logged below.
			double lon = dec.getInt() / 10000000.0;
			double lat = dec.getInt() / 10000000.0;
			// The third int is seconds, widened to milliseconds: 1700000000 becomes 1700000000000.
			long tm = dec.getInt() * 1000L;
			String mesg = null;
			// Any bytes after the 12-byte header are UTF-8 text; with none, mesg stays null.
			if (dec.remaining() > 0) {
				byte[] mb = new byte[dec.remaining()];
				dec.get(mb);
				mesg = new String(mb, StandardCharsets.UTF_8);
			}
			Intent si = new Intent();
			si.putExtra("sms", true);
			si.putExtra("lat", lat);
			si.putExtra("lon", lon);
			si.putExtra("time", tm);
			si.putExtra("mesg", mesg);
			// Before Android 10 the viewer is started directly. From Android 10 on, starting
			// activities from the background is restricted, so the intent is broadcast instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				// NEW_TASK is required to start an activity from a non-activity context;
				// SINGLE_TOP reuses the viewer if it is already on top.
				si.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				si.setClass(getApplicationContext(), NMapViewer.class);
				getApplicationContext().startActivity(si);
			} else {
				if (NMapViewer.receiverRegistered) {
					si.setAction("NadeuliShareLocAct");
					// setPackage limits the broadcast to receivers in this app's own package.
					si.setPackage("com.brilanix.android.nadeuli");
					sendBroadcast(si);
				} else
					pendingIntent = si;
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}
}
