/*
 * Stand-in for the wrzuta.pl media host, which no longer exists. It is reached as an HTTP proxy on
 * 127.0.0.1 (the JVM's http.proxyHost and http.proxyPort), so the app's URLs stay as written, and
 * serves GET http://ANYUSER.wrzuta.pl/sr/f/KEY with the bytes of the file KEY in its folder; any
 * other request gets 404.
 * Run on its own: java stubs/pl/wrzuta/WrzutaHost.java PORT FOLDER
 */
package pl.wrzuta;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class WrzutaHost {
	private static final String MEDIA_PATH = "/sr/f/";

	/** Starts serving the files of folder on 127.0.0.1:port (0 takes a free port). */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(exchange, folder));
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, File folder) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		File file = null;
		if ("GET".equals(exchange.getRequestMethod()) && host != null && host.endsWith(".wrzuta.pl")
				&& path != null && path.startsWith(MEDIA_PATH)) {
			String key = path.substring(MEDIA_PATH.length());
			if (!key.isEmpty() && !key.contains("/")) {
				file = new File(folder, key);
			}
		}
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("wrzuta.pl stand-in on 127.0.0.1:" + args[0] + ", serving " + args[1]);
	}
}
