/*
 * A stand-in for the ad server, an outside ad service that is not rebuilt here. GET /?adunit=ID
 * answers, for an ad unit listed in ads.txt beside this file, that unit's settings and an HTML ad
 * made from them as JSON, and anything else with 404 "no ad". It listens on 127.0.0.1 only.
 * Run from the project's root: java stubs/AdServer.java <port>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AdServer {
	/** The query of the latest request. */
	public static volatile String lastQuery;

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Ad server stand-in on http://127.0.0.1:" + args[0] + "/");
	}

	/** Starts the server on port (0: any free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			lastQuery = exchange.getRequestURI().getRawQuery();
			System.out.println("GET " + lastQuery);
			String ad = answer(param(lastQuery, "adunit"));
			byte[] body = (ad == null ? "no ad" : ad).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(ad == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** The decoded value of name in a raw query, or null. */
	public static String param(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && kv[0].equals(name))
				return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
		}
		return null;
	}

	/** The ad of adUnit as JSON, or null when ads.txt does not list it. */
	static String answer(String adUnit) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs", "ads.txt"))) {
			String[] f = line.trim().split("\\s+");
			if (line.startsWith("#") || f.length < 9 || !f[0].equals(adUnit))
				continue;
			String html = String.format("<a href='%s'><div style='width:%spx;height:%spx;"
					+ "background:#1565c0;color:#ffffff'>Ad of %s, %sx%s</div></a>", f[8], f[5], f[6], f[0], f[5], f[6]);
			return String.format("{\"appearType\":%s,\"appearMargin\":%s,\"refreshType\":%s,\"refreshTime\":%s,"
					+ "\"width\":%s,\"height\":%s,\"closeButton\":%s,\"html\":\"%s\"}",
					f[1], f[2], f[3], f[4], f[5], f[6], f[7], html);
		}
		return null;
	}
}
