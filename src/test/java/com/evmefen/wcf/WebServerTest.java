/*
 * Robolectric tests that send HTTP requests to the local web server on WebServerPackage.PORT and
 * check what reaches an App.Backend set as server host with base context "api". Each test goes
 * through App.request, then reads the requests the backend recorded and the answer the client got.
 * setUp points the ServicesModule at a fresh backend and tearDown closes it. The web server
 * session token may come in the cookie that CookieManager holds for localhost or in the
 * User-Agent. Without it the answer is 401 and nothing is forwarded.
 */
package com.evmefen.wcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.evmefen.wcf.webserver.WebServer;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local web server: the web views' requests, forwarded to the server host. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

  private App.Backend backend;
  private String local;

  @Before
  public void setUp() throws Exception {
    ServicesModule services = App.start().getNativeModule(ServicesModule.class);
    backend = new App.Backend();
    // Server host and base context together set the forwarded URI: a request for /page?q=1 reaches
    // the backend as /api/page?q=1.
    services.setServerHost(backend.url());
    services.setBaseContext("api");
    local = "http://localhost:" + WebServerPackage.PORT;
  }

  @After
  public void tearDown() {
    backend.close();
  }

  @Test
  public void aRequestWithTheSessionCookieIsForwarded() {
    backend.body = "hello";
    backend.chunked = true;
    backend.headers.put("X-answer", "yes");
    backend.headers.put("Content-encoding", "gzip");
    // The cookie CookieManager keeps for localhost holds the session token; the extra a=b pair put
    // ahead of it shows the token is still found among other cookies.
    String cookie = CookieManager.getInstance().getCookie("http://localhost/");
    App.Http answer = App.request("GET", local + "/page?q=1",
        Map.of("Cookie", "a=b; " + cookie, "Referer", local + "/start"), null);

    App.Backend.Request request = backend.requests.get(0);
    assertEquals("GET", request.method);
    assertEquals("/api/page?q=1", request.uri);
    // The Referer is rewritten from the local origin to the backend URL, keeping the path /start.
    assertEquals(backend.url() + "/start", request.headers.getFirst("Referer"));
    assertEquals(200, answer.status);
    assertEquals("hello", answer.body);
    assertEquals("yes", answer.headers.get("X-answer").get(0));
    // The backend's chunked transfer and its gzip Content-encoding header are not passed on to the
    // client, while other headers such as X-answer are.
    assertNull(answer.headers.get("Transfer-Encoding"));
    assertNull(answer.headers.get("Content-encoding"));
  }

  @Test
  public void aRequestWithTheTokenInTheUserAgentIsForwarded() {
    App.Http answer = App.request("GET", local + "/ua",
        Map.of("User-Agent", "Mozilla/5.0 webServerSessionToken=" + WebServer.getWebServerSessionToken()), null);
    assertEquals(200, answer.status);
    assertEquals("/api/ua", backend.requests.get(0).uri);
  }

  @Test
  public void aJsonPostIsForwardedWithItsBody() {
    App.request("POST", local + "/save", Map.of("Cookie", CookieManager.getInstance().getCookie("http://localhost/"),
        "Content-Type", "application/json"), "{\"a\":1}");
    App.Backend.Request request = backend.requests.get(0);
    assertEquals("POST", request.method);
    assertEquals("{\"a\":1}", new String(request.body, StandardCharsets.UTF_8));
    assertTrue(request.headers.getFirst("Content-Type").startsWith("application/json"));
  }

  @Test
  public void withoutTheTokenTheAnswerIs401() {
    assertEquals(401, App.request("GET", local + "/x", Map.of(), null).status);
    // Wrong tokens in both the cookie and the User-Agent are refused just like a missing one.
    assertEquals(401, App.request("GET", local + "/x", Map.of("Cookie", "webServerSessionToken=WRONG",
        "User-Agent", "webServerSessionToken=WRONG"), null).status);
    assertTrue(backend.requests.isEmpty());
  }

  @Test
  public void errorAnswersOfTheServerHostReachTheClient() {
    Map<String, String> token = Map.of("Cookie", CookieManager.getInstance().getCookie("http://localhost/"));
    backend.status = 404;
    backend.body = "not here";
    App.Http missing = App.request("GET", local + "/missing", token, null);
    assertEquals(404, missing.status);
    assertEquals("not here", missing.body);
    // Only the status changes here; the backend keeps the body set above.
    backend.status = 500;
    assertEquals(500, App.request("GET", local + "/broken", token, null).status);
  }
}
