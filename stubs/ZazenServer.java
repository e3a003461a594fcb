/*
 * Stand-in for the app's zazen server, which can't be had here: a small working replacement,
 * not the real service. POST /zazen (form field "time", the set minutes) records one sitting
 * with the time it arrived; GET /zazen answers the world figures computed from the records as
 * JSON: numberOfZazenForDay (sittings of the last 24 hours) and totalNumberOfZazen (all).
 * Run: java stubs/ZazenServer.java [port]   (8089, the app's api_url, by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ZazenServer {
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/** Each post as {arrival time in ms, minutes}. */
	private final List<long[]> posts = new ArrayList<>();
	private final HttpServer server;

	private ZazenServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/zazen", this::handle);
		server.start();
	}

	public static ZazenServer start(int port) throws IOException {
		return new ZazenServer(port);
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized int postCount() {
		return posts.size();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		if ("POST".equals(exchange.getRequestMethod())) {
			String form = read(exchange.getRequestBody());
			long minutes = -1;
			for (String pair : form.split("&")) {
				if (pair.startsWith("time=")) {
					try {
						minutes = Long.parseLong(URLDecoder.decode(pair.substring(5), "UTF-8"));
					} catch (NumberFormatException e) {
						minutes = -1;
					}
				}
			}
			if (minutes > 0) {
				synchronized (this) {
					posts.add(new long[] {System.currentTimeMillis(), minutes});
				}
				System.out.println("ZazenServer: sitting of " + minutes + " min recorded");
				body = "OK";
			} else {
				status = 400;
				body = "time missing";
			}
		} else {
			long since = System.currentTimeMillis() - DAY_MILLIS;
			int day = 0;
			int total;
			synchronized (this) {
				for (long[] post : posts) {
					if (post[0] > since) {
						day++;
					}
				}
				total = posts.size();
			}
			body = "{\"numberOfZazenForDay\":" + day + ",\"totalNumberOfZazen\":" + total + "}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("ZazenServer listening on 127.0.0.1:" + port);
	}
}
