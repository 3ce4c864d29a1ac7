package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's server, which can't be had here. On 127.0.0.1 it answers
 * GET /1.2/feedRecords.php?a=KEY&min=N with [{"item": [records]}], the records of a JSON file
 * (an array of objects with id, title, text, category and seq) whose id is at least min, and
 * GET /img/NAME with that file from an images folder, or 404.
 */
public class PublisherServer {

	private final HttpServer server;

	/**
	 * Starts serving on the given port, or on a free one for 0.
	 */
	public PublisherServer(int port, final File records, final File images) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/1.2/feedRecords.php", exchange -> {
			int min = 0;
			String query = exchange.getRequestURI().getQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("min=")) {
					min = Integer.parseInt(pair.substring(4));
				}
			}
			try {
				JSONArray all = new JSONArray(new String(Files.readAllBytes(records.toPath()), StandardCharsets.UTF_8));
				JSONArray items = new JSONArray();
				for (int i = 0; i < all.length(); i++) {
					if (all.getJSONObject(i).getInt("id") >= min) {
						items.put(all.getJSONObject(i));
					}
				}
				answer(exchange, 200, new JSONArray().put(new JSONObject().put("item", items)).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/img/", exchange -> {
			File file = new File(images, exchange.getRequestURI().getPath().substring("/img/".length()));
			if (file.isFile()) {
				answer(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				answer(exchange, 404, new byte[0]);
			}
		});
		server.start();
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The base URL, ending in "/".
	 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
