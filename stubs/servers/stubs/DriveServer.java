/*
 * Stand-in for the Google Drive REST v3 API (www.googleapis.com), which these machines can't reach.
 * It serves the calls GoogleDriveSync makes: files.list with the q forms it sends (folder by name,
 * files by name part and parent), folder create, resumable upload (POST for a session, PUT of the
 * body, gzip bodies unpacked), rename through x-http-method-override: PATCH, and alt=media download.
 * Files are kept in memory per account; the account comes from the access token the TokenFetcher
 * stand-in issues ("ya29.local." + base64url(account + " " + scopes)), which must hold the
 * drive.file scope. Listings give md5Checksum computed from what was uploaded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DriveServer {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    /** A Drive file as the server keeps it. */
    public static class DriveFile {
        public final String id, owner;
        public String name, mimeType;
        public final List<String> parents = new ArrayList<>();
        public byte[] content = new byte[0];
        public final long createdTime;

        DriveFile(String id, String owner, String name, String mimeType, long createdTime) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.mimeType = mimeType;
            this.createdTime = createdTime;
        }

        String md5() {
            try {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(content)) sb.append(String.format("%02x", b));
                return sb.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(1000);
    /** All files by id, in creation order. */
    public final Map<String, DriveFile> files = new LinkedHashMap<>();
    /** Open upload sessions: upload id -> file id. */
    private final Map<String, String> sessions = new LinkedHashMap<>();

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                // Any runtime error, such as a bad q clause or pageToken, becomes a 400 whose body
                // is {"error": message}, whereas Drive wraps errors in an object with code and
                // message.
                send(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}", false);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The base address to put in GoogleDriveSync.apiBase. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The files of an account whose name contains part, not counting folders. */
    public synchronized List<DriveFile> filesNamed(String part) {
        List<DriveFile> out = new ArrayList<>();
        for (DriveFile f : files.values())
            if (!FOLDER_MIME.equals(f.mimeType) && f.name.contains(part)) out.add(f);
        return out;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String owner = accountOf(ex.getRequestHeaders().getFirst("authorization"));
        if (owner == null) {
            send(ex, 401, "{\"error\":\"invalid credentials\"}", false);
            return;
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("x-http-method-override");
        if (override != null) method = override;
        byte[] body = readBody(ex);
        boolean upload = path.startsWith("/upload/drive/v3/files");
        String rest = path.substring(upload ? "/upload/drive/v3/files".length() : "/drive/v3/files".length());
        String fileId = rest.startsWith("/") ? rest.substring(1) : null;
        if (!upload && !path.startsWith("/drive/v3/files")) {
            send(ex, 404, "{}", false);
            return;
        }
        if (fileId != null && !fileId.isEmpty()) {
            DriveFile f = files.get(fileId);
            if (f == null || !f.owner.equals(owner)) {
                send(ex, 404, "{\"error\":\"File not found: " + fileId + "\"}", false);
                return;
            }
        }
        if (upload) {
            if (query.containsKey("upload_id")) {
                // the body of an upload session
                String target = sessions.remove(query.get("upload_id"));
                // A session takes its whole body in one PUT and is removed on first use, so
                // Content-Range chunks and resumed uploads end in 404 here, while Drive accepts
                // chunked PUTs and answers 308 until the last one.
                if (target == null || !"PUT".equals(method)) {
                    send(ex, 404, "{\"error\":\"no such upload\"}", false);
                    return;
                }
                files.get(target).content = body;
                send(ex, 200, "{\"id\":\"" + target + "\"}", false);
                return;
            }
            DriveFile f;
            if (fileId == null) {
                JsonFields meta = new JsonFields(new String(body, StandardCharsets.UTF_8));
                f = newFile(owner, meta.string("name"), ex.getRequestHeaders().getFirst("x-upload-content-type"));
                f.parents.addAll(meta.strings("parents"));
            } else {
                f = files.get(fileId);
            }
            String uploadId = "up" + ids.incrementAndGet();
            sessions.put(uploadId, f.id);
            ex.getResponseHeaders().set("X-GUploader-UploadID", uploadId);
            // The session id goes back only in the X-GUploader-UploadID header, with no Location
            // header, unlike Drive, which gives the session URI in Location.
            send(ex, 200, "", false);
            return;
        }
        if (fileId == null && "GET".equals(method)) {
            list(ex, owner, query);
        } else if (fileId == null && "POST".equals(method)) {
            JsonFields meta = new JsonFields(new String(body, StandardCharsets.UTF_8));
            DriveFile f = newFile(owner, meta.string("name"), meta.string("mimeType"));
            f.parents.addAll(meta.strings("parents"));
            send(ex, 200, "{\"id\":\"" + f.id + "\"}", false);
        } else if (fileId != null && "PATCH".equals(method)) {
            DriveFile f = files.get(fileId);
            String name = new JsonFields(new String(body, StandardCharsets.UTF_8)).string("name");
            if (name != null) f.name = name;
            send(ex, 200, "{\"id\":\"" + f.id + "\",\"name\":\"" + f.name + "\"}", false);
        } else if (fileId != null && "GET".equals(method) && "media".equals(query.get("alt"))) {
            String accept = ex.getRequestHeaders().getFirst("accept-encoding");
            sendBytes(ex, 200, files.get(fileId).content, accept != null && accept.contains("gzip"));
        } else {
            // Requests outside the forms above, such as a metadata GET without alt=media or a
            // DELETE, get 405 here, though Drive serves them.
            send(ex, 405, "{}", false);
        }
    }

    private DriveFile newFile(String owner, String name, String mimeType) {
        DriveFile f = new DriveFile("f" + ids.incrementAndGet(), owner, name, mimeType, System.nanoTime());
        files.put(f.id, f);
        return f;
    }

    /** files.list: the q clauses joined by " and ", newest first, pages of pageSize. */
    private void list(HttpExchange ex, String owner, Map<String, String> query) throws IOException {
        List<DriveFile> hits = new ArrayList<>();
        String q = query.getOrDefault("q", "");
        for (DriveFile f : files.values())
            if (f.owner.equals(owner) && matches(f, q)) hits.add(f);
        // Only orderBy "createdTime desc" is honoured; any other orderBy leaves creation order,
        // unlike Drive, which sorts by the keys it is given.
        if ("createdTime desc".equals(query.get("orderBy")))
            hits.sort((a, b) -> Long.compare(b.createdTime, a.createdTime));
        // A page token here is the decimal index of the next hit, so a token this server did not
        // issue fails to parse and gets 400, whereas Drive tokens are opaque strings.
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        int to = Math.min(hits.size(), from + size);
        StringBuilder sb = new StringBuilder("{");
        if (to < hits.size()) sb.append("\"nextPageToken\":\"").append(to).append("\",");
        sb.append("\"files\":[");
        for (int i = from; i < to; i++) {
            DriveFile f = hits.get(i);
            if (i > from) sb.append(',');
            sb.append("{\"id\":\"").append(f.id).append("\",\"name\":\"").append(escape(f.name)).append('"');
            // The fields parameter is ignored: every entry carries id and name, plus md5Checksum
            // for non-folders, while Drive returns only the fields asked for.
            if (!FOLDER_MIME.equals(f.mimeType)) sb.append(",\"md5Checksum\":\"").append(f.md5()).append('"');
            sb.append('}');
        }
        sb.append("]}");
        send(ex, 200, sb.toString(), false);
    }

    private static final Pattern CLAUSE = Pattern.compile(
            "(mimeType|name)\\s*=\\s*'([^']*)'|name contains '([^']*)'|'([^']*)' in parents|trashed\\s*=\\s*(true|false)");

    static boolean matches(DriveFile f, String q) {
        for (String clause : q.split(" and ")) {
            clause = clause.trim();
            if (clause.isEmpty()) continue;
            Matcher m = CLAUSE.matcher(clause);
            // Clauses outside these five forms, such as "or", "!=", "not" or parentheses, are
            // rejected with 400 here, though Drive's query language accepts them.
            if (!m.matches()) throw new IllegalArgumentException("Invalid Value: " + clause);
            if (m.group(1) != null) {
                String value = "mimeType".equals(m.group(1)) ? f.mimeType : f.name;
                if (!m.group(2).equals(value)) return false;
            } else if (m.group(3) != null) {
                if (!f.name.contains(m.group(3))) return false;
            } else if (m.group(4) != null) {
                if (!f.parents.contains(m.group(4))) return false;
            } else if ("true".equals(m.group(5))) {
                return false; // nothing is ever trashed here
            }
        }
        return true;
    }

    /** The account named in a token of the TokenFetcher stand-in, if it carries the drive.file scope. */
    static String accountOf(String authorization) {
        String prefix = "Bearer ya29.local.";
        if (authorization == null || !authorization.startsWith(prefix)) return null;
        try {
            String decoded = new String(Base64.getUrlDecoder().decode(authorization.substring(prefix.length())), StandardCharsets.UTF_8);
            int sp = decoded.indexOf(' ');
            if (sp <= 0) return null;
            for (String scope : decoded.substring(sp + 1).split(" "))
                if (scope.equals("https://www.googleapis.com/auth/drive.file")) return decoded.substring(0, sp);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int status, String json, boolean gzip) throws IOException {
        if (!json.isEmpty()) ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        sendBytes(ex, status, json.getBytes(StandardCharsets.UTF_8), gzip);
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] body, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(buf)) {
                z.write(body);
            }
            body = buf.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** The few JSON members the client sends: string values and arrays of strings. */
    static final class JsonFields {
        private final String json;

        JsonFields(String json) {
            this.json = json;
        }

        String string(String key) {
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
            return m.find() ? unescape(m.group(1)) : null;
        }

        List<String> strings(String key) {
            List<String> out = new ArrayList<>();
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
            if (m.find()) {
                Matcher s = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(m.group(1));
                while (s.find()) out.add(unescape(s.group(1)));
            }
            return out;
        }

        private static String unescape(String s) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    char n = s.charAt(++i);
                    if (n == 'u' && i + 4 < s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
                } else sb.append(c);
            }
            return sb.toString();
        }
    }
}
