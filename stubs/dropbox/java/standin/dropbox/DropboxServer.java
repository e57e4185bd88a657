// STAND-IN for Dropbox's servers (the API and content hosts of Dropbox API v2 and the sign-in's
// token endpoint), which cannot be had here. A small HTTP server on the loopback address, on an
// ephemeral port, that serves one folder of this machine as the Dropbox of one account. It does
// the real work on that folder for the routes the app calls: 2/files/list_folder,
// create_folder, delete, move, download and upload, and oauth2/token, which issues the run's
// access token. Requests are read as the SDK sends them (JSON body, or the Dropbox-API-Arg header
// for download/upload); answers are written with the SDK's own serializers (its model classes'
// toString()), errors as 409 {"error_summary", "error"} and 401 for an unknown token.
// Run alone: java -cp ... standin.dropbox.DropboxServer FOLDER  (prints the host for -Ddropbox.host).
package standin.dropbox;

import com.dropbox.core.v2.auth.AuthError;
import com.dropbox.core.v2.files.CreateFolderError;
import com.dropbox.core.v2.files.DeleteError;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderError;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationError;
import com.dropbox.core.v2.files.UploadError;
import com.dropbox.core.v2.files.UploadWriteFailed;
import com.dropbox.core.v2.files.WriteConflictError;
import com.dropbox.core.v2.files.WriteError;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxServer {
	/** The one account this folder belongs to. */
	public static final String UID = "1001";

	private final File root;
	private final HttpServer http;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();

	/** Serves root. */
	public DropboxServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** host:port, the value of the setting dropbox.host. */
	public String host() {
		return http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		DropboxServer server = new DropboxServer(new File(args[0]));
		System.out.println("-Ddropbox.host=" + server.host());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String route = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (route.equals("/oauth2/token")) {
				token(ex, new String(body, StandardCharsets.UTF_8));
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
				send(ex, 401, "application/json", error("invalid_access_token/", AuthError.INVALID_ACCESS_TOKEN));
				return;
			}
			String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
			Map<String, String> arg = parse(argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8));
			switch (route) {
				// Only path is read: recursive, limit and the other list_folder arguments are
				// ignored, and list_folder/continue falls to the 400 answer, so the whole folder
				// always comes back in one page with has_more false.
				case "/2/files/list_folder": listFolder(ex, arg.get("path")); break;
				case "/2/files/create_folder": createFolder(ex, arg.get("path")); break;
				case "/2/files/delete": delete(ex, arg.get("path")); break;
				case "/2/files/move": move(ex, arg.get("from_path"), arg.get("to_path")); break;
				case "/2/files/download": download(ex, arg.get("path")); break;
				case "/2/files/upload": upload(ex, arg.get("path"), arg.get("mode"), body); break;
				default: send(ex, 400, "text/plain", "Unknown API function: " + route);
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** The sign-in finished: a fresh token for this account, answered as the token endpoint does. */
	private void token(HttpExchange ex, String form) throws IOException {
		// The form's grant_type, code and client_id are never read: every call issues a new valid
		// token, unlike Dropbox's token endpoint, which refuses an unknown or already used code.
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes)
			token.append(String.format("%02x", b));
		tokens.add(token.toString());
		send(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"uid\":\""
				+ UID + "\",\"account_id\":\"dbid:" + UID + "\"}");
	}

	private void listFolder(HttpExchange ex, String path) throws IOException {
		if (path.equals("/")) {
			send(ex, 400, "text/plain", "Error in call to API function \"files/list_folder\": the root folder is \"\", not \"/\".");
			return;
		}
		File dir = resolve(path);
		if (dir == null || !dir.exists()) {
			send(ex, 409, "application/json", error("path/not_found/", ListFolderError.path(LookupError.NOT_FOUND)));
			return;
		}
		if (!dir.isDirectory()) {
			send(ex, 409, "application/json", error("path/not_folder/", ListFolderError.path(LookupError.NOT_FOLDER)));
			return;
		}
		File[] files = dir.listFiles();
		Arrays.sort(files, Comparator.comparing(File::getName));
		List<Metadata> entries = new ArrayList<>();
		for (File f : files)
			entries.add(metadata(f));
		send(ex, 200, "application/json", new ListFolderResult(entries, files.length + ":" + path, false).toString());
	}

	private void createFolder(HttpExchange ex, String path) throws IOException {
		File dir = resolve(path);
		if (dir == null || dir.equals(root)) {
			send(ex, 409, "application/json", error("path/malformed_path/", CreateFolderError.path(WriteError.malformedPath())));
		} else if (dir.exists()) {
			WriteConflictError conflict = dir.isDirectory() ? WriteConflictError.FOLDER : WriteConflictError.FILE;
			send(ex, 409, "application/json", error("path/conflict/" + conflict.name().toLowerCase() + "/",
					CreateFolderError.path(WriteError.conflict(conflict))));
		} else if (!dir.mkdirs()) {
			send(ex, 409, "application/json", error("path/no_write_permission/", CreateFolderError.path(WriteError.NO_WRITE_PERMISSION)));
		} else {
			send(ex, 200, "application/json", metadata(dir).toString());
		}
	}

	private void delete(HttpExchange ex, String path) throws IOException {
		File target = resolve(path);
		if (target == null || target.equals(root) || !target.exists()) {
			send(ex, 409, "application/json", error("path_lookup/not_found/", DeleteError.pathLookup(LookupError.NOT_FOUND)));
			return;
		}
		Metadata gone = metadata(target);
		deleteTree(target);
		send(ex, 200, "application/json", gone.toString());
	}

	private void move(HttpExchange ex, String fromPath, String toPath) throws IOException {
		File from = resolve(fromPath);
		File to = resolve(toPath);
		if (from == null || from.equals(root) || !from.exists()) {
			send(ex, 409, "application/json", error("from_lookup/not_found/", RelocationError.fromLookup(LookupError.NOT_FOUND)));
		} else if (to == null || to.equals(root)) {
			send(ex, 409, "application/json", error("to/malformed_path/", RelocationError.to(WriteError.malformedPath())));
		} else if (to.exists()) {
			WriteConflictError conflict = to.isDirectory() ? WriteConflictError.FOLDER : WriteConflictError.FILE;
			send(ex, 409, "application/json", error("to/conflict/" + conflict.name().toLowerCase() + "/",
					RelocationError.to(WriteError.conflict(conflict))));
		} else if (to.toPath().startsWith(from.toPath())) {
			send(ex, 409, "application/json", error("cant_move_folder_into_itself/", RelocationError.CANT_MOVE_FOLDER_INTO_ITSELF));
		} else {
			to.getParentFile().mkdirs();
			Files.move(from.toPath(), to.toPath());
			send(ex, 200, "application/json", metadata(to).toString());
		}
	}

	private void download(HttpExchange ex, String path) throws IOException {
		File file = resolve(path);
		if (file == null || !file.exists()) {
			send(ex, 409, "application/json", error("path/not_found/", DownloadError.path(LookupError.NOT_FOUND)));
		} else if (file.isDirectory()) {
			send(ex, 409, "application/json", error("path/not_file/", DownloadError.path(LookupError.NOT_FILE)));
		} else {
			ex.getResponseHeaders().set("Dropbox-API-Result", headerSafe(metadata(file).toString()));
			send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	/** mode "add" refuses an existing file, "overwrite" replaces it. */
	private void upload(HttpExchange ex, String path, String mode, byte[] content) throws IOException {
		File file = resolve(path);
		if (file == null || file.equals(root)) {
			send(ex, 409, "application/json", error("path/malformed_path/",
					UploadError.path(new UploadWriteFailed(WriteError.malformedPath(), ""))));
		} else if (file.isDirectory() || (file.exists() && !"overwrite".equals(mode))) {
			WriteConflictError conflict = file.isDirectory() ? WriteConflictError.FOLDER : WriteConflictError.FILE;
			send(ex, 409, "application/json", error("path/conflict/" + conflict.name().toLowerCase() + "/",
					UploadError.path(new UploadWriteFailed(WriteError.conflict(conflict), ""))));
		} else {
			file.getParentFile().mkdirs();
			File part = new File(file.getParentFile(), "." + file.getName() + ".part");
			Files.write(part.toPath(), content);
			Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			send(ex, 200, "application/json", metadata(file).toString());
		}
	}

	/** "" is the root, "/a/b" a path below it; anything leaving the folder gives null. */
	private File resolve(String path) throws IOException {
		if (path == null || (!path.isEmpty() && !path.startsWith("/")))
			return null;
		// Paths reach the file system as given, so on a case-sensitive file system /A and /a are
		// different entries, unlike Dropbox, whose paths are case-insensitive.
		File file = new File(root, path).getCanonicalFile();
		return file.toPath().startsWith(root.toPath()) ? file : null;
	}

	private Metadata metadata(File file) {
		String display = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
		// The id comes from the path, so a moved or renamed entry gets a new id, unlike Dropbox,
		// whose ids stay with a file across moves.
		String id = "id:" + Long.toHexString(display.toLowerCase().hashCode() & 0xffffffffL);
		if (file.isDirectory())
			return FolderMetadata.newBuilder(file.getName(), id).withPathLower(display.toLowerCase()).withPathDisplay(display).build();
		// client_modified is the file's time on disk, not a time an upload sent, and no
		// content_hash is set.
		Date modified = new Date(file.lastModified() / 1000 * 1000);
		return FileMetadata.newBuilder(file.getName(), id, modified, modified, String.format("%09x", file.lastModified()), file.length())
				.withPathLower(display.toLowerCase()).withPathDisplay(display).build();
	}

	private static void deleteTree(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		Files.delete(file.toPath());
	}

	private static String error(String summary, Object error) {
		return "{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}";
	}

	/** Top-level fields of a JSON object; a nested union ({".tag": ...}) gives its tag. */
	private static Map<String, String> parse(String json) throws IOException {
		Map<String, String> fields = new HashMap<>();
		try (JsonParser p = new JsonFactory().createParser(json)) {
			if (p.nextToken() != JsonToken.START_OBJECT)
				return fields;
			while (p.nextToken() == JsonToken.FIELD_NAME) {
				String name = p.getCurrentName();
				JsonToken value = p.nextToken();
				if (value == JsonToken.START_OBJECT) {
					String tag = null;
					while (p.nextToken() == JsonToken.FIELD_NAME) {
						String inner = p.getCurrentName();
						p.nextToken();
						if (inner.equals(".tag"))
							tag = p.getText();
						p.skipChildren();
					}
					fields.put(name, tag);
				} else {
					fields.put(name, value.isScalarValue() ? p.getText() : null);
					p.skipChildren();
				}
			}
		}
		return fields;
	}

	/** HTTP header values carry ASCII only: other characters go as JSON \\u escapes. */
	private static String headerSafe(String json) {
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray())
			sb.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return sb.toString();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
