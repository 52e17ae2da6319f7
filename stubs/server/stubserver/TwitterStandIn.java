/*
 * Answers twitter4j's OAuth and status-update calls without checking any signature or credential,
 * unlike Twitter, and every access token names the same user, id 1, screen name "member".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Plain stand-in for Twitter's OAuth and status calls, under /twitter on the club server.
 * twitter4j is pointed here by its configuration system properties (see properties()). It hands
 * out tokens and keeps the statuses it is sent.
 */
public final class TwitterStandIn {

	private TwitterStandIn() {
	}

	/**
	 * twitter4j's settings that point it at this stand-in.
	 */
	public static Map<String, String> properties() {
		Map<String, String> properties = new HashMap<String, String>();
		String base = "http://api.service.example/twitter/";
		properties.put("twitter4j.restBaseURL", base + "1.1/");
		properties.put("twitter4j.uploadBaseURL", base + "upload/");
		properties.put("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		properties.put("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		properties.put("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		properties.put("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		return properties;
	}

	static void handle(ClubServer server, HttpExchange exchange, String path, Map<String, String> params) throws Exception {
		if (path.endsWith("/oauth/request_token")) {
			form(exchange, "oauth_token=" + token() + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
		} else if (path.endsWith("/oauth/access_token")) {
			form(exchange, "oauth_token=" + token() + "&oauth_token_secret=" + token() + "&user_id=1&screen_name=member");
		} else if (path.contains("/statuses/update")) {
			String body = params.get("#body");
			Map<String, String> tweet = new HashMap<String, String>();
			String text = params.containsKey("status") ? params.get("status") : multipartField(body, "status");
			tweet.put("text", text);
			if (body.contains("name=\"media[]\"") || body.contains("name=\"media\"")) {
				tweet.put("media", "yes");
			}
			server.tweets.add(tweet);
			// The id is the count of kept tweets (1 for the first, 2 for the second), unlike
			// Twitter's large status ids.
			JSONObject status = new JSONObject().put("id", server.tweets.size()).put("text", text);
			ClubServer.send(exchange, 200, "application/json; charset=utf-8", status.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			ClubServer.send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void form(HttpExchange exchange, String body) throws IOException {
		ClubServer.send(exchange, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The value of a text part of a multipart/form-data body.
	 */
	private static String multipartField(String body, String name) {
		int start = body.indexOf("name=\"" + name + "\"");
		if (start < 0) {
			return null;
		}
		start = body.indexOf("\r\n\r\n", start) + 4;
		String value = body.substring(start, body.indexOf("\r\n--", start));
		return new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}
}
