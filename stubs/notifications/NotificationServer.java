// STAND-IN for the notification data server (an outside server that cannot be had here): a plain
// static file server on the loopback address. It serves the files of one folder by name, with
// their length, e.g. notif_data.txt beside this file.
// It also stands in for the dictionary download server: GET /dict/de.zip answers FOLDER/dict/de.zip.
//   java stubs/notifications/NotificationServer.java [FOLDER [PORT]]
// prints the base URL; the engine script hands FOLDER's file to the app as http://localhost:PORT/NAME.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NotificationServer {
	public static void main(String[] args) throws Exception {
		Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/notifications").toAbsolutePath();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8711;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("serving " + folder + " at http://localhost:" + port + "/");
	}
}
