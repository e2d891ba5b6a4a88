/*
 * Stand-in for the publisher's game server (quiz updates, cross-sell, Facebook feed, link
 * shortener, push registration and analytics events), for tests and local runs in the same JVM.
 * It listens on localhost at the port in Config.ENDPOINT, answers from the small data files in
 * resources/gameserver and records every request so that tests can read what the app sent.
 */
package com.drasano.emojipopxmashk.gameserver;

import com.drasano.emojipopxmashk.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {

	private static final int PORT = Integer.parseInt(Config.ENDPOINT.substring(Config.ENDPOINT.indexOf(':') + 1));
	private static final String BASE = "http://localhost:" + PORT;

	private static final List<Map.Entry<String, Map<String, String>>> recorded = new ArrayList<Map.Entry<String, Map<String, String>>>();
	// Long URLs given to shorten; the code of links.get(i) is i + 1.
	private static final List<String> links = new ArrayList<String>();
	private static volatile boolean feedRefused;
	private static HttpServer server;

	public static synchronized void start() {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		// The server's dispatcher thread takes the daemon flag of the thread that starts it.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				server.start();
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The decoded query maps recorded for path (such as "api/event"), in arrival order. */
	public static List<Map<String, String>> requests(String path) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		synchronized (recorded) {
			for (Map.Entry<String, Map<String, String>> e : recorded) {
				if (e.getKey().equals(path)) list.add(e.getValue());
			}
		}
		return list;
	}

	/** Forgets the recorded requests and the feed refusal. */
	public static void clear() {
		synchronized (recorded) {
			recorded.clear();
		}
		feedRefused = false;
	}

	/** While set, fb/feed answers status 0 as if the server refused the post. */
	public static void setFeedRefused(boolean refused) {
		feedRefused = refused;
	}

	private static void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		Map<String, String> q = new LinkedHashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) q.put(decode(pair), "");
				else q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		synchronized (recorded) {
			recorded.add(new AbstractMap.SimpleEntry<String, Map<String, String>>(path, q));
		}

		String type = "application/json; charset=utf-8";
		String body = null;
		byte[] bytes = null;
		if (path.equals("quiz/update") || path.equals("quiz/update_test")) {
			String data = text(path.replace('/', '_') + ".json");
			Matcher m = Pattern.compile("\"version\"\\s*:\\s*(\\d+)").matcher(data);
			m.find();
			body = Long.parseLong(m.group(1)) > Long.parseLong(q.get("current_version"))
					? "{\"status\":1," + data.substring(data.indexOf('{') + 1) : "{\"status\":0}";
		} else if (path.equals("xsell/prompt")) {
			body = "{\"status\":0}";
			Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(text("xsell_prompt.json"));
			while (m.find()) {
				if (Pattern.compile("\"status\"\\s*:\\s*1\\b").matcher(m.group()).find()) {
					body = m.group();
					break;
				}
			}
		} else if (path.equals("xsell/buttons") || path.equals("xsell/sidemenu") || path.equals("xsell/finish")) {
			body = text(path.replace('/', '_') + ".json");
		} else if (path.equals("fb/feed")) {
			boolean ok = !feedRefused && filled(q.get("uid")) && filled(q.get("qid")) && filled(q.get("token"))
					&& Arrays.asList("win", "winshare", "levelup", "askfrd").contains(q.get("type"));
			body = ok ? "{\"status\":1}" : "{\"status\":0}";
		} else if (path.equals("shorten") && q.get("url") != null) {
			synchronized (links) {
				if (!links.contains(q.get("url"))) links.add(q.get("url"));
				body = BASE + "/s/" + (links.indexOf(q.get("url")) + 1);
			}
			type = "text/plain; charset=utf-8";
		} else if (path.startsWith("s/")) {
			synchronized (links) {
				for (int i = 0; i < links.size(); i++) {
					if (path.equals("s/" + (i + 1))) {
						ex.getResponseHeaders().set("Location", links.get(i));
						ex.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
						ex.close();
						return;
					}
				}
			}
		} else if (path.equals("api/event")) {
			body = "{\"status\":1}";
		} else if (path.equals("push/register")) {
			body = filled(q.get("regid")) ? "{\"status\":1}" : "{\"status\":0}";
		} else if (path.startsWith("icons/")) {
			bytes = read(path);
			type = "image/png";
		}

		if (body != null) bytes = body.getBytes(StandardCharsets.UTF_8);
		if (bytes == null) {
			ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static boolean filled(String s) {
		return s != null && s.length() > 0;
	}

	/** A data file as text, with {base} replaced by this server's address. */
	private static String text(String name) throws IOException {
		return new String(read(name), StandardCharsets.UTF_8).replace("{base}", BASE);
	}

	private static byte[] read(String name) throws IOException {
		InputStream in = GameServer.class.getResourceAsStream("/gameserver/" + name);
		if (in == null) return null;
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
