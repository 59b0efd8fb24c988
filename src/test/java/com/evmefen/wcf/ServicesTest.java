/*
 * Tests the Services module's execute path end to end against a loopback Backend: URL building
 * from server host and base context, headers and bodies, a retry after a timeout, error rejections
 * and events, cache rules and offline answers, token reuse, per-pattern base URLs and logging.
 * Connectivity is switched through Robolectric's ConnectivityManager shadow on the command
 * manager's context, and tearDown restores the saved network and turns caching off so one test's
 * settings do not reach the next.
 */
package com.evmefen.wcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evmefen.wcf.services.ServiceCommandManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableNativeMap;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

/** The "Services" module's request path, called as JavaScript calls it. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

  private ReactContext context;
  private ServicesModule services;
  private App.Backend backend;
  private ShadowConnectivityManager connectivity;
  private NetworkInfo online;

  @Before
  public void setUp() throws Exception {
    context = App.start();
    services = context.getNativeModule(ServicesModule.class);
    backend = new App.Backend();
    services.setServerHost(backend.url());
    // Given with leading and trailing slashes, yet requests still land on /api/... paths with a
    // single slash.
    services.setBaseContext("/api/");
    Context managerContext = ServiceCommandManager.instance(context).getContext();
    connectivity = shadowOf((ConnectivityManager) managerContext.getSystemService(Context.CONNECTIVITY_SERVICE));
    // The network active at start is saved so tearDown can restore it after tests that go offline.
    online = ((ConnectivityManager) managerContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
  }

  @After
  public void tearDown() {
    connectivity.setActiveNetworkInfo(online);
    services.enableCache(false);
    backend.close();
  }

  private App.Result execute(ReadableNativeMap cacheOptions, String url, ReadableNativeMap options) {
    App.Result result = new App.Result();
    services.execute(cacheOptions, url, options, result);
    // await idles the main looper until the promise settles.
    return result.await();
  }

  private App.Result get(String url) {
    // A GET with no cache options and no headers.
    return execute(App.map(), url, App.map("method", "GET"));
  }

  @Test
  public void constantsOnAPhone() {
    Map<String, Object> constants = services.getConstants();
    assertEquals("EventServiceCommandFailed", constants.get("EVENT_SERVICE_COMMAND_FAILED"));
    assertEquals("EventServiceCommandUploadProgress", constants.get("EVENT_SERVICE_COMMAND_UPLOAD_PROGRESS"));
    assertEquals("EventServiceCommandUploadSucceeded", constants.get("EVENT_SERVICE_COMMAND_UPLOAD_SUCCEEDED"));
    assertEquals("EventServiceCommandUploadFailed", constants.get("EVENT_SERVICE_COMMAND_UPLOAD_FAILED"));
    // false under default qualifiers; the next test expects true under sw600dp.
    assertEquals(false, constants.get("CONSTANT_IS_TABLET"));
  }

  @Test
  @Config(qualifiers = "sw600dp")
  public void constantsOnATablet() {
    assertEquals(true, services.getConstants().get("CONSTANT_IS_TABLET"));
  }

  @Test
  public void executeSendsMethodHeadersAndBodyToHostAndBaseContext() {
    backend.body = "{\"a\":1}";
    App.Result got = get("items?x=1");
    assertEquals("GET", backend.requests.get(0).method);
    // Base context /api/ and url items?x=1 join with one slash and keep the query.
    assertEquals("/api/items?x=1", backend.requests.get(0).uri);
    // Resolved values are maps holding the numeric status and the body as unparsed text.
    assertEquals(200, ((Map<?, ?>) got.value).get("status"));
    assertEquals("{\"a\":1}", ((Map<?, ?>) got.value).get("body"));

    App.Result posted = execute(App.map(), "items", App.map("method", "POST", "body", "{\"b\":2}",
        "headers", new java.util.HashMap<>(Map.of("X-Test", "yes", "Content-Type", "application/json"))));
    App.Backend.Request request = backend.requests.get(1);
    assertEquals("POST", request.method);
    assertEquals("yes", request.headers.getFirst("X-Test"));
    assertEquals("application/json", request.headers.getFirst("Content-Type"));
    assertEquals("{\"b\":2}", new String(request.body, StandardCharsets.UTF_8));
    assertEquals(200, ((Map<?, ?>) posted.value).get("status"));
  }

  @Test
  public void aRetryAfterATimeoutKeepsTheContentType() {
    // Only the first request waits 3 s, since Backend resets delay; the test expects that wait to
    // cause a retry, so two requests are recorded and the retry must still carry Content-Type.
    backend.delay = 3000;
    execute(App.map(), "slow", App.map("method", "POST", "body", "{}",
        "headers", new java.util.HashMap<>(Map.of("Content-Type", "application/json"))));
    assertEquals(2, backend.requests.size());
    assertEquals("application/json", backend.requests.get(1).headers.getFirst("Content-Type"));
  }

  @Test
  public void aServerHostWithoutPortGivesTheHostAlone() {
    services.setServerHost("http://example.com/");
    // Protocol and trailing slash are stripped, leaving the bare host name.
    assertEquals("example.com", ServiceCommandManager.instance(context).getDefaultHostNoProtocol());
  }

  @Test
  public void anErrorAnswerRejectsWithItsStatusAndEmitsTheFailure() {
    backend.status = 404;
    backend.body = "missing";
    App.Result result = get("nothing");
    // Error answers reject with the status as a string code and the body as the message; the event
    // keeps the url as passed, without host or base context.
    assertEquals("404", result.code);
    assertEquals("missing", result.message);
    Map<?, ?> event = (Map<?, ?>) App.events(context, "EventServiceCommandFailed").get(0);
    assertEquals("nothing", event.get("url"));
    assertEquals(404, event.get("status"));
    assertEquals("missing", event.get("message"));
  }

  @Test
  public void cacheFirstAnswersFromTheCacheWhileValid() {
    services.enableCache(true);
    // Prefix cf/ matches cf/a; timeToLive arrives as a double, as JavaScript numbers do.
    services.addCacheRule("cf/", App.map("policy", "CacheFirst", "timeToLive", 60.0));
    backend.body = "first";
    get("cf/a");
    backend.body = "second";
    // The second call is answered from the cache: body "first" and no new request.
    assertEquals("first", ((Map<?, ?>) get("cf/a").value).get("body"));
    assertEquals(1, backend.requests.size());

    services.removeCacheRule("cf/");
    // Once the rule is removed, the request reaches the backend again.
    assertEquals("second", ((Map<?, ?>) get("cf/a").value).get("body"));
    services.addCacheRule("cf/", App.map("policy", "CacheFirst", "timeToLive", 60.0));
    // Disabling the cache overrides a matching rule, so this third request reaches the backend.
    services.enableCache(false);
    get("cf/a");
    assertEquals(3, backend.requests.size());
  }

  @Test
  public void onlineFirstAnswersFromTheCacheOffline() {
    services.enableCache(true);
    services.addCacheRule("of/", App.map("policy", "OnlineFirst", "timeToLive", 60.0));
    backend.body = "cached";
    get("of/a");
    // Null active network info makes the device offline.
    connectivity.setActiveNetworkInfo(null);
    // OnlineFirst falls back to the cached answer when offline, without a second request.
    assertEquals("cached", ((Map<?, ?>) get("of/a").value).get("body"));
    assertEquals(1, backend.requests.size());
    services.removeCacheRule("of/");
  }

  @Test
  public void noCacheOfflineRejects() {
    connectivity.setActiveNetworkInfo(null);
    // Without any cache rule an offline request rejects before anything is sent.
    App.Result result = get("offline");
    assertEquals("-1", result.code);
    assertEquals("Network Unavailable", result.message);
    assertTrue(backend.requests.isEmpty());
  }

  @Test
  public void reuseTokenSavesTheTokenOfTheAnswer() {
    String[] token = new String[1];
    backend.body = "{\"access\":\"T0K\"}";
    execute(App.map(), "login", App.map("method", "POST",
        "reuseToken", new java.util.HashMap<>(Map.of("name", "tk", "path", "access"))));
    services.getToken(args -> token[0] = (String) args[0]);
    assertEquals("T0K", token[0]);

    // After resetToken the callback receives an empty string, not null.
    services.resetToken();
    services.getToken(args -> token[0] = (String) args[0]);
    assertEquals("", token[0]);

    execute(App.map(), "login", App.map("method", "POST",
        "reuseToken", new java.util.HashMap<>(Map.of("name", "tk", "path", "access"))));
    // A request whose reuseToken has reset true also clears the saved token.
    execute(App.map(), "logout", App.map("method", "POST", "reuseToken", new java.util.HashMap<>(Map.of("reset", true))));
    services.getToken(args -> token[0] = (String) args[0]);
    assertEquals("", token[0]);
  }

  @Test
  public void serviceCommandRuleSendsMatchingRequestsToItsBaseUrl() {
    // ^ruled is matched against the relative url; matching requests go to the rule's baseUrl
    // instead of host plus base context.
    services.addServiceCommandRule("^ruled", "ServiceCommand", App.map("baseUrl", backend.url() + "/other/"));
    get("ruled/a");
    assertEquals("/other/ruled/a", backend.requests.get(0).uri);
    // Removing by the same pattern string restores the default routing.
    services.removeServiceCommandRule("^ruled");
    get("ruled/a");
    assertEquals("/api/ruled/a", backend.requests.get(1).uri);
  }

  @Test
  public void logWritesTheMessageUnderTheTagAtTheLevel() {
    // Level "warn" is written as Log.WARN.
    services.log("MyTag", "warn", "hello");
    ShadowLog.LogItem item = ShadowLog.getLogsForTag("MyTag").get(0);
    assertEquals(Log.WARN, item.type);
    assertEquals("hello", item.msg);
  }
}
