/*
 * Stand-in for the dictionary download server (outside the app, not in this tree): a plain static
 * file server on the loopback address. GET /dict/de.zip answers the file FOLDER/dict/de.zip, or
 * 404. Run: java stubs/dictionaries/DictionaryServer.java FOLDER [PORT] (default port 8765).
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DictionaryServer {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
            System.out.println("DictionaryServer: GET " + exchange.getRequestURI() + " " + (found ? 200 : 404));
        });
        server.start();
        System.out.println("DictionaryServer: http://" + address.getHostString() + ":" + address.getPort() + "/ serves " + root);
    }
}
