/*
 * Stand-in for the VK server, which cannot be reached here: its sign-in page, the audio.get method
 * and the songs' audio, served on 127.0.0.1 at a free port. The songs come from a catalogue file,
 * one song a line, tab-separated: artist, title, seconds, audio file (beside the catalogue).
 */
package vk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkServer {

	private final SecureRandom random = new SecureRandom();
	private final int userId = 1 + random.nextInt(1000000);
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final List<String[]> songs = new ArrayList<>();
	private final File folder;
	private final HttpServer server;

	public VkServer(File catalogue) throws IOException {
		folder = catalogue.getAbsoluteFile().getParentFile();
		for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank()) {
				songs.add(line.split("\t"));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/oauth/authorize", this::authorize);
		server.createContext("/method/audio.get", this::audioGet);
		server.createContext("/audio/", this::audio);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Signs the user in at once: redirects to redirect_uri with a new token in the fragment. */
	private void authorize(HttpExchange exchange) throws IOException {
		String token = new BigInteger(128, random).toString(16);
		tokens.add(token);
		exchange.getResponseHeaders().set("Location", query(exchange).get("redirect_uri")
				+ "#access_token=" + token + "&expires_in=86400&user_id=" + userId);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void audioGet(HttpExchange exchange) throws IOException {
		JSONObject body = new JSONObject();
		try {
			// A token is accepted for as long as this server runs and expires_in is never checked,
			// unlike VK, which turns down a token once its lifetime has passed.
			if (tokens.contains(query(exchange).get("access_token"))) {
				JSONArray response = new JSONArray();
				for (int i = 0; i < songs.size(); i++) {
					String[] song = songs.get(i);
					response.put(new JSONObject().put("aid", i + 1).put("owner_id", userId)
							.put("artist", song[0]).put("title", song[1]).put("duration", Integer.parseInt(song[2]))
							.put("url", url() + "audio/" + (i + 1) + ".mp3"));
				}
				body.put("response", response);
			} else {
				body.put("error", new JSONObject().put("error_code", 5).put("error_msg", "User authorization failed"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Serves /audio/<aid>.mp3, the file of that song, with its Content-Length. */
	private void audio(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/audio/".length());
		int aid = name.matches("[0-9]+\\.mp3") ? Integer.parseInt(name.substring(0, name.length() - 4)) : 0;
		if (aid < 1 || aid > songs.size()) {
			send(exchange, 404, new byte[0]);
		} else {
			send(exchange, 200, Files.readAllBytes(new File(folder, songs.get(aid - 1)[3]).toPath()));
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

}
