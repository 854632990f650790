/*
 * start binds one server to a free loopback port once, then sets the proxy properties on every
 * call; stop clears them. Paths with .. get 404, and the host's port is dropped.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the web hosts that the app names (suggest, remote config, update, download and ad
 * config hosts). It is an HTTP proxy on this machine that answers every request from the files
 * under stubs/www/HOST/PATH, and 404 where there is none. start() points the JVM's
 * http.proxyHost / http.proxyPort at it, so the app's URLs stay as they are.
 */
public final class StubServer {

	private static HttpServer server;

	/** Folder that holds one sub-folder per host. */
	public static File root = new File(System.getProperty("stubserver.root", "stubs/www"));

	public static synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", StubServer::answer);
			server.start();
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		File file = new File(new File(root, String.valueOf(host).replaceAll(":.*", "")), path);
		boolean found = file.isFile() && !path.contains("..");
		byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
		// A type, so URL.getContent() gives the stream, as on Android.
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
