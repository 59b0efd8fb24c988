/*
 * Robolectric tests for ServiceCommand against an App.Backend: how cacheKey builds its keys, how
 * executeRawCache picks cache or network under the CacheFirst and OnlineFirst policies, and how
 * the Range header is read. setUp points the ServiceCommandManager at a fresh backend with base
 * context "api" and keeps the active network, so a test can drop it with
 * setActiveNetworkInfo(null). tearDown puts that network back, drops any saved token and closes
 * the backend.
 */
package com.evmefen.wcf.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evmefen.wcf.App;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The rules that the Services jobs rest on: cache keys, cache policies, Range headers. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommandTest {

  private ServiceCommandManager manager;
  private App.Backend backend;
  private ShadowConnectivityManager connectivity;
  private NetworkInfo online;

  @Before
  public void setUp() throws Exception {
    manager = ServiceCommandManager.instance(App.start());
    backend = new App.Backend();
    manager.setServerHost(backend.url());
    manager.setBaseContext("api");
    ConnectivityManager cm = (ConnectivityManager) manager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    connectivity = shadowOf(cm);
    online = cm.getActiveNetworkInfo();
  }

  @After
  public void tearDown() {
    connectivity.setActiveNetworkInfo(online);
    manager.resetToken();
    backend.close();
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    return App.map(keysAndValues).toHashMap();
  }

  private ServiceCommand command(String url, Object... options) {
    return new ServiceCommand(manager, url, map(options));
  }

  /** Runs the command through its cache policy; gives "status:body" or "error status:message". */
  private String run(ServiceCommand command, Map<String, Object> cacheData) {
    // The answer lands in an array the callbacks can write, and the test idles until one of the
    // two callbacks has set it.
    String[] answer = new String[1];
    command.executeRawCache(cacheData, new RawServiceCommandResponseDelegate() {
      @Override
      public void onSuccess(int serviceId, int statusCode, byte[] response, Map<String, String> headers) {
        answer[0] = statusCode + ":" + new String(response);
      }

      @Override
      public void onError(int serviceId, int statusCode, String message) {
        answer[0] = "error " + statusCode + ":" + message;
      }
    });
    App.idleUntil(() -> answer[0] != null);
    return answer[0];
  }

  @Test
  public void cacheKeys() {
    Map<String, Object> withQuery = map("queryInCacheKey", true);
    // fullKey is the method index, the path and the query joined by underscores: GET is 0, and
    // unless queryInCacheKey is true the query is left out.
    assertEquals("0_k/a_", command("k/a?z=2&y=1").cacheKey(null).fullKey);
    assertEquals("0_k/a_", command("k/a?z=2&y=1").cacheKey(map("queryInCacheKey", false)).fullKey);
    // With the option the pairs are sorted by name and joined without separators, so z=2&y=1 and
    // y=1&z=2 both give y=1z=2.
    assertEquals("0_k/a_y=1z=2", command("k/a?z=2&y=1").cacheKey(withQuery).fullKey);
    assertEquals("0_k/a_y=1z=2", command("k/a?y=1&z=2").cacheKey(withQuery).fullKey);
    // POST gives 1.
    assertEquals("1_k/a_", command("k/a", "method", "POST").cacheKey(withQuery).fullKey);

    manager.saveToken(new ServiceCommandToken("abc", "tk"));
    // Once a token is saved under the parameter tk, that pair is left out of the key: tk=abc&y=1
    // gives y=1.
    assertEquals("0_k/a_y=1", command("k/a?tk=abc&y=1").cacheKey(withQuery).fullKey);

    ServiceCommandCacheKey key = command("/Docs/x").cacheKey(null);
    // The hashKey for /Docs/x starts with _ocs_x_ and ends in digits; another path gives another
    // hashKey.
    assertTrue(key.hashKey, key.hashKey.matches("_ocs_x_[0-9]+"));
    assertFalse(key.hashKey.equals(command("/Docs/y").cacheKey(null).hashKey));
  }

  @Test
  public void cacheFirstGoesToTheServerForExpiredOrNonOkEntriesWhenOnline() {
    Map<String, Object> cacheFirst = map("policy", "CacheFirst", "timeToLive", 60.0);
    ServiceCommandCacheKey stale = command("p/stale").cacheKey(cacheFirst);
    // An entry stored an hour ago with a 60 second time to live has expired.
    long longAgo = System.currentTimeMillis() / 1000 - 3600;
    manager.getCache().put(stale.hashKey, new ServiceCommandResponseCache(true, 200, "old".getBytes(), new HashMap<String, String>(), null, longAgo, 60, stale.fullKey));
    ServiceCommandCacheKey created = command("p/created").cacheKey(cacheFirst);
    // This entry is fresh but has status 201, not 200, so CacheFirst still asks the server for it.
    manager.getCache().put(created.hashKey, new ServiceCommandResponseCache(true, 201, "made".getBytes(), new HashMap<String, String>(), null, System.currentTimeMillis() / 1000, 60, created.fullKey));

    backend.body = "new";
    assertEquals("200:new", run(command("p/created"), cacheFirst));
    connectivity.setActiveNetworkInfo(null);
    // Offline, the expired entry is served as it is.
    assertEquals("200:old", run(command("p/stale"), cacheFirst));
    connectivity.setActiveNetworkInfo(online);
    // Online, the expired entry is fetched again and the answer stored, so the next call adds no
    // request: two requests in all, one for p/created and one for p/stale.
    assertEquals("200:new", run(command("p/stale"), cacheFirst));
    assertEquals(2, backend.requests.size());
    assertEquals("200:new", run(command("p/stale"), cacheFirst));
    assertEquals(2, backend.requests.size());
  }

  @Test
  public void cacheDataWithoutPolicyOrTimeToLive() {
    backend.body = "x";
    // A time to live without a policy, or a policy without a time to live, still reaches the
    // server while online.
    assertEquals("200:x", run(command("f/nopolicy"), map("timeToLive", 60.0)));
    assertEquals("200:x", run(command("f/nottl"), map("policy", "OnlineFirst")));
    connectivity.setActiveNetworkInfo(null);
    // Offline, OnlineFirst for f/nottl is answered from what the online call stored, while the
    // entry without a policy is not served from the cache and fails with -1.
    assertEquals("200:x", run(command("f/nottl"), map("policy", "OnlineFirst")));
    assertEquals("error -1:Network Unavailable", run(command("f/nopolicy"), map("timeToLive", 60.0)));
    // CacheFirst with nothing cached fails offline the same way.
    assertEquals("error -1:Network Unavailable", run(command("f/none"), map("policy", "CacheFirst")));
  }

  private static ServiceCommandByteRange range(String header) {
    // A null manager is enough for a command whose headers are only parsed.
    return new ServiceCommand(null, "r", map("headers", new HashMap<>(Map.of("Range", header)))).getHeaderByteRange();
  }

  @Test
  public void rangeHeaders() {
    // bytes=0-99 gives 0 to 99; an open end gives Integer.MAX_VALUE as end; a suffix -500 puts
    // MAX_VALUE in start and 500 in end; an end below the start becomes MAX_VALUE.
    assertEquals(0, range("bytes=0-99").start);
    assertEquals(99, range("bytes=0-99").end);
    assertEquals(500, range("bytes=500-").start);
    assertEquals(Integer.MAX_VALUE, range("bytes=500-").end);
    assertEquals(Integer.MAX_VALUE, range("bytes=-500").start);
    assertEquals(500, range("bytes=-500").end);
    assertEquals(Integer.MAX_VALUE, range("bytes=99-0").end);

    // The lower-case header name works too; a list of ranges counts as a range but not a valid
    // one, as does a unit other than bytes.
    ServiceCommand multi = new ServiceCommand(null, "r", map("headers", new HashMap<>(Map.of("range", "bytes=0-1,5-6"))));
    assertTrue(multi.hasByteRange());
    assertFalse(multi.hasValidByteRange());
    assertFalse(new ServiceCommand(null, "r", map("headers", new HashMap<>(Map.of("range", "items=0-1")))).hasValidByteRange());
    assertTrue(new ServiceCommand(null, "r", map("headers", new HashMap<>(Map.of("range", "bytes=500-")))).hasValidByteRange());
    // Without headers the range is null.
    assertNull(new ServiceCommand(null, "r", map()).getHeaderByteRange());
  }
}
