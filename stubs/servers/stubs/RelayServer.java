/*
 * Stand-in for the location-sharing relay server that LocationUploader talks to, which these
 * machines can't reach. It speaks the client's raw TCP protocol on 127.0.0.1 (point
 * LocationUploader.relayHost at 127.0.0.1):
 *  - 6110: one line "<P>&<group hash>,<sid>,<payload>", one line back. P is a report priority with
 *    an encrypted position blob as payload ('d' ends sharing: the member leaves its group), or 'i'
 *    with the member's push token. A member that has not activated gets "xx". Otherwise the reply
 *    is 'o', then 'o' when the member's push token is known or 'x' when not (the client then sends
 *    its token), then "&" and the group's last blobs joined by ';', the sender's own first.
 *  - 6111 and 6112, one message per connection: the server first writes the 94-byte X.509 key of
 *    an RSA-512 pair; the client sends its message's start as one RSA block and the rest in the
 *    clear. 6111 "a&<sid>,<alias>" activates the member and answers the status and the 16-byte IV
 *    seed that every member gets. 6112 "q&<sid>,<alias>" asks the other members to report (push
 *    "query") and answers the status and the blobs; "p&<sid>,<message>" hands the message to the
 *    other members (push) and answers "oo". A member that is not in a group gets "x".
 * Pushes go to the callback given to the constructor as (token, message), as the relay's push
 * service would deliver them.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;

public class RelayServer {
    /** The seed of the AES IV, the same for every member. */
    public static final String IV_SEED = "@RelayStandInIV1";
    private static final int[] PORTS = {6110, 6111, 6112};

    private final BiConsumer<String, String> push;
    private final KeyPair keys;
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    /** Every request received, in order (6110 lines and the plain text of 6111/6112 messages). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Activated members: sid -> alias. */
    private final Map<String, String> activated = new HashMap<>();
    /** Group hash -> (sid -> member), in the order the members joined. */
    private final Map<String, Map<String, Member>> groups = new HashMap<>();

    private static class Member {
        String blob, token;
    }

    public RelayServer(BiConsumer<String, String> push) throws IOException, GeneralSecurityException {
        this.push = push;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(512);
        keys = gen.generateKeyPair();
        for (int port : PORTS) {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress("127.0.0.1", port));
            sockets.add(ss);
            Thread t = new Thread(() -> serve(ss, port), "relay-" + port);
            t.setDaemon(true);
            t.start();
            threads.add(t);
        }
    }

    public void stop() throws IOException, InterruptedException {
        for (ServerSocket ss : sockets) ss.close();
        for (Thread t : threads) t.join(5000);
    }

    private void serve(ServerSocket ss, int port) {
        while (!ss.isClosed()) {
            try (Socket s = ss.accept()) {
                s.setSoTimeout(5000);
                List<String[]> pushes = new ArrayList<>();
                String reply;
                if (port == 6110) {
                    reply = answerPlain(readLine(s.getInputStream()));
                } else {
                    s.getOutputStream().write(keys.getPublic().getEncoded());
                    s.getOutputStream().flush();
                    reply = answerSealed(readSealed(s), port, pushes);
                }
                s.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
                for (String[] p : pushes) push.accept(p[0], p[1]);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                // a closed server socket ends the loop; a broken request is dropped
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; )
            if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.UTF_8);
    }

    /** The RSA block, decrypted, then the clear rest: what arrives until the client waits for the reply. */
    private String readSealed(Socket s) throws IOException, GeneralSecurityException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] block = new byte[((RSAPublicKey) keys.getPublic()).getModulus().bitLength() / 8];
        in.readFully(block);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(rsa.doFinal(block));
        s.setSoTimeout(150);
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) > 0; ) msg.write(buf, 0, n);
        } catch (SocketTimeoutException end) {
            // the client sent all it had
        }
        return msg.toString(StandardCharsets.UTF_8);
    }

    private synchronized String answerPlain(String line) {
        received.add(line);
        String[] f = line.split("[&,]", 4); // priority, group hash, sid, payload
        if (f.length < 4 || f[0].isEmpty() || !activated.containsKey(f[2]))
            return "xx";
        String hash = f[1], sid = f[2];
        if (f[0].charAt(0) == 'd') {
            Map<String, Member> group = groups.get(hash);
            if (group != null) group.remove(sid);
            return "ox";
        }
        for (Map.Entry<String, Map<String, Member>> e : groups.entrySet())
            if (!e.getKey().equals(hash)) e.getValue().remove(sid);
        Member m = groups.computeIfAbsent(hash, h -> new LinkedHashMap<>()).computeIfAbsent(sid, k -> new Member());
        if (f[0].charAt(0) == 'i') m.token = f[3];
        else m.blob = f[3];
        return status(m) + "&" + blobs(hash, sid);
    }

    private synchronized String answerSealed(String msg, int port, List<String[]> pushes) {
        received.add(msg);
        String[] f = msg.split("[&,]", 3); // command, sid, alias or message
        if (f.length < 3) return "x";
        String sid = f[1];
        String hash = null;
        for (Map.Entry<String, Map<String, Member>> e : groups.entrySet())
            if (e.getValue().containsKey(sid)) hash = e.getKey();
        if (port == 6111 && f[0].equals("a")) {
            activated.put(sid, f[2]);
            return (hash != null ? status(groups.get(hash).get(sid)) : "ox") + IV_SEED;
        }
        boolean query = f[0].equals("q");
        if (port != 6112 || hash == null || !activated.containsKey(sid) || !(query || f[0].equals("p")))
            return "x";
        for (Map.Entry<String, Member> e : groups.get(hash).entrySet())
            if (!e.getKey().equals(sid) && e.getValue().token != null)
                pushes.add(new String[]{e.getValue().token, query ? "query" : f[2]});
        return query ? status(groups.get(hash).get(sid)) + "&" + blobs(hash, sid) : "oo";
    }

    private static String status(Member m) {
        return m.token != null ? "oo" : "ox";
    }

    private String blobs(String hash, String sid) {
        Map<String, Member> group = groups.get(hash);
        StringBuilder sb = new StringBuilder(group.get(sid).blob == null ? "" : group.get(sid).blob);
        for (Map.Entry<String, Member> e : group.entrySet())
            if (!e.getKey().equals(sid) && e.getValue().blob != null)
                sb.append(sb.length() > 0 ? ";" : "").append(e.getValue().blob);
        return sb.toString();
    }
}
