// Stand-in for the vendor's server that send_data tells of a sale: GET
// /test/db_query.php?game_id=N records a sale for game N and answers with the number of sales
// recorded for that game so far. Run it with a port: java vendor.VendorServer 8080
package vendor;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VendorServer {
	public final Map<String, Integer> sales = new ConcurrentHashMap<>();
	public final HttpServer server;

	public VendorServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/test/db_query.php", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String game = query != null && query.startsWith("game_id=") ? query.substring(8) : null;
			byte[] body;
			if (game == null) {
				body = "game_id missing".getBytes();
				exchange.sendResponseHeaders(400, body.length);
			} else {
				body = String.valueOf(sales.merge(game, 1, Integer::sum)).getBytes();
				exchange.sendResponseHeaders(200, body.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("vendor stand-in on http://127.0.0.1:" + new VendorServer(Integer.parseInt(args[0])).server.getAddress().getPort());
	}
}
