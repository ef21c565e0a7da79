/*
 * Starts an HTTP server in its constructor that maps each request path onto a file under
 * stubs/server. It answers 200 with the file's bytes, or 404 with no body for a missing path or a
 * directory. close() stops the server, so try-with-resources bounds its lifetime.
 */
package alpha.thunderstorm.free.livewallpaper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Serves stubs/server on 127.0.0.1:8765, where the resource URLs point, as README's command does. */
public final class TestServer implements AutoCloseable {
	private final HttpServer server;

	public TestServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			// normalize() collapses dot segments in the request path before the file lookup.
			Path file = Paths.get("stubs/server", exchange.getRequestURI().getPath()).normalize();
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) out.write(body);
			}
		});
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
