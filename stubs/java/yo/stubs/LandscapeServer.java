// Stand-in for the landscape server: serves each server landscape's manifest and thumbnail from a
// folder, GET /l/<shortId>/manifest.json and /l/<shortId>/thumbnail.png from
// <folder>/<shortId>/..., 404 otherwise. The app reaches it through the system property
// "yo.landscape.server" (see PhotoLandscape). main() serves stubs/landscape-server.
package yo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LandscapeServer {
	private final HttpServer server;

	private LandscapeServer(HttpServer server) {
		this.server = server;
	}

	/**
	 * Serves the folder on 127.0.0.1 at the port, or any free one for 0.
	 */
	public static LandscapeServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/l/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// "/l/<shortId>/<name>" splits into "", "l", shortId, name
				String[] parts = exchange.getRequestURI().getPath().split("/");
				boolean known = parts.length == 4 && (parts[3].equals("manifest.json") || parts[3].equals("thumbnail.png"));
				File file = known ? new File(new File(folder, parts[2]), parts[3]) : null;
				if (!"GET".equals(exchange.getRequestMethod()) || file == null || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", parts[3].endsWith(".png") ? "image/png" : "application/json");
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
				exchange.close();
			}
		});
		server.start();
		return new LandscapeServer(server);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Serves stubs/landscape-server on the port given (any free one when none), and prints its URL.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		System.out.println(start(new File("stubs/landscape-server"), port).getUrl());
	}
}
