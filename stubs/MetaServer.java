// Stand-in for the game's metaserver, for trying TPoller on a machine that can't reach the real one.
// Start: java stubs/MetaServer.java PORT LISTING_FILE
// Every GET is answered 200 with the text of LISTING_FILE, read again at each request.
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class MetaServer {

	public static void main(String[] args) throws Exception {
		Path listing = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(listing);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
