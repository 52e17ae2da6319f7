package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the club's server at http://api.service.example (and, under /twitter, for the
 * Twitter calls that twitter4j makes). It serves the records and members of the files in
 * stubs/data (see dataDir), read anew on every request, so a changed file is served by the next
 * sync.
 *
 * Dates in the data may be given relative to the day the server runs: an object
 * {"days": d, "years": y, "time": "HH:mm"} stands for that day at that time, written in UTC as
 * the app expects, and {"minutes": m} for m minutes from now.
 */
public class ClubServer {

	private static ClubServer running;

	/** Push tokens registered and not unregistered, oldest first. */
	public final Set<String> pushTokens;
	/** Server ids of the members whose password was sent. */
	public final List<Long> passwordsSent;
	/** The statuses posted to the Twitter stand-in, with "media" set when an image came along. */
	public final List<Map<String, String>> tweets;
	/** While false, every request is answered 503, as by a server that is down. */
	public final AtomicBoolean up;

	@SuppressWarnings("unchecked")
	private ClubServer(Map<String, Object> state) {
		pushTokens = (Set<String>) state.get("pushTokens");
		passwordsSent = (List<Long>) state.get("passwordsSent");
		tweets = (List<Map<String, String>>) state.get("tweets");
		up = (AtomicBoolean) state.get("up");
	}

	/**
	 * Starts the server on 127.0.0.1:80 once per process and returns it. Each Robolectric sandbox
	 * loads this class anew, so the state lives in JDK types under a system property, shared with
	 * the sandbox whose server is listening.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized ClubServer start() throws IOException {
		if (running == null) {
			synchronized (System.getProperties()) {
				Map<String, Object> state = (Map<String, Object>) System.getProperties().get("stubserver.state");
				if (state == null) {
					state = new HashMap<String, Object>();
					state.put("pushTokens", Collections.synchronizedSet(new LinkedHashSet<String>()));
					state.put("passwordsSent", Collections.synchronizedList(new ArrayList<Long>()));
					state.put("tweets", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
					state.put("up", new AtomicBoolean(true));
					running = new ClubServer(state);
					HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
					httpServer.createContext("/", running.new Router());
					httpServer.start();
					System.getProperties().put("stubserver.state", state);
				} else {
					running = new ClubServer(state);
				}
			}
		}
		return running;
	}

	private class Router implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String path = exchange.getRequestURI().getPath();
				Map<String, String> params = readParams(exchange);
				if (!up.get()) {
					send(exchange, 503, "text/plain", new byte[0]);
				} else if (path.startsWith("/images/")) {
					send(exchange, 200, "image/bmp", Images.bmp(path));
				} else if (path.startsWith("/twitter/")) {
					TwitterStandIn.handle(ClubServer.this, exchange, path, params);
				} else if (path.startsWith("/api/")) {
					JSONObject reply = api(path.substring(5), params);
					if (reply == null) {
						send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
					} else {
						send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
					}
				} else if (path.equals("/")) {
					send(exchange, 200, "text/plain", new byte[0]);
				} else {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private JSONObject api(String call, Map<String, String> params) throws Exception {
		if (call.equals("getUpdatesAfter")) {
			return updatesAfter(Long.parseLong(params.get("timestamp")));
		} else if (call.equals("authenticate")) {
			JSONObject member = member("clubMembershipId", params.get("clubMembershipId"));
			if (member == null || !member.getString("password").equals(params.get("pass"))) {
				return error("The membership number or password is not correct.");
			}
			JSONObject memberInfo = memberInfo(member);
			memberInfo.put("pointsTimestamp", member.getLong("pointsTimestamp"));
			memberInfo.put("currentTimestamp", System.currentTimeMillis());
			return success().put("memberInfo", memberInfo);
		} else if (call.equals("lookupMember")) {
			return lookupMember(params.get("name"), Long.parseLong(params.get("birthDate")), params.get("postcode"));
		} else if (call.equals("sendPasswordAndIdForMember")) {
			JSONObject member = member("id", params.get("memberId"));
			if (member == null) {
				return error("No such member.");
			}
			passwordsSent.add(member.getLong("id"));
			return success();
		} else if (call.equals("getMemberPointsBalance")) {
			JSONObject member = member("id", params.get("memberId"));
			if (member == null || !member.getString("password").equals(params.get("pass"))) {
				return error("Your points balance is not available.");
			}
			return success().put("points", member.getString("points")).put("pointsTimestamp", member.getLong("pointsTimestamp"))
					.put("currentTimestamp", System.currentTimeMillis());
		} else if (call.equals("lookupPromotion")) {
			for (JSONObject record : records()) {
				if (record.getString("type").endsWith("Promotion") && String.valueOf(record.getLong("id")).equals(params.get("promoId"))) {
					return success().put("promo", record);
				}
			}
			return error("No such promotion.");
		} else if (call.equals("registerPushToken")) {
			pushTokens.add(params.get("token"));
			return success();
		} else if (call.equals("unregisterPushToken")) {
			return pushTokens.remove(params.get("token")) ? success() : error("Unknown token.");
		} else if (call.equals("replacePushToken")) {
			pushTokens.remove(params.get("oldToken"));
			pushTokens.add(params.get("newToken"));
			return success();
		}
		return null;
	}

	/**
	 * The records changed after timestamp; updateTime is the latest change, or timestamp when
	 * nothing is newer.
	 */
	private static JSONObject updatesAfter(long timestamp) throws Exception {
		List<JSONObject> updates = updatesAfter(timestamp, Long.MAX_VALUE);
		long updateTime = timestamp;
		for (JSONObject record : updates) {
			updateTime = Math.max(updateTime, record.getLong("modifyDate"));
		}
		return success().put("updateTime", updateTime).put("updates", new JSONArray(updates));
	}

