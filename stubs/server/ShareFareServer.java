/*
 * Stand-in for ShareFare's server, which can't be had here: the 11 form scripts under
 * /sharefare/ that the app posts to, answering the JSON the app reads. Everything is kept in
 * memory and computed from what was posted. A new user also gets a chat account on Prosody
 * (user: the googleid) through prosodyctl.
 *
 * Run: java stubs/server/ShareFareServer.java [port] (from the project's root; port 80 by default).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShareFareServer {

	static final String PROSODY_CONFIG = "stubs/prosody/prosody.cfg.lua";
	static final String CHAT_DOMAIN = "xmpp-host.example";
	static final String CHAT_PASSWORD = "XMPP_PASSWORD_PLACEHOLDER";
	static final double NEARBY_KM = 10;
	static final long HOUR = 3600000L;

	static final List<Map<String, String>> users = new ArrayList<>();
	static final List<Map<String, String>> shares = new ArrayList<>();
	static final List<Map<String, String>> complaints = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sharefare/", ShareFareServer::handle);
		server.start();
		System.out.println("ShareFare server stand-in on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String script = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String answer;
		synchronized (ShareFareServer.class) {
			answer = answer(script, form);
		}
		System.out.println(script + " " + form + " -> " + answer);
		byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A form posted by the app; a name sent without a value reads as empty. */
	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	static String answer(String script, Map<String, String> form) {
		switch (script) {
		case "userregistration.php":
			return "{\"sucess\":[" + json(register(form)) + "]}";
		case "getuserinformation.php":
			return "{\"profile\":" + array(withCounts(find(users, "userid", form.get("userid")))) + "}";
		case "informationsbygoogleid.php":
			return "{\"profile\":" + array(find(users, "googleid", form.get("googleid"))) + "}";
		case "updateinfo.php":
			return "{\"status\":\"" + update(form) + "\"}";
		case "demerituser.php":
			return "{\"profile\":" + array(demerit(form)) + "}";
		case "userrating.php":
			Map<String, String> rated = find(users, "userid", form.get("userid"));
			return "{\"userrating\":" + (rated == null ? "[]" : "[{\"rating\":" + rating(rated.get("userid")) + "}]") + "}";
		case "saveshares.php":
			return "{\"status\":\"" + saveShare(form) + "\"}";
		case "getshares.php":
			return "{\"shares\":" + nearbyShares(form) + "}";
		case "getsharesbyshare.php":
			return "{\"shares\":" + array(withOwner(find(shares, "shareid", form.get("id")))) + "}";
		case "getsharesbyuserid.php":
			List<String> own = new ArrayList<>();
			for (Map<String, String> share : shares) {
				if (share.get("userid").equals(form.get("id"))) {
					own.add(json(withOwner(share)));
				}
			}
			return "{\"sharesfromsuserid\":[" + String.join(",", own) + "]}";
		case "sharesaving.php":
			return "{\"sharessaving\":" + saving(form) + "}";
		default:
			return null;
		}
	}

	/** Status "1" and a new userid for a new googleid, "0" and its userid for a known one, "2" without one. */
	static Map<String, String> register(Map<String, String> form) {
		Map<String, String> answer = new LinkedHashMap<>();
		String googleId = form.getOrDefault("googleid", "");
		if (googleId.isEmpty()) {
			answer.put("status", "2");
			return answer;
		}
		Map<String, String> user = find(users, "googleid", googleId);
		answer.put("status", user == null ? "1" : "0");
		if (user == null) {
			user = new LinkedHashMap<>();
			user.put("userid", String.valueOf(users.size() + 1));
			for (String field : new String[] { "username", "firstname", "lastname", "dob", "gender", "imageurl", "facebookid", "googleid" }) {
				user.put(field, form.getOrDefault(field, ""));
			}
			users.add(user);
			createChatAccount(googleId);
		}
		answer.put("userid", user.get("userid"));
		return answer;
	}

	static void createChatAccount(String googleId) {
		try {
			new ProcessBuilder("prosodyctl", "--config", PROSODY_CONFIG, "register", googleId, CHAT_DOMAIN, CHAT_PASSWORD)
					.inheritIO().start().waitFor();
		} catch (Exception e) {
			System.out.println("No chat account for " + googleId + ": " + e);
		}
	}

	static String update(Map<String, String> form) {
		Map<String, String> user = find(users, "userid", form.get("userid"));
		if (user == null) {
			return "0";
		}
		String[][] fields = { { "username", "username" }, { "dob", "dob" }, { "gender", "gender" }, { "facebookid", "facebookid" },
				{ "Firstname", "firstname" }, { "Lastname", "lastname" }, { "imageurl", "imageurl" } };
		for (String[] field : fields) {
			if (form.containsKey(field[0])) {
				user.put(field[1], form.get(field[0]));
			}
		}
		return "1";
	}

	static Map<String, String> demerit(Map<String, String> form) {
		Map<String, String> reported = find(users, "userid", form.get("demeriteduser"));
		if (reported != null) {
			Map<String, String> complaint = new LinkedHashMap<>(form);
			complaints.add(complaint);
		}
		return withCounts(reported);
	}

	static Map<String, String> withCounts(Map<String, String> user) {
		if (user == null) {
			return null;
		}
		Map<String, String> answer = new LinkedHashMap<>(user);
		String userId = user.get("userid");
		long now = System.currentTimeMillis();
		answer.put("createdshares", String.valueOf(count(shares, "userid", userId)));
		answer.put("complaints", String.valueOf(count(complaints, "demeriteduser", userId)));
		answer.put("activeshares", String.valueOf(shares.stream()
				.filter(share -> share.get("userid").equals(userId) && Long.parseLong(share.get("time")) > now).count()));
		return answer;
	}

	/** 100 with no complaints, lower in proportion to complaints per share created, never below 0. */
	static int rating(String userId) {
		long created = count(shares, "userid", userId);
		long against = count(complaints, "demeriteduser", userId);
		if (against == 0) {
			return 100;
		}
		return created == 0 ? 0 : (int) Math.max(0, Math.round(100 - 100.0 * against / created));
	}

	static String saveShare(Map<String, String> form) {
		if (find(users, "userid", form.get("userid")) == null) {
			return "0";
		}
		Map<String, String> share = new LinkedHashMap<>();
		share.put("shareid", String.valueOf(shares.size() + 1));
		share.put("userid", form.get("userid"));
		share.put("time", form.get("time"));
		for (String field : new String[] { "startname", "destinationname", "startlatitude", "startlongitude", "destinationlatitude", "destinationlongitude" }) {
			share.put(field, form.getOrDefault(field, ""));
		}
		shares.add(share);
		return "1";
	}

	/** Shares starting within 10 km of the start, at most an hour before the ride time, nearest first. */
	static String nearbyShares(Map<String, String> form) {
		double latitude = Double.parseDouble(form.get("startinglatitude"));
		double longitude = Double.parseDouble(form.get("startinglongitude"));
		long rideStart = Long.parseLong(form.get("ridestarttime"));
		boolean withDestination = !form.getOrDefault("destinationlatitude", "").isEmpty();
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> share : shares) {
			if (Long.parseLong(share.get("time")) >= rideStart - HOUR
					&& km(latitude, longitude, number(share, "startlatitude"), number(share, "startlongitude")) <= NEARBY_KM) {
				found.add(share);
			}
		}
		found.sort(Comparator.comparingDouble(share -> km(latitude, longitude, number(share, "startlatitude"), number(share, "startlongitude"))));
		List<String> answer = new ArrayList<>();
		for (Map<String, String> share : found) {
			Map<String, String> listed = withOwner(share);
			listed.put("savings", withDestination ? String.valueOf(split(share, Double.parseDouble(form.get("destinationlatitude")),
					Double.parseDouble(form.get("destinationlongitude")))[2]) : "false");
			answer.add(json(listed));
		}
		return "[" + String.join(",", answer) + "]";
	}

	static Map<String, String> withOwner(Map<String, String> share) {
		if (share == null) {
			return null;
		}
		Map<String, String> answer = new LinkedHashMap<>(share);
		Map<String, String> owner = find(users, "userid", share.get("userid"));
		for (String field : new String[] { "username", "gender", "imageurl", "googleid", "dob" }) {
			answer.put(field, owner.get(field));
		}
		answer.put("rating", String.valueOf(rating(owner.get("userid"))));
		return answer;
	}

	static String saving(Map<String, String> form) {
		Map<String, String> share = find(shares, "shareid", form.get("shareid"));
		if (share == null) {
			return "[]";
		}
		int[] split = split(share, Double.parseDouble(form.get("destinationlatitude")), Double.parseDouble(form.get("destinationlongitude")));
		return "[{\"usersplit\":\"" + split[0] + "\",\"sharesplit\":\"" + split[1] + "\",\"savings\":\"" + split[2] + "\"}]";
	}

	/**
	 * Fares go by straight-line distance. Riding together goes from the share's start to the nearer
	 * destination and on to the farther one. Returns my split, the share's split (in proportion to
	 * each distance alone) and the percentage saved against both riding alone.
	 */
	static int[] split(Map<String, String> share, double myLatitude, double myLongitude) {
		double startLatitude = number(share, "startlatitude"), startLongitude = number(share, "startlongitude");
		double theirLatitude = number(share, "destinationlatitude"), theirLongitude = number(share, "destinationlongitude");
		double mine = km(startLatitude, startLongitude, myLatitude, myLongitude);
		double theirs = km(startLatitude, startLongitude, theirLatitude, theirLongitude);
		double alone = mine + theirs;
		if (alone == 0) {
			return new int[] { 50, 50, 0 };
		}
		double together = Math.max(mine, theirs) == mine
				? theirs + km(theirLatitude, theirLongitude, myLatitude, myLongitude)
				: mine + km(myLatitude, myLongitude, theirLatitude, theirLongitude);
		int mySplit = (int) Math.round(100 * mine / alone);
		return new int[] { mySplit, 100 - mySplit, (int) Math.round(100 * (alone - together) / alone) };
	}

	static double km(double latitude1, double longitude1, double latitude2, double longitude2) {
		double dLatitude = Math.toRadians(latitude2 - latitude1), dLongitude = Math.toRadians(longitude2 - longitude1);
		double a = Math.pow(Math.sin(dLatitude / 2), 2)
				+ Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double number(Map<String, String> row, String field) {
		return Double.parseDouble(row.get(field));
	}

	static Map<String, String> find(List<Map<String, String>> rows, String field, String value) {
		for (Map<String, String> row : rows) {
			if (row.get(field).equals(value)) {
				return row;
			}
		}
		return null;
	}

	static long count(List<Map<String, String>> rows, String field, String value) {
		return rows.stream().filter(row -> row.get(field).equals(value)).count();
	}

	/** An unknown row answers an empty array. */
	static String array(Map<String, String> row) {
		return row == null ? "[]" : "[" + json(row) + "]";
	}

	static String json(Map<String, String> row) {
		List<String> members = new ArrayList<>();
		for (Map.Entry<String, String> entry : row.entrySet()) {
			members.add(quote(entry.getKey()) + ":" + quote(entry.getValue()));
		}
		return "{" + String.join(",", members) + "}";
	}

	static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : (text == null ? "" : text).toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c < 0x20) {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}
}
