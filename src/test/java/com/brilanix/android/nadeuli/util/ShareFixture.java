package com.brilanix.android.nadeuli.util;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.services.FcmMsgService;
import com.brilanix.android.nadeuli.services.LocShareService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.storage.SharedLocationStore;
import stubs.RelayServer;

/**
 * Test support for location sharing: the relay stand-in on this machine with its pushes queued,
 * other group members as LocationUploaders with their own files, and the "NadeuliShareLocAct"
 * replies. One process holds every phone, so a phone's turn starts with LocationUploader.reset().
 */
public class ShareFixture {
    /**
     * Every saved group and every joining phone uses this title and password, so they all land in
     * one group.
     */
    public static final String GROUP = "산악회", PASSWORD = "pw1";
    public final Application app = RuntimeEnvironment.getApplication();
    public RelayServer relay;
    /**
     * Each entry is {token, message} as the relay hands it over; awaitPush takes them in arrival
     * order.
     */
    public final BlockingQueue<String[]> pushes = new LinkedBlockingQueue<>();
    /**
     * The receiver may add while awaitReply iterates and removes; a copy-on-write list iterates
     * over a snapshot, so this gives no ConcurrentModificationException.
     */
    private final List<Intent> replies = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };

    public ShareFixture() throws Exception {
        // Without these grants, the location reads and notifications of the code under test would
        // be denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationUploader.relayHost = "127.0.0.1";
        // as in a fresh process: a map screen an earlier test left open is no receiver of this app
        NMapViewer.receiverRegistered = false;
        // A static that an earlier test may have set; it is cleared here and again in stop().
        FcmMsgService.pendingIntent = null;
        relay = new RelayServer((token, message) -> pushes.add(new String[]{token, message}));
        // Not exported, so only broadcasts from inside the app reach replies.
        app.registerReceiver(receiver, new IntentFilter("NadeuliShareLocAct"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Clears the static state so the next test starts as in a fresh process.
     */
    public void stop() throws Exception {
        relay.stop();
        LocationUploader.reset();
        FcmMsgService.pendingIntent = null;
    }

    /** The app's own shareloc.txt: the group with this alias, shared or not. */
    public static void saveGroup(String alias, boolean sharing) {
        SharedLocationStore.SharedLocation g = new SharedLocationStore.SharedLocation();
        g.title = GROUP;
        g.password = PASSWORD;
        g.alias = alias;
        g.note = "2";
        ArrayList<SharedLocationStore.SharedLocation> list = new ArrayList<>();
        list.add(g);
        SharedLocationStore.saveLocations(RuntimeEnvironment.getApplication(), list, 0, sharing);
    }

    /** The last GPS fix, taken ageMs ago. */
    public void fix(double lon, double lat, long ageMs) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLongitude(lon);
        loc.setLatitude(lat);
        loc.setAccuracy(10);
        // The time is set relative to now, so any age check sees a fix exactly ageMs old.
        loc.setTime(System.currentTimeMillis() - ageMs);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** Another phone of the group, with its own files and push token: it joins and sends its first report. */
    public Context join(String alias, long id, String token) {
        // A directory per alias, so each member's files stay apart from the app's own and from
        // other members' files.
        final File dir = new File(app.getFilesDir(), "member-" + alias);
        dir.mkdirs();
        Context phone = new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        // The uploader is static, so the state of the previous phone has to be dropped before this
        // one starts.
        LocationUploader.reset();
        LocationUploader.updateTag(phone, token);
        LocationUploader.init(phone, alias, GROUP, PASSWORD, id);
        // Blocks until the reply with cmd 'a' (int 97) arrives, so the next phone's reset cannot
        // cut this join short.
        awaitReply('a');
        return phone;
    }

    /** This phone's sharing service, started with the intent as the system would. */
    public ServiceController<LocShareService> startService(Intent intent) {
        // A member's join leaves the uploader holding that member's state, so this phone starts
        // clean.
        LocationUploader.reset();
        ServiceController<LocShareService> c = Robolectric.buildService(LocShareService.class, intent).create();
        // startId 1, so a stopSelf(1) by the service counts as stopping this start.
        c.startCommand(0, 1);
        return c;
    }

    /** A push message reaching this phone through the Firebase stand-in. */
    public void deliver(String message) {
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", message);
        Robolectric.buildService(FcmMsgService.class, push).create().startCommand(0, 1);
    }

    /** The next "NadeuliShareLocAct" reply with this cmd, waited for while the main looper runs. */
    public Intent awaitReply(int cmd) {
        // At most 500 rounds of 20 ms, about 10 s, the same as awaitPush waits.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent r : replies)
                if (r.getIntExtra("cmd", 0) == cmd) {
                    // Taken out of the list so a later wait for the same cmd needs a new reply.
                    replies.remove(r);
                    return r;
                }
            sleep(20);
        }
        // Thrown after about 10 s with no matching reply; other replies stay in the list.
        throw new AssertionError("no reply " + cmd);
    }

    public String[] awaitPush() throws InterruptedException {
        String[] p = pushes.poll(10, TimeUnit.SECONDS);
        assertNotNull("no push", p);
        return p;
    }

    /** The relay's received requests that match this pattern, waited for until there is one. */
    public List<String> awaitReceived(String regex) {
        List<String> found = new ArrayList<>();
        // Stops after the first pass that finds a match, or after about 10 s with an empty list;
        // the caller has to check for empty.
        for (int i = 0; i < 500 && found.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            for (String line : relay.received)
                if (line.matches(regex)) found.add(line);
            sleep(20);
        }
        return found;
    }

    /** The blobs of a "locs" extra, each as "alias lon lat". */
    public static List<String> positions(String locs) {
        List<String> out = new ArrayList<>();
        for (String blob : locs.split(";")) {
            ByteBuffer b = CryptoUtil.decodeToBuffer(blob);
            // Each blob holds lon and lat as ints in 1E-7 degrees, then an int that is skipped,
            // then the alias in UTF-8; 1269780000 gives "126.9780". Locale.ROOT keeps '.' as the
            // decimal mark.
            String pos = String.format(Locale.ROOT, "%.4f %.4f", b.getInt() / 1E7, b.getInt() / 1E7);
            b.getInt();
            out.add(new String(b.array(), b.position(), b.remaining(), StandardCharsets.UTF_8) + " " + pos);
        }
        return out;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns the interruption into an unchecked exception, so the wait helpers need not
            // declare it.
            throw new RuntimeException(e);
        }
    }
}
