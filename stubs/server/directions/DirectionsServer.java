/*
 * Stand-in for the directions service that geo.RouteHandler asks (maps.googleapis.com's
 * directions/xml), which can't be reached here: a small HTTP server that answers the same request
 * with a reply in the Directions XML form that geo.RouteParser reads. The route is computed from
 * the request's origin and destination: one leg of two steps, first along the origin's latitude,
 * then along the destination's longitude. The app keeps the service's URL and reaches this server
 * through the JVM's proxy settings: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
 * Run: java stubs/server/directions/DirectionsServer.java [port, 8089 by default]
 */
package directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DirectionsServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Directions stand-in listening on port " + server.getAddress().getPort());
	}

	/** Starts the server on the port (0 for any free one) and returns it running. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/maps/api/directions/xml", DirectionsServer::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String xml;
		int code = 200;
		try {
			String[] from = query.get("origin").split(",");
			String[] to = query.get("destination").split(",");
			String corner = from[0].trim() + "," + to[1].trim();
			// Each step holds only start and end locations; Google's replies also give distance,
			// duration, instructions and a polyline, and follow roads.
			xml = "<DirectionsResponse><status>OK</status><route><leg>"
					+ step(query.get("origin"), corner) + step(corner, query.get("destination"))
					+ "</leg></route></DirectionsResponse>";
		} catch (RuntimeException e) {
			// Google accepts place names and answers a request it cannot read with INVALID_REQUEST
			// under HTTP 200; here only numeric "lat,lng" passes, else 400.
			code = 400;
			xml = "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>";
		}
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String step(String start, String end) {
		return "<step>" + location("start_location", start) + location("end_location", end) + "</step>";
	}

	/** "lat,lng" as the named element; a value that isn't a number throws. */
	private static String location(String name, String latLng) {
		String[] parts = latLng.split(",");
		return "<" + name + "><lat>" + Double.parseDouble(parts[0].trim()) + "</lat><lng>"
				+ Double.parseDouble(parts[1].trim()) + "</lng></" + name + ">";
	}
}
