package com.mirerio.sdk.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GHHttpClientTest {
	static HttpServer server;
	static String url;
	static final AtomicInteger requests = new AtomicInteger();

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
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void bodyLinesEndInNewlineAndNoResponseGivesEmpty() {
		assertEquals("first\nsecond\n", GHHttpClient.httpGet(url, true, 1, 0));
		assertEquals("", GHHttpClient.httpGet(url, false, 1, 0));
	}

	@Test
	public void failingAddressIsRetriedThenNullAndZeroTriesMakeNoRequest() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		long start = System.nanoTime();
		assertNull(GHHttpClient.httpGet("http://127.0.0.1:" + closed.getLocalPort() + "/", true, 3, 300));
		// Three tries sleep twice between them.
		assertTrue((System.nanoTime() - start) / 1000000 >= 600);

		int before = requests.get();
		assertNull(GHHttpClient.httpGet(url, true, 0, 0));
		assertEquals(before, requests.get());
	}
}
