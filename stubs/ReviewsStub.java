/*
 * Stand-in for the critic-reviews web service that Reviews calls, which can't be reached here.
 * It serves the movies and reviews of stubs/reviews.tsv: movies.json?q=<title>&page_limit=<n>
 * finds movies by title, movies/<id>/reviews.json lists one movie's reviews. The API key is not
 * checked. The app's unchanged URLs reach it as a proxy:
 *   java stubs/ReviewsStub.java 8089
 *   ... -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ReviewsStub {

	record Movie(String id, String title, List<String[]> reviews) {}

	private static final Pattern REVIEWS = Pattern.compile(".*/movies/([^/]+)/reviews\\.json");

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Reviews service stand-in on port " + args[0]);
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free one). */
	public static HttpServer start(int port) throws IOException {
		// A movie line is "id<TAB>title"; each of its reviews follows on a line that starts with a
		// tab: "<TAB>quote<TAB>critic<TAB>publication<TAB>date[<TAB>link]".
		List<Movie> movies = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of("stubs", "reviews.tsv"))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\t", -1);
			if (line.startsWith("\t")) movies.get(movies.size() - 1).reviews().add(f);
			else movies.add(new Movie(f[0], f[1], new ArrayList<>()));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/public/v1.0/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String path = exchange.getRequestURI().getPath();
			Matcher reviews = REVIEWS.matcher(path);
			String body = null;
			if (path.endsWith("/movies.json")) {
				String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
				body = movies.stream()
						.filter(m -> !q.isEmpty() && m.title().toLowerCase(Locale.ROOT).contains(q))
						.limit(Long.parseLong(query.getOrDefault("page_limit", "" + Long.MAX_VALUE)))
						.map(m -> "{\"id\":" + json(m.id()) + ",\"title\":" + json(m.title()) + "}")
						.collect(Collectors.joining(",", "{\"movies\":[", "]}"));
			} else if (reviews.matches()) {
				body = movies.stream().filter(m -> m.id().equals(reviews.group(1))).findFirst()
						.map(m -> m.reviews().stream().map(r -> "{\"quote\":" + json(r[1]) + ",\"critic\":" + json(r[2])
								+ ",\"publication\":" + json(r[3]) + ",\"date\":" + json(r[4])
								+ (r.length > 5 && !r[5].isEmpty() ? ",\"links\":{\"review\":" + json(r[5]) + "}" : "") + "}")
								.collect(Collectors.joining(",", "{\"reviews\":[", "]}")))
						.orElse(null);
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** A JSON string; all but printable ASCII is escaped, so the reader's charset doesn't matter. */
	private static String json(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') out.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04x", (int) c));
			else out.append(c);
		}
		return out.append('"').toString();
	}
}
