/*
 * Tests Request against a loopback HTTP server and against fixed strings. Each network test calls
 * serve, whose handler stores the method, URI, Authorization and Content-Type headers and body of
 * the last request in fields. The test then runs action and checks both the returned text and
 * those fields. The parse tests start no server; they check that %n placeholders fill matching
 * Vector indexes and that *T and ?T match required and optional tags.
 */
package com.cj.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Scanner;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

public class RequestTest {
	/**
	 * The expected text ends each response line with this platform separator, including the last
	 * line.
	 */
	private static final String SEP = System.getProperty("line.separator");

	private HttpServer server;
	/**
	 * The handler writes these before it replies, so they are set by the time action returns; they
	 * stay null until a request arrives.
	 */
	private String method, uri, auth, contentType, body;

	/** Starts a loopback server that records the request and answers reply, or the request URI when reply is null. */
	private String serve(final byte[] reply) throws IOException {
		// Port 0 lets the system pick a free port, which serve reads back into the returned base
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			method = ex.getRequestMethod();
			uri = ex.getRequestURI().toString();
			auth = ex.getRequestHeaders().getFirst("Authorization");
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			// The \A delimiter makes the whole body one token; an empty body has no token, hence
			// the "" fallback.
			Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
			body = in.hasNext() ? in.next() : "";
			byte[] out = reply != null ? reply : uri.getBytes("UTF-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Parse tests never call serve, so server can be null here.
		if (server != null) server.stop(0);
	}

	private static Request request(String host, String method) {
		Request r = new Request();
		r.setHost(host);
		// A null method keeps the Request's default, which the POST test shows is POST.
		if (method != null) r.setMethod(method);
		return r;
	}

	private static Vector parse(String template, String text) {
		Request r = new Request();
		r.setTemplate(template);
		return r.parse(text);
	}

	@Test
	public void getSendsQueryAndEndsEveryLineWithLineSeparator() throws Exception {
		// Both \n and \r\n count as line ends, and the mixed-case method still goes out as GET.
		Request r = request(serve("a\nb\r\nc".getBytes("UTF-8")) + "/p", "gEt");
		r.setQuery("q=1");
		assertEquals("a" + SEP + "b" + SEP + "c" + SEP, r.action());
		assertEquals("GET", method);
		assertEquals("/p?q=1", uri);
	}

	@Test
	public void postSendsEncodedPairsAndKeepsQueryOnUrl() throws Exception {
		Request r = request(serve("ok".getBytes("UTF-8")) + "/form", null);
		r.setQuery("q=1");
		Vector args = new Vector();
		args.add("a b");
		args.add("x y&z=é");
		r.setArgs(args);
		r.addPair("k", "v");
		assertEquals("ok" + SEP, r.action());
		assertEquals("POST", method);
		assertEquals("/form?q=1", uri);
		assertEquals("application/x-www-form-urlencoded", contentType);
		// Only the value is encoded: space becomes +, & and = become %26 and %3D, and é becomes
		// its UTF-8 bytes C3 A9; the name keeps its space.
		assertEquals("a b=x+y%26z%3D%C3%A9&k=v", body);
	}

	@Test
	public void basicAuthenticationNeedsNameAndPassword() throws Exception {
		String url = serve("ok".getBytes("UTF-8"));
		// 3, 4 and 5 bytes leave 0, 1 and 2 over 3; the last has negative bytes.
		for (String[] c : new String[][] { { "a", "b" }, { "ab", "c" }, { "ab", "cd" }, { "名前", "pässwörd" } }) {
			Request r = request(url, "get");
			r.setName(c[0]);
			r.setPassword(c[1]);
			r.action();
			assertEquals("Basic " + Base64.getEncoder().encodeToString((c[0] + ":" + c[1]).getBytes("UTF-8")), auth);
		}
		Request r = request(url, "get");
		r.setName("a");
		r.action();
		// A name without a password sends no Authorization header.
		assertNull(auth);
	}

	@Test
	public void proxyReceivesTheAbsoluteUri() throws Exception {
		// With a null reply the server echoes the URI, so the absolute URL proves the request went
		// through the proxy.
		serve(null);
		Request r = request("http://backend.test/page", "get");
		r.setProxyHost("127.0.0.1");
		r.setProxyPort(server.getAddress().getPort());
		assertEquals("http://backend.test/page" + SEP, r.action());
	}

	@Test
	public void responseIsReadInTheGivenEncoding() throws Exception {
		String text = "日本語のページ";
		Request r = request(serve(text.getBytes("Shift_JIS")), "get");
		r.setEncoding("Shift_JIS");
		assertEquals(text + SEP, r.action());
	}

	@Test
	public void failureGivesEmptyText() throws Exception {
		// Binding and then closing a socket gives a port that most likely has no listener, so the
		// connection is refused.
		ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		int closed = s.getLocalPort();
		s.close();
		assertEquals("", request("http://127.0.0.1:" + closed + "/", "get").action());
		assertEquals("", request("not a url", null).action());
	}

	@Test
	public void setHostDropsTheEarlierQuery() throws Exception {
		String url = serve(null);
		Request r = request(url + "/a", "get");
		r.setQuery("q=1");
		assertEquals("/a?q=1" + SEP, r.action());
		r.setHost(url + "/b");
		// The second URL carries no ?q=1, so setHost cleared the query.
		assertEquals("/b" + SEP, r.action());
	}

	@Test
	public void parseFillsTheIndexesThatPlaceholdersName() {
		// Index 0 stays "", and %1 takes the text between "Name: " and " Age:".
		assertEquals(Arrays.asList("", "Bob"), parse("Name: %1 Age:", "<p>Name: Bob Age: 7</p>"));
		assertEquals(Arrays.asList("", "a", "b c"), parse("<tr> *T %1 *T %2 *T", "<tr><td>a</td><td>b c</td></tr>"));
		// %3 pads indexes 1 and 2 with "".
		assertEquals(Arrays.asList("", "", "", "x"), parse("a %3", "a x"));
	}

	@Test
	public void parseSkipsOptionalTags() {
		assertEquals(Arrays.asList("", "100"), parse("Price: %1 ?T yen", "Price: 100 <b> yen"));
		assertEquals(Arrays.asList("", "Bob"), parse("?T Name: %1", "<b>Name: Bob"));
	}

	@Test
	public void parseWithoutTheOptionalTagGivesValuesNotErrors() {
		assertEquals(Arrays.asList("", "100"), parse("Price: %1 ?T yen", "Price: 100 yen"));
		assertEquals(Collections.emptyList(), parse("?T Name: %1 x", "Hello Name: Bob"));
	}

	@Test
	public void parseRetriesAtALaterAnchor() {
		// At the first "id=" a tag must follow but "7" comes next, so matching restarts at the
		// second "id=".
		assertEquals(Arrays.asList("", "8"), parse("id= *T %1 *T", "id= 7 id= <b>8</b>"));
	}

	@Test
	public void parseGivesNothingForNoInput() {
		assertEquals(Collections.emptyList(), parse("a %1", null));
		assertEquals(Collections.emptyList(), parse("", "a x"));
		assertEquals(Collections.emptyList(), parse("a %0 b", "a x b"));
		// When the first literal is not found, the result is empty.
		assertEquals(Collections.emptyList(), parse("zz %1", "a x"));
	}
}
