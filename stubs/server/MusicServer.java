/*
 * Stand-in, on this machine, for the outside servers the app calls: the audio search API
 * (/api.php), the lyrics page (/wmplayer03/plugin/) and the audio hosts that search results link
 * to. It serves the folder it is given: songs are files "Artist - Title.mp3", lyrics are files
 * "Artist - Title.txt".
 *
 * Run: java stubs/server/MusicServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class MusicServer {
	static int port;
	static File folder;

	public static void main(String[] args) throws IOException {
		port = Integer.parseInt(args[0]);
		folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api.php", MusicServer::search);
		server.createContext("/wmplayer03/plugin/", MusicServer::lyrics);
		server.createContext("/", MusicServer::file);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Serving " + folder + " on http://127.0.0.1:" + port);
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return parameters;
	}

	/** The way the search API escapes text, which SongAdapter.clear undoes. */
	static String escape(String text) {
		return text.replace("&", "&amp;amp;").replace("\"", "&amp;quot;").replace("'", "&amp;#39;");
	}

	static void search(HttpExchange exchange) throws IOException {
		String q = query(exchange).getOrDefault("q", "").toLowerCase();
		StringBuilder audio = new StringBuilder();
		int count = 0;
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File song : files) {
			String name = song.getName();
			int dash = name.indexOf(" - ");
			if (!name.endsWith(".mp3") || dash < 0 || !name.substring(0, name.length() - 4).toLowerCase().contains(q)) {
				continue;
			}
			String link = "http://127.0.0.1:" + port + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
			audio.append("<audio><artist>").append(escape(name.substring(0, dash)))
				.append("</artist><title>").append(escape(name.substring(dash + 3, name.length() - 4)))
				// 128 kbit/s is 16000 bytes a second.
				.append("</title><duration>").append(song.length() / 16000)
				.append("</duration><url>").append(link).append("</url></audio>");
			count++;
		}
		send(exchange, "text/xml", "<response><count>" + count + "</count>" + audio + "</response>");
	}

	static void lyrics(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = query(exchange);
		File text = new File(folder, parameters.get("artist") + " - " + parameters.get("title") + ".txt");
		String lines = text.isFile() ? String.join("<br />\r\n", Files.readAllLines(text.toPath(), StandardCharsets.UTF_8)) : "";
		send(exchange, "text/html", "<html><body><div id=\"lyrics\">" + lines + "</div><div id=\"admin\"></div></body></html>");
	}

	static void send(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Serves a file of the folder from the offset a "Range: bytes=N-" header asks for. */
	static void file(HttpExchange exchange) throws IOException {
		File song = new File(folder, exchange.getRequestURI().getPath().substring(1));
		if (!song.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Only the first number of a "bytes=N-M" range is read, and the rest of the file is always
		// sent, unlike a standard HTTP server, which stops at M.
		long start = range == null ? 0 : Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		long rest = song.length() - start;
		// A length of 0 would mean a chunked answer; -1 is an empty one.
		exchange.sendResponseHeaders(range == null ? 200 : 206, rest == 0 ? -1 : rest);
		try (RandomAccessFile in = new RandomAccessFile(song, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}
}