	/**
	 * The records whose modifyDate is after from and not after to.
	 */
	public static List<JSONObject> updatesAfter(long from, long to) throws Exception {
		List<JSONObject> updates = new ArrayList<JSONObject>();
		for (JSONObject record : records()) {
			long modifyDate = record.getLong("modifyDate");
			if (modifyDate > from && modifyDate <= to) {
				updates.add(record);
			}
		}
		return updates;
	}

	/**
	 * A member whose number, birth date and postcode match is the best match; otherwise those with
	 * that birth date and postcode are the other matches. Finding nobody is an error.
	 */
	private JSONObject lookupMember(String number, long birthDate, String postcode) throws Exception {
		JSONArray otherMatches = new JSONArray();
		JSONObject searchResult = new JSONObject();
		for (JSONObject member : members()) {
			if (member.getLong("birthdate") == birthDate && member.getString("postcode").equals(postcode)) {
				if (member.getString("clubMembershipId").equals(number)) {
					searchResult.put("bestMatch", memberInfo(member));
				}
				otherMatches.put(memberInfo(member));
			}
		}
		if (!searchResult.has("bestMatch")) {
			searchResult.put("otherMatches", otherMatches);
		}
		if (!searchResult.has("bestMatch") && otherMatches.length() == 0) {
			return error("No member matches these details.");
		}
		return success().put("searchResult", searchResult);
	}

	/** A member as the app may see it: without password, postcode or points time. */
	private static JSONObject memberInfo(JSONObject member) throws JSONException {
		JSONObject info = new JSONObject(member.toString());
		info.remove("password");
		info.remove("postcode");
		info.remove("pointsTimestamp");
		return info;
	}

	private JSONObject member(String key, String value) throws Exception {
		for (JSONObject member : members()) {
			if (member.getString(key).equals(value)) {
				return member;
			}
		}
		return null;
	}

	/**
	 * The folder of the data files, stubs/data unless a test points it at a changed copy. Like the
	 * server's state it is kept under a system property, shared by every sandbox.
	 */
	@SuppressWarnings("unchecked")
	public static AtomicReference<File> dataDir() {
		synchronized (System.getProperties()) {
			AtomicReference<File> dir = (AtomicReference<File>) System.getProperties().get("stubserver.dataDir");
			if (dir == null) {
				dir = new AtomicReference<File>(new File("stubs/data"));
				System.getProperties().put("stubserver.dataDir", dir);
			}
			return dir;
		}
	}

	public static List<JSONObject> records() throws IOException, JSONException {
		return read("records.json");
	}

	public static List<JSONObject> members() throws IOException, JSONException {
		return read("members.json");
	}

	private static List<JSONObject> read(String file) throws IOException, JSONException {
		JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(dataDir().get(), file).toPath()), StandardCharsets.UTF_8));
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			objects.add((JSONObject) resolveDates(array.getJSONObject(i)));
		}
		return objects;
	}

	/**
	 * Replaces every relative date object, at any depth, by its epoch ms.
	 */
	private static Object resolveDates(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			if (object.has("minutes")) {
				return System.currentTimeMillis() + object.getLong("minutes") * 60000L;
			}
			if (object.has("days") || object.has("years")) {
				Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				day.setTimeInMillis(System.currentTimeMillis());
				day.set(Calendar.HOUR_OF_DAY, 0);
				day.set(Calendar.MINUTE, 0);
				day.set(Calendar.SECOND, 0);
				day.set(Calendar.MILLISECOND, 0);
				day.add(Calendar.DAY_OF_MONTH, object.optInt("days"));
				day.add(Calendar.YEAR, object.optInt("years"));
				String time = object.optString("time", "00:00");
				day.add(Calendar.MINUTE, Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3)));
				return day.getTimeInMillis();
			}
			List<String> keys = new ArrayList<String>();
			for (java.util.Iterator<String> it = object.keys(); it.hasNext();) {
				keys.add(it.next());
			}
			for (String key : keys) {
				object.put(key, resolveDates(object.get(key)));
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				array.put(i, resolveDates(array.get(i)));
			}
		}
		return value;
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("status", "success");
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("status", "error").put("message", message);
	}

	/**
	 * The form parameters of a POST body or a query string.
	 */
	static Map<String, String> readParams(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		String form = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			form = form + "&" + new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		params.put("#body", new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
		return params;
	}

	static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}
}
