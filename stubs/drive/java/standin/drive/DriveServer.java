// STAND-IN for Google's Drive v3 REST service (an outside server that cannot be had here).
// A small HTTP server on the loopback address with an ephemeral port that serves one folder of
// this machine as "My Drive": files.list (q, fields, pageToken, pageSize), files.get (metadata or
// alt=media), files.create (metadata, or content by uploadType media/multipart/resumable),
// files.update (name) and files.delete, each doing the real work on the folder. Requests must
// carry "Authorization: Bearer <token>" with the token it was started with; others get 401.
// Point the Drive client at rootUrl() with the setting drive.rootUrl (see README, Stand-ins).
package standin.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer implements Closeable {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final List<String> FIELDS = Arrays.asList(
            "kind", "id", "name", "mimeType", "parents", "modifiedTime", "size", "quotaBytesUsed");
    private static final Set<String> DEFAULT_FIELDS = new LinkedHashSet<>(Arrays.asList("kind", "id", "name", "mimeType"));

    private final HttpServer http;
    private final File root;
    private final String token;
    private final int pageSize;
    private final Map<String, File> files = new HashMap<>();
    private final Map<File, String> ids = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int nextId = 1;

    /** A resumable upload: its metadata and the bytes received so far. */
    private static class Upload {
        JsonObject meta;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** An answer other than 200: HTTP status, Drive's error reason and message. */
    private static class Failure extends Exception {
        final int status;
        final String reason;
        Failure(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    /** Serves folder root (created if missing); pageSize is the default page length of files.list. */
    public DriveServer(File root, String token, int pageSize) throws IOException {
        this.root = root.getCanonicalFile();
        this.root.mkdirs();
        this.token = token;
        this.pageSize = pageSize;
        files.put("root", this.root);
        ids.put(this.root, "root");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The root URL to give Drive.Builder.setRootUrl, e.g. "http://<loopback>:<port>/". */
    public String rootUrl() {
        InetSocketAddress a = http.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equals("Bearer " + token))
                throw new Failure(401, "authError", "Invalid Credentials");
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null)
                method = override;
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                json(ex, 200, list(query));
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                json(ex, 200, select(create(parse(body(ex)), null), query.get("fields")));
            } else if (path.equals("/upload/drive/v3/files")) {
                upload(ex, method, query);
            } else if (path.startsWith("/drive/v3/files/")) {
                File f = byId(path.substring("/drive/v3/files/".length()));
                if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    if (f.isDirectory())
                        throw new Failure(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
                    send(ex, 200, URLConnection.guessContentTypeFromName(f.getName()), Files.readAllBytes(f.toPath()));
                } else if (method.equals("GET")) {
                    json(ex, 200, select(f, query.get("fields")));
                } else if (method.equals("PATCH")) {
                    json(ex, 200, select(update(f, parse(body(ex))), query.get("fields")));
                } else if (method.equals("DELETE")) {
                    delete(f);
                    send(ex, 204, null, new byte[0]);
                } else {
                    throw new Failure(405, "methodNotAllowed", method + " is not served.");
                }
            } else {
                throw new Failure(404, "notFound", "No such method: " + method + " " + path);
            }
        } catch (Failure f) {
            JsonObject err = new JsonObject(), e = new JsonObject(), one = new JsonObject();
            JsonArray errors = new JsonArray();
            one.addProperty("domain", "global");
            one.addProperty("reason", f.reason);
            one.addProperty("message", f.getMessage());
            errors.add(one);
            e.add("errors", errors);
            e.addProperty("code", f.status);
            e.addProperty("message", f.getMessage());
            err.add("error", e);
            json(ex, f.status, err);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- files.list: q of "'<id>' in parents", "name = '<n>'", "mimeType = | != '<m>'" and
    // "trashed = <bool>" joined by "and"; nothing is ever trashed (delete is permanent).
    private JsonObject list(Map<String, String> query) throws Failure {
        List<File> found = new ArrayList<>();
        collect(root, found);
        String q = query.get("q");
        if (q != null)
            for (String clause : q.trim().split("\\s+and\\s+"))
                found.removeIf(clausePredicate(clause.trim())::rejects);
        // orderBy is never read, so results always come sorted by file name, whereas Drive sorts
        // as orderBy asks.
        found.sort(Comparator.comparing(File::getName));
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : pageSize;
        int from = 0;
        if (query.get("pageToken") != null && !query.get("pageToken").isEmpty()) {
            try {
                // The page token here is a plain offset into the name-sorted list, so a
                // non-numeric token gives 400; Drive's tokens are opaque strings.
                from = Integer.parseInt(query.get("pageToken"));
            } catch (NumberFormatException e) {
                throw new Failure(400, "invalid", "Invalid Value: pageToken");
            }
        }
        String fields = query.getOrDefault("fields", "kind,incompleteSearch,files");
        Map<String, String> top = fieldSet(fields);
        JsonObject out = new JsonObject();
        for (String key : top.keySet()) {
            if (key.equals("kind"))
                out.addProperty("kind", "drive#fileList");
            else if (key.equals("incompleteSearch"))
                out.addProperty("incompleteSearch", false);
            else if (key.equals("nextPageToken")) {
                if (from + size < found.size())
                    out.addProperty("nextPageToken", String.valueOf(from + size));
            } else if (!key.equals("files"))
                throw new Failure(400, "invalidParameter", "Invalid field selection " + key);
        }
        if (top.containsKey("files")) {
            JsonArray arr = new JsonArray();
            for (File f : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())))
                arr.add(select(f, top.get("files")));
            out.add("files", arr);
        }
        return out;
    }

    private interface Clause {
        boolean rejects(File f);
    }

    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)'\\s+in\\s+parents");
    private static final Pattern COMPARE = Pattern.compile("(name|mimeType|trashed)\\s*(=|!=)\\s*('([^']*)'|true|false)");

    /**
     * Only these clause shapes parse; q with "or", "not" or "contains" gives 400 here, though
     * Drive's query language accepts them.
     */
    private Clause clausePredicate(String clause) throws Failure {
        Matcher m = IN_PARENTS.matcher(clause);
        if (m.matches()) {
            File parent = files.get(m.group(1));
            return f -> parent == null || !f.getParentFile().equals(parent);
        }
        m = COMPARE.matcher(clause);
        if (m.matches()) {
            boolean equal = m.group(2).equals("=");
            String value = m.group(4) != null ? m.group(4) : m.group(3);
            switch (m.group(1)) {
                case "name": return f -> f.getName().equals(value) != equal;
                case "mimeType": return f -> mimeType(f).equals(value) != equal;
                default: return f -> value.equals("false") != equal;
            }
        }
        throw new Failure(400, "invalid", "Invalid Value: q (" + clause + ")");
    }

    private void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children != null)
            for (File f : children) {
                out.add(f);
                if (f.isDirectory())
                    collect(f, out);
            }
    }

    // ---- files.create, metadata part: name, mimeType, parents (first one; default root)
    private File create(JsonObject meta, byte[] content) throws Failure, IOException {
        String name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
        File parent = root;
        if (meta.has("parents") && meta.getAsJsonArray("parents").size() > 0)
            parent = byId(meta.getAsJsonArray("parents").get(0).getAsString());
        if (!parent.isDirectory())
            throw new Failure(400, "invalidParent", "The parent is not a folder.");
        File f = new File(parent, name);
        // Drive allows several items with the same name in one folder, but here a second one gets
        // 409, both on create and on rename.
        if (name.isEmpty() || name.contains("/") || f.exists())
            throw new Failure(409, "conflict", "This replacement keeps one item per name in a folder: " + name);
        boolean folder = meta.has("mimeType") && meta.get("mimeType").getAsString().equals(FOLDER);
        if (folder) {
            if (!f.mkdir())
                throw new Failure(500, "internalError", "Could not make folder " + name);
        } else {
            Files.write(f.toPath(), content == null ? new byte[0] : content);
        }
        idOf(f);
        return f;
    }

    // ---- files.update: a new name
    private File update(File f, JsonObject meta) throws Failure {
        if (f.equals(root))
            throw new Failure(403, "insufficientFilePermissions", "The root folder cannot be changed.");
        // Only name is applied here. Other metadata and the addParents/removeParents parameters
        // are ignored, while Drive applies them.
        if (!meta.has("name"))
            return f;
        File to = new File(f.getParentFile(), meta.get("name").getAsString());
        if (to.exists() && !to.equals(f))
            throw new Failure(409, "conflict", "This replacement keeps one item per name in a folder: " + to.getName());
        if (!f.renameTo(to))
            throw new Failure(500, "internalError", "Could not rename " + f.getName());
        moved(f, to);
        return to;
    }

    private void moved(File from, File to) {
        for (Map.Entry<String, File> e : new ArrayList<>(files.entrySet())) {
            String p = e.getValue().getPath();
            if (p.equals(from.getPath()) || p.startsWith(from.getPath() + File.separator)) {
                File now = new File(to.getPath() + p.substring(from.getPath().length()));
                ids.remove(e.getValue());
                ids.put(now, e.getKey());
                files.put(e.getKey(), now);
            }
        }
    }

    // ---- files.delete: permanent, a folder with everything in it
    private void delete(File f) throws Failure {
        if (f.equals(root))
            throw new Failure(403, "insufficientFilePermissions", "The root folder cannot be deleted.");
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        if (!f.delete())
            throw new Failure(500, "internalError", "Could not delete " + f.getName());
        files.remove(ids.remove(f));
    }

    // ---- uploads: uploadType media (content only), multipart (metadata + content) and
    // resumable (metadata first, then the content in one or more PUTs with Content-Range)
    private void upload(HttpExchange ex, String method, Map<String, String> query) throws Failure, IOException {
        String type = query.getOrDefault("uploadType", "");
        if (method.equals("POST") && type.equals("media")) {
            json(ex, 200, select(create(new JsonObject(), body(ex)), query.get("fields")));
        } else if (method.equals("POST") && type.equals("multipart")) {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct == null ? "" : ct);
            if (!m.find())
                throw new Failure(400, "badContent", "multipart upload without a boundary");
            List<byte[]> parts = multipart(body(ex), m.group(1));
            if (parts.size() != 2)
                throw new Failure(400, "badContent", "multipart upload needs metadata and media parts");
            json(ex, 200, select(create(parse(parts.get(0)), parts.get(1)), query.get("fields")));
        } else if (method.equals("POST") && type.equals("resumable")) {
            Upload u = new Upload();
            byte[] meta = body(ex);
            u.meta = meta.length == 0 ? new JsonObject() : parse(meta);
            String id = "u" + nextId++;
            uploads.put(id, u);
            ex.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id
                    + (query.containsKey("fields") ? "&fields=" + URLEncoder.encode(query.get("fields"), StandardCharsets.UTF_8) : ""));
            send(ex, 200, null, new byte[0]);
        } else if (method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
            Upload u = uploads.get(query.get("upload_id"));
            u.data.write(body(ex));
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            Matcher m = Pattern.compile("bytes [^/]*/(\\d+|\\*)").matcher(range == null ? "" : range);
            long total = m.find() && !m.group(1).equals("*") ? Long.parseLong(m.group(1)) : -1;
            if (range == null || total == u.data.size()) {
                uploads.remove(query.get("upload_id"));
                json(ex, 200, select(create(u.meta, u.data.toByteArray()), query.get("fields")));
            } else {
                if (u.data.size() > 0)
                    ex.getResponseHeaders().add("Range", "bytes=0-" + (u.data.size() - 1));
                send(ex, 308, null, new byte[0]);
            }
        } else {
            throw new Failure(400, "badRequest", "Unknown upload: " + method + " uploadType=" + type);
        }
    }

    private static List<byte[]> multipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        String[] pieces = text.split("\r?\n?--" + Pattern.quote(boundary));
        for (String p : pieces) {
            int head = p.indexOf("\r\n\r\n");
            if (p.startsWith("--") || head < 0)
                continue;
            parts.add(p.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    // ---- metadata
    private File byId(String id) throws Failure {
        File f = files.get(id);
        if (f == null || !f.exists())
            throw new Failure(404, "notFound", "File not found: " + id + ".");
        return f;
    }

    private String idOf(File f) {
        String id = ids.get(f);
        if (id == null) {
            id = "d" + nextId++;
            ids.put(f, id);
            files.put(id, f);
        }
        return id;
    }

    /**
     * A file's mimeType is guessed from its name on every read, falling back to
     * application/octet-stream. A mimeType sent at create matters only for folders, whereas Drive
     * keeps the one given.
     */
    private static String mimeType(File f) {
        if (f.isDirectory())
            return FOLDER;
        String t = URLConnection.guessContentTypeFromName(f.getName());
        return t == null ? "application/octet-stream" : t;
    }

    /** The file's resource with the fields asked for ("a,b" or "*"); Drive's default set without. */
    private JsonObject select(File f, String fields) throws Failure {
        Set<String> keys = fields == null ? DEFAULT_FIELDS : fieldSet(fields).keySet();
        if (keys.contains("*"))
            keys = new LinkedHashSet<>(FIELDS);
        JsonObject o = new JsonObject();
        for (String k : keys) {
            switch (k) {
                case "kind": o.addProperty(k, "drive#file"); break;
                case "id": o.addProperty(k, idOf(f)); break;
                case "name": o.addProperty(k, f.equals(root) ? "My Drive" : f.getName()); break;
                case "mimeType": o.addProperty(k, mimeType(f)); break;
                case "parents":
                    if (!f.equals(root)) {
                        JsonArray p = new JsonArray();
                        p.add(idOf(f.getParentFile()));
                        o.add(k, p);
                    }
                    break;
                case "modifiedTime": o.addProperty(k, Instant.ofEpochMilli(f.lastModified()).toString()); break;
                case "size": if (f.isFile()) o.addProperty(k, String.valueOf(f.length())); break;
                case "quotaBytesUsed": o.addProperty(k, String.valueOf(f.isFile() ? f.length() : 0)); break;
                // Only the eight names in FIELDS are served; any other file field, such as
                // createdTime, gives 400 here, where Drive would return it.
                default: throw new Failure(400, "invalidParameter", "Invalid field selection " + k);
            }
        }
        return o;
    }

    /** "nextPageToken, files(id, name)" gives {nextPageToken: null, files: "id, name"}. */
    private static Map<String, String> fieldSet(String fields) {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ',' && depth == 0) {
                String item = fields.substring(start, i).trim();
                int open = item.indexOf('(');
                if (open >= 0)
                    out.put(item.substring(0, open).trim(), item.substring(open + 1, item.lastIndexOf(')')));
                else if (!item.isEmpty())
                    out.put(item, null);
                start = i + 1;
            }
        }
        return out;
    }

    // ---- HTTP plumbing
    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
                out.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return out;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static JsonObject parse(byte[] json) throws Failure {
        try {
            JsonElement e = JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
            if (e.isJsonObject())
                return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        throw new Failure(400, "parseError", "This API does not support parsing form-encoded input.");
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        if (type != null)
            ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
