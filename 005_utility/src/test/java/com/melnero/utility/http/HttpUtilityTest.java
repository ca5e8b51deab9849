package com.melnero.utility.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.translate.BlobHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpUtilityTest {

  /**
   * The timeout in milliseconds passed to every call against the local server.
   */
  private static final int WAIT_MS = 20000;
  private static HttpServer server;
  private static String base;

  @BeforeAll
  static void start() throws IOException {
    // Port 0 lets the system pick a free port, so base is read from the bound address after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Echoes the method so tests can see whether a call sent GET or POST.
    server.createContext("/hello", ex -> reply(ex, 200, "hello " + ex.getRequestMethod()));
    server.createContext("/echo", ex -> reply(ex, 201,
        ex.getRequestMethod() + ":" + IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8)));
    // Echoes the Content-Type header and the body, separated by one space.
    server.createContext("/json", ex -> reply(ex, 200,
        ex.getRequestHeaders().getFirst("Content-Type") + " " + IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8)));
    // The body is zipped with BlobHelper so unzipping can be checked against known text.
    server.createContext("/zipped", ex -> reply(ex, 200, BlobHelper.zipBytes("zipped body".getBytes())));
    server.createContext("/fail", ex -> reply(ex, 500, "broken"));
    server.createContext("/missing", ex -> reply(ex, 404, "none"));
    server.createContext("/query", ex -> reply(ex, 200, ex.getRequestURI().getRawQuery()));
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stop() {
    server.stop(0);
  }

  private static void reply(HttpExchange aEx, int aCode, String aBody) throws IOException {
    reply(aEx, aCode, aBody.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange aEx, int aCode, byte[] aBody) throws IOException {
    // The length is the byte count, which differs from the character count for non-ASCII text.
    aEx.sendResponseHeaders(aCode, aBody.length);
    try (OutputStream out = aEx.getResponseBody()) {
      out.write(aBody);
    }
  }

  @Test
  void getsAndSubmitsOverLoopback() throws Exception {
    assertEquals("hello GET", new String(HttpUtility.requestAsByteArray(base + "/hello", null, WAIT_MS)));
    // This request form sends POST, and the returned text ends with a newline.
    assertEquals("hello POST\n", HttpUtility.request(base + "/hello", WAIT_MS));

    // rest_submit2 returns a map holding httpStatus and body, and it accepts 201.
    Map<String, Object> res = HttpUtility.rest_submit2(base + "/echo", "{\"a\":1}", "application/json", "PUT",
        WAIT_MS, null, null);
    assertEquals(201, res.get("httpStatus"));
    assertEquals("PUT:{\"a\":1}", res.get("body"));
  }

  @Test
  void formGoesInTheCharsetItsHeaderNames() throws Exception {
    // The ä goes out as two UTF-8 bytes (%C3%A4), and the header names that charset; trim removes
    // the trailing newline.
    assertEquals("application/x-www-form-urlencoded; charset=UTF-8 a=%C3%A4",
        HttpUtility.post(base + "/json", Map.of("a", "\u00e4"), "UTF-8", WAIT_MS).trim());
  }

  @Test
  void restGetSendsItsHeaders() throws Exception {
    // Headers are sent on a GET with no body; with no body, the echo ends in a bare space.
    Map<String, Object> res = HttpUtility.rest_submit2(base + "/json", null, null, "GET", WAIT_MS, null,
        Map.of("Content-Type", "text/plain"));
    assertEquals("text/plain ", res.get("body"));
  }

  @Test
  void getPayloadOfPairsArrivesAsAQuery() throws Exception {
    // For GET, the pairs are sent as a query string with the space encoded as '+'.
    assertEquals("a=1&b=two+words", HttpUtility.submit(base + "/query", "a=1&b=two words", "GET", WAIT_MS, null));
    assertEquals("a=1&b=two+words",
        HttpUtility.rest_submit2(base + "/query", "a=1&b=two words", null, "GET", WAIT_MS, null, null).get("body"));
  }

  @Test
  void aServerThatNeverAnswersTimesOut() throws Exception {
    // the connection is accepted by the backlog, but nothing is ever read or written
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      String url = "http://127.0.0.1:" + silent.getLocalPort() + "/x";
      // The 500 ms read timeout should fire long before 10 s; the preemptive limit fails the test
      // instead of hanging if it does not. Both calls give null on timeout.
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
        assertNull(HttpUtility.requestTest(url, 500));
        assertNull(HttpUtility.requestTestAsByteArray(url, 500));
      });
    }
  }

  @Test
  void unzipsAGzipBodyAndPassesAPlainOne() {
    // A gzip body is unpacked, and a plain body passes through unchanged.
    assertArrayEquals("zipped body".getBytes(), HttpUtility.requestAsUnzippedByteArray(base + "/zipped", null, WAIT_MS));
    assertEquals("hello GET", new String(HttpUtility.requestAsUnzippedByteArray(base + "/hello", null, WAIT_MS)));
  }

  @Test
  void errorStatusIsAnHttpException() throws Exception {
    assertThrows(HttpException.class, () -> HttpUtility.requestAsByteArray(base + "/fail", null, WAIT_MS));
    // submit treats 201 as an error, while rest_submit2 accepts it.
    assertThrows(HttpException.class, () -> HttpUtility.submit(base + "/echo", "x", "POST", WAIT_MS, null));
    assertThrows(HttpException.class, () -> HttpUtility.requestTestAsByteArray(base + "/fail", WAIT_MS));
    // A 404 gives null, not an exception.
    assertNull(HttpUtility.requestAsByteArray(base + "/missing", null, WAIT_MS));
    // rest_submit2 throws on no status; it reports the status and body instead.
    Map<String, Object> res = HttpUtility.rest_submit2(base + "/fail", null, null, "GET", WAIT_MS, null, null);
    assertEquals(500, res.get("httpStatus"));
    assertEquals("broken", res.get("body"));
  }

  @Test
  void asyncPostsAndGivesNullOnAnErrorStatus() throws Exception {
    AsyncHttpUtility async = new AsyncHttpUtility(2, 20);
    try {
      Future<?> ok = async.postJson(base + "/json", "{\"a\":1}");
      Future<?> failed = async.putJson(base + "/fail", "{}");
      assertEquals("application/json {\"a\":1}", ok.get(30, TimeUnit.SECONDS));
      // An error status completes the future with null rather than failing it.
      assertNull(failed.get(30, TimeUnit.SECONDS));
    } finally {
      // destroy runs in finally, so it is called even when an assertion fails.
      async.destroy();
    }
  }

  @Test
  void urlHelpers() {
    String url = "http://127.0.0.1:8080/app/a/../b?x=1";
    assertEquals("http://127.0.0.1:8080", HttpUtility.extractBaseUrl(url));
    assertEquals("127.0.0.1:8080", HttpUtility.extractHost(url));
    // The context is the first path segment, and it is empty when there is no path.
    assertEquals("app", HttpUtility.extractContext(url));
    assertEquals("", HttpUtility.extractContext("http://127.0.0.1:8080/"));
    assertEquals("", HttpUtility.extractContext("http://127.0.0.1:8080"));
    assertEquals("x=1", HttpUtility.extractQuery(url));
    // normalizeURL resolves "..", while removeParams below keeps the path as written.
    assertEquals("http://127.0.0.1:8080/app/b?x=1", HttpUtility.normalizeURL(url));
    assertEquals("http://127.0.0.1:8080/app/a/../b", HttpUtility.removeParams(url));
    assertEquals("a b&c", HttpUtility.decodeUrlParam(HttpUtility.escapeUrlParam("a b&c")));
    // Text that is not a URL is returned as is.
    assertEquals("not a url", HttpUtility.removeParams("not a url"));
  }

  @Test
  void randomStringsMixLettersCapitalsAndDigits() {
    // At 600 characters, missing any one of the three character classes is vanishingly unlikely.
    String text = HttpUtility.getStrOfLen(600);
    assertEquals(600, text.length());
    assertTrue(text.matches("[a-zA-Z0-9]*") && text.matches(".*[a-z].*") && text.matches(".*[A-Z].*")
        && text.matches(".*[0-9].*"), text);
  }

}
