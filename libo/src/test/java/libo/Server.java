package libo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// A local HTTP server on 127.0.0.1 that honours Range requests and records each request's Cookie and Range;
// it can send another Accept-Ranges and close the connection cut bytes before the end.
class Server implements HttpHandler {
	/**
	 * Seed 7 makes the body the same on every run, so a test can compare downloaded bytes against
	 * data.
	 */
	final byte[] data = new byte[64 * 1024];
	/**
	 * Filled from the server's handler threads while tests read it; Vector is synchronized.
	 */
	final Vector requests = new Vector();
	String disposition;
	String ranges = "bytes";
	int cut;
	/**
	 * Volatile because a test may change it while a handler thread is still sending.
	 */
	volatile int delay;
	final HttpServer http;

	Server() throws Exception {
		new Random(7).nextBytes(data);
		// Port 0 takes any free port; host() reports the one chosen.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
		http.start();
	}

	String host() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) {
		try {
			String range = exchange.getRequestHeaders().getFirst("Range");
			requests.addElement(exchange.getRequestHeaders().getFirst("Cookie") + " " + range);
			// Only an open-ended "bytes=N-" header is understood: "bytes=1024-" gives 1024.
			int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
			exchange.getResponseHeaders().add("Accept-Ranges", ranges);
			if (disposition != null) {
				exchange.getResponseHeaders().add("Content-Disposition", disposition);
			}
			// The announced length counts every byte from from, even when cut stops the body
			// early.
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
			OutputStream out = exchange.getResponseBody();
			// Sends 1 KiB at a time and sleeps delay ms after each chunk, so a download can be
			// caught in progress.
			for (int i = from; i < data.length - cut; i += 1024) {
				out.write(data, i, Math.min(1024, data.length - i));
				out.flush();
				Thread.sleep(delay);
			}
			if (cut > 0) {
				// Unchecked, so it escapes the catch below and out is never closed.
				throw new IllegalStateException("cut"); // the server drops the connection
			}
			out.close();
		} catch (IOException | InterruptedException e) {
			exchange.close();
		}
	}
}
