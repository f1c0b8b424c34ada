/** Stand-in for the game's server http://flowers.example: a plain in-memory server, not the real one. */
package flowers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowerServer {
	public static class Player {
		public String uid, name = "", flag = "";
		public long lid, seeds, stars;
		public int maxFriends = 5;
		public final Set<Long> friends = new LinkedHashSet<>();
		public boolean mod, noAds, blocked;
		public long timePassingTotal, timePassingCurrent;
		public final List<Message> messages = new ArrayList<>();
	}

	public static class Message { public long mid; public String from, text; public boolean read; }

	public static class Post { public long pid, lid; public String name, text; }

	public final List<Post> posts = new ArrayList<>();
	private final Map<String, Player> players = new HashMap<>();
	private long nextLid = 1, nextMid = 1, nextPid = 1;
	private HttpServer http;
	private ExecutorService pool;

	public static FlowerServer start(int port) throws IOException {
		FlowerServer s = new FlowerServer();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::handle);
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("FlowerServer listening on http://127.0.0.1:" + port + "/");
	}

	public synchronized Player player(String uid) {
		return players.computeIfAbsent(uid, u -> {
			Player p = new Player();
			p.uid = u;
			p.lid = nextLid++;
			return p;
		});
	}

	public synchronized void message(String uid, String from, String text) {
		Message m = new Message();
		m.mid = nextMid++;
		m.from = from;
		m.text = text;
		player(uid).messages.add(m);
	}

	public synchronized void post(long lid, String name, String text) {
		Post p = new Post();
		p.pid = nextPid++;
		p.lid = lid;
		p.name = name;
		p.text = text;
		posts.add(p);
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		JSONObject reply;
		synchronized (this) {
			try {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				String path = ex.getRequestURI().getPath();
				String uid = q.get("uid");
				if (!path.matches("/(flower|read|chat|friends|checkin)\\.jsp")) {
					code = 404;
					reply = error("not found");
				} else if (uid == null || uid.isEmpty()) {
					code = 400;
					reply = error("missing uid");
				} else {
					reply = answer(path, player(uid), q);
				}
			} catch (NumberFormatException | JSONException e) {
				code = 400;
				reply = error("bad request: " + e.getMessage());
			}
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String path, Player p, Map<String, String> q) throws JSONException {
		switch (path) {
		case "/flower.jsp":
			if (!q.getOrDefault("name", "").isEmpty()) p.name = q.get("name");
			if (!q.getOrDefault("flag", "").isEmpty()) p.flag = q.get("flag");
			return playerJson(p);
		case "/read.jsp":
			long mid = Long.parseLong(q.get("mid"));
			for (Message m : p.messages) if (m.mid == mid) m.read = true;
			return new JSONObject().put("ok", true);
		case "/chat.jsp":
			String say = q.get("say");
			if (say != null && !say.isEmpty() && !p.blocked) post(p.lid, p.name, say);
			long after = q.containsKey("after") ? Long.parseLong(q.get("after")) : 0;
			JSONArray list = new JSONArray();
			for (Post o : posts) {
				if (o.pid > after) list.put(new JSONObject().put("pid", o.pid).put("lid", o.lid).put("name", o.name).put("text", o.text));
			}
			return new JSONObject().put("blocked", p.blocked).put("posts", list);
		case "/friends.jsp":
			long cost = (p.maxFriends + 5) * 20L;
			if ("1".equals(q.get("upgrade")) && p.stars >= cost) {
				p.stars -= cost;
				p.maxFriends += 5;
			}
			if (q.containsKey("add") && p.friends.size() < p.maxFriends) p.friends.add(Long.parseLong(q.get("add")));
			if (q.containsKey("remove")) p.friends.remove(Long.parseLong(q.get("remove")));
			return playerJson(p);
		default: // "/checkin.jsp"
			int unread = 0;
			for (Message m : p.messages) if (!m.read) unread++;
			return new JSONObject().put("unread", unread);
		}
	}

	private JSONObject playerJson(Player p) throws JSONException {
		JSONArray msgs = new JSONArray();
		for (Message m : p.messages) {
			if (!m.read) msgs.put(new JSONObject().put("mid", m.mid).put("from", m.from).put("text", m.text));
		}
		return new JSONObject().put("lid", p.lid).put("name", p.name).put("flag", p.flag)
				.put("seeds", p.seeds).put("stars", p.stars).put("maxFriends", p.maxFriends)
				.put("usedFriends", p.friends.size()).put("mod", p.mod).put("noAds", p.noAds)
				.put("timePassingTotal", p.timePassingTotal).put("timePassingCurrent", p.timePassingCurrent)
				.put("messages", msgs);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static JSONObject error(String text) {
		Map<String, String> m = new HashMap<>();
		m.put("error", text);
		return new JSONObject(m);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!pair.isEmpty()) q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
		return q;
	}
}
