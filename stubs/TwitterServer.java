/*
 * Stand-in for Twitter's sign-in (OAuth 1.0a) and posting service, which can't be reached here:
 * a plain replacement, not Twitter. It gives request and access tokens to any consumer and does
 * not check signatures. GET /oauth/authorize shows a form that takes a screen name, then
 * redirects to the callback with oauth_token and oauth_verifier (allow) or with denied (deny).
 * POST /1.1/statuses/update.json keeps and prints each status of an authorized user.
 * Run: java stubs/TwitterServer.java [port]   (8090, as in twitter4j.properties, by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {
	private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** Request token: its callback, then its verifier and screen name once allowed. */
	private final Map<String, String[]> requestTokens = new HashMap<>();
	/** Access token to screen name. */
	private final Map<String, String> accessTokens = new HashMap<>();
	private final List<String> statuses = new ArrayList<>();
	private final HttpServer server;

	private TwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/authorize", this::authorize);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/1.1/statuses/update.json", this::update);
		server.start();
	}

	public static TwitterServer start(int port) throws IOException {
		return new TwitterServer(port);
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<String> statuses() {
		return new ArrayList<>(statuses);
	}

	private synchronized void requestToken(HttpExchange exchange) throws IOException {
		String callback = oauth(exchange).get("oauth_callback");
		if (callback == null) {
			send(exchange, 401, "text/plain", "oauth_callback missing");
			return;
		}
		String token = "request-" + UUID.randomUUID();
		requestTokens.put(token, new String[] {callback, null, null});
		send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
				+ "&oauth_callback_confirmed=true");
	}

	private synchronized void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String token = query.get("oauth_token");
		String[] request = requestTokens.get(token);
		if (request == null) {
			send(exchange, 400, "text/plain", "unknown oauth_token");
			return;
		}
		String screenName = query.get("screen_name");
		String location;
		if (query.containsKey("deny")) {
			requestTokens.remove(token);
			location = request[0] + "?denied=" + encode(token);
		} else if (screenName != null && screenName.matches("\\w{1,15}")) {
			request[1] = UUID.randomUUID().toString();
			request[2] = screenName;
			location = request[0] + "?oauth_token=" + encode(token) + "&oauth_verifier=" + request[1];
		} else {
			send(exchange, 200, "text/html; charset=UTF-8", "<html><body><form action=\"/oauth/authorize\">"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
					+ "Screen name: <input name=\"screen_name\"> <input type=\"submit\" name=\"allow\" value=\"Allow\">"
					+ " <input type=\"submit\" name=\"deny\" value=\"Deny\"></form></body></html>");
			return;
		}
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain", location);
	}

	private synchronized void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauth(exchange);
		String[] request = requestTokens.get(oauth.get("oauth_token"));
		if (request == null || request[1] == null || !request[1].equals(oauth.get("oauth_verifier"))) {
			send(exchange, 401, "text/plain", "invalid request token or verifier");
			return;
		}
		requestTokens.remove(oauth.get("oauth_token"));
		// Twitter's access tokens begin with the user's id; here the prefix and the user_id sent
		// below are the count of tokens issued, so one screen name authorized twice gets two
		// different ids.
		String token = accessTokens.size() + 1 + "-" + UUID.randomUUID();
		accessTokens.put(token, request[2]);
		send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
				+ "&user_id=" + accessTokens.size() + "&screen_name=" + request[2]);
	}

	private synchronized void update(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = oauth(exchange);
		String screenName = accessTokens.get(parameters.get("oauth_token"));
		String status = parameters.get("status");
		if (screenName == null || status == null) {
			send(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			return;
		}
		statuses.add(status);
		System.out.println("TwitterServer: @" + screenName + ": " + status);
		// The status id is only the count of kept statuses and the user id is always 1, unlike
		// Twitter's real ids, and the reply carries only id, text and user.
		send(exchange, 200, "application/json", "{\"id\":" + statuses.size() + ",\"text\":\"" + json(status)
				+ "\",\"user\":{\"id\":1,\"screen_name\":\"" + screenName + "\"}}");
	}

	/** The OAuth parameters of the Authorization header, with those of the form body. */
	private static Map<String, String> oauth(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher matcher = OAUTH_PARAMETER.matcher(header);
			while (matcher.find()) {
				parameters.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
			}
		}
		return parameters;
	}

	private static Map<String, String> form(String text) throws UnsupportedEncodingException {
		Map<String, String> parameters = new HashMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return parameters;
	}

	private static String encode(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text, "UTF-8");
	}

	private static String json(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				builder.append('\\').append(c);
			} else if (c < 0x20) {
				builder.append(String.format("\\u%04x", (int) c));
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port);
		System.out.println("TwitterServer listening on 127.0.0.1:" + port);
	}
}
