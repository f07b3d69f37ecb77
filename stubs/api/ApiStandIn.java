/*
 * Stand-in for the social network's HTTP API that Net calls, and for the photo host behind the
 * src_big URLs that it hands out. The real server can't be had here; this is our own small
 * replacement on the JDK's HTTP server, written from Net's calls. It reads walls and accounts
 * from a data file (stubs/walls.json by default), keeps likes and reposts in memory while it
 * runs, and listens on a free port of 127.0.0.1. Net reaches it through the system property
 * "mdk.api.server" (see SERVER in Net).
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStandIn {
	private final HttpServer server;
	private final JSONObject walls;
	private final JSONObject accounts;
	/** Per "owner_post": the like count now, who likes it and who reposted it. */
	private final Map<String, Integer> likeCounts = new HashMap<>();
	private final Map<String, Set<Integer>> likedBy = new HashMap<>();
	private final Map<String, Set<Integer>> repostedBy = new HashMap<>();

	public ApiStandIn(String dataFile) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		walls = data.getJSONObject("walls");
		accounts = data.getJSONObject("accounts");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/method/", this::method);
		server.createContext("/photo/", this::photo);
		server.start();
		System.out.println("API stand-in on " + dataFile + " at " + url());
	}

	/** The base that Net's SERVER takes: method names are appended to it. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/method/";
	}

	private void method(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/method/".length());
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String answer;
		try {
			answer = answer(name, q).toString();
		} catch (JSONException | RuntimeException e) {
			answer = "{\"error\":{\"error_code\":100,\"error_msg\":" + JSONObject.quote("Bad request: " + e) + "}}";
		}
		send(ex, "application/json", answer.getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject answer(String name, Map<String, String> q) throws JSONException {
		String token = q.getOrDefault("access_token", "");
		if (!accounts.has(token)) return error(5, "User authorization failed: invalid access_token");
		int user = accounts.getInt(token);
		if (name.equals("isAppUser")) return new JSONObject().put("response", 1);
		String owner = q.get("owner_id");
		JSONArray posts = owner == null ? null : walls.optJSONArray(owner);
		if (posts == null) return error(100, "Unknown owner_id");
		if (name.equals("wall.get")) {
			int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
			int count = Integer.parseInt(q.getOrDefault("count", "20"));
			JSONArray res = new JSONArray().put(posts.length());
			for (int i = offset; i < posts.length() && i < offset + count; i++) res.put(post(owner, posts.getJSONObject(i), user));
			return new JSONObject().put("response", res);
		}
		JSONObject post = null;
		for (int i = 0; i < posts.length(); i++)
			if (String.valueOf(posts.getJSONObject(i).getInt("id")).equals(q.get("post_id"))) post = posts.getJSONObject(i);
		if (post == null) return error(100, "Unknown post_id");
		String key = owner + "_" + post.getInt("id");
		int likes = likeCount(key, post);
		Set<Integer> liked = likedBy.computeIfAbsent(key, k -> new HashSet<>());
		if (name.equals("wall.addLike")) {
			if ("1".equals(q.get("repost")) && !repostedBy.computeIfAbsent(key, k -> new HashSet<>()).add(user))
				return error(215, "Access to adding post denied: already reposted");
			if (liked.add(user)) likes++;
		} else if (name.equals("wall.deleteLike")) {
			if (liked.remove(user)) likes--;
		} else {
			return error(3, "Unknown method passed");
		}
		likeCounts.put(key, likes);
		return new JSONObject().put("response", new JSONObject().put("likes", likes));
	}

	private int likeCount(String key, JSONObject post) throws JSONException {
		Integer now = likeCounts.get(key);
		return now != null ? now : post.getInt("likes");
	}

	private JSONObject post(String owner, JSONObject p, int user) throws JSONException {
		String key = owner + "_" + p.getInt("id");
		JSONObject res = new JSONObject().put("id", p.getInt("id"))
				.put("likes", new JSONObject().put("count", likeCount(key, p))
						.put("user_likes", likedBy.getOrDefault(key, new HashSet<>()).contains(user) ? 1 : 0))
				.put("comments", new JSONObject().put("count", p.getInt("comments")));
		if (p.getBoolean("photo"))
			res.put("attachment", new JSONObject().put("type", "photo").put("photo",
					new JSONObject().put("src_big", url().replace("/method/", "/photo/") + key + ".jpg")));
		return res;
	}

	private static JSONObject error(int code, String msg) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", msg));
	}

	/** A plain JPEG placeholder for "owner_post.jpg": a colour of its own with the post id on it. */
	private void photo(HttpExchange ex) throws IOException {
		String key = ex.getRequestURI().getPath().substring("/photo/".length()).replace(".jpg", "");
		String id = key.substring(key.lastIndexOf('_') + 1);
		BufferedImage im = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.getHSBColor((key.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.45f));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		g.drawString(id, 20, 75);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", out);
		send(ex, "image/jpeg", out.toByteArray());
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
