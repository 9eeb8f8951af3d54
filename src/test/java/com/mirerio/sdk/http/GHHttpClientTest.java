/*
 * Tests GHHttpClient.httpGet and _get against a local HttpServer on a free port: path / answers a
 * two-line body and counts requests, and /drop cuts its first answer short. Raw sockets cover
 * connection closing and refused connections.
 */
package com.mirerio.sdk.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GHHttpClientTest {
	static HttpServer server;
	static String url;
	/**
	 * Counts requests to path /, so a call can be shown to send none.
	 */
	static final AtomicInteger requests = new AtomicInteger();
	static final AtomicInteger drops = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = "first\nsecond".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// The first answer breaks off after its first line.
		server.createContext("/drop", exchange -> {
			byte[] body = "first\nsecond".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			// The 6 bytes are the first line and its newline; the declared length of 12 leaves the
			// client short, so its read fails.
			exchange.getResponseBody().write(body, 0, drops.getAndIncrement() == 0 ? 6 : body.length);
			exchange.getResponseBody().flush();
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void bodyLinesEndInNewlineAndNoResponseGivesEmpty() {
		// Each body line gets a trailing newline, the last one included; with false as the second
		// argument the result is empty even though the server sends a body.
		assertEquals("first\nsecond\n", GHHttpClient.httpGet(url, true, 1, 0));
		assertEquals("", GHHttpClient.httpGet(url, false, 1, 0));
	}

	@Test
	public void retryAfterBrokenBodyGivesOnlyTheWholeBody() {
		// The partial first line of the broken try is not kept in the result.
		assertEquals("first\nsecond\n", GHHttpClient.httpGet(url + "drop", true, 2, 0));
	}

	@Test
	public void savedFileIsWrittenAndClosed() throws Exception {
		File saved = File.createTempFile("body", null).getCanonicalFile();
		// With a file, the raw body goes into it unchanged, with no added newline, and the result
		// is empty.
		assertEquals("", GHHttpClient._get(url, true, 1, 0, saved));
		assertEquals("first\nsecond", new String(Files.readAllBytes(saved.toPath())));
		// A descriptor of this process still pointing at the file would mean it was left open; one
		// closed between listing and reading throws and is skipped, and the listing works only on
		// Linux.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				assertNotEquals(saved.toPath(), Files.readSymbolicLink(fd.toPath()));
			} catch (IOException closedMeanwhile) {
			}
	}

	@Test
	public void connectionIsClosedWhenTheCallEnds() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> GHHttpClient.httpGet("http://127.0.0.1:" + listener.getLocalPort() + "/", true, 1, 0)).start();
			try (Socket connection = listener.accept()) {
				// The response is written before the request is read, so the client gets its
				// answer without waiting.
				connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
				// If the client never closes, the read below times out after 3 s and the test
				// fails.
				connection.setSoTimeout(3000);
				InputStream request = connection.getInputStream();
				// Reads the request, then the end that the client's close gives.
				while (request.read() != -1) {
				}
			}
		}
	}

	@Test
	public void failingAddressIsRetriedThenNullAndZeroTriesMakeNoRequest() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		long start = System.nanoTime();
		// A refused address returns null, not an empty string, once all tries are spent.
		assertNull(GHHttpClient.httpGet("http://127.0.0.1:" + closed.getLocalPort() + "/", true, 3, 300));
		// Three tries sleep twice between them.
		assertTrue((System.nanoTime() - start) / 1000000 >= 600);

		int before = requests.get();
		// Zero tries returns null without any request reaching the server.
		assertNull(GHHttpClient.httpGet(url, true, 0, 0));
		assertEquals(before, requests.get());
	}
}
