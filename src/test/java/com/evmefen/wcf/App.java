/*
 * Test support that drives the app under Robolectric and imitates its JavaScript side: start boots
 * MainActivity and returns the React context, map and Result stand in for JavaScript arguments and
 * promises, and events reads back what was emitted. Anything that finishes on the main looper is
 * awaited through idleUntil, which both request and Result.await use, so the looper keeps running
 * while another thread waits. Backend is a real HTTP server on loopback whose answer fields tests
 * set before a request and whose recorded requests they read after it.
 */
package com.evmefen.wcf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evmefen.mobile.swinglive.MainActivity;
import com.evmefen.mobile.swinglive.MainApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableNativeMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does and stands for its JavaScript side. */
public class App {

  /** Launches MainActivity and gives the React context that the app's own host built. */
  public static ReactContext start() {
    // setup drives the activity through its lifecycle; the React context is read only afterwards.
    Robolectric.buildActivity(MainActivity.class).setup();
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
  }

  /** What JavaScript received as the device event of that name, in order. */
  public static List<Object> events(ReactContext context, String name) {
    List<Object> result = new ArrayList<>();
    // Locking jsCalls keeps emits from other threads from changing it mid-loop; call[0] is the
    // event name and call[1] its payload.
    synchronized (context.jsCalls) {
      for (Object[] call : context.jsCalls) {
        if (call[0].equals(name)) {
          // Map payloads become HashMaps so tests can compare them with plain Map values.
          result.add(call[1] instanceof ReadableNativeMap ? ((ReadableNativeMap) call[1]).toHashMap() : call[1]);
        }
      }
    }
    return result;
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  public static void idleUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    // The condition is checked before any idling, so one that already holds returns at once.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      // Each round runs the tasks posted to the main looper, then sleeps 5 ms so other threads can
      // progress.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** A map as JavaScript sends it. */
  public static ReadableNativeMap map(Object... keysAndValues) {
    HashMap<String, Object> map = new HashMap<>();
    // Keys and values alternate, e.g. map("method", "GET") gives {method=GET}; an odd count throws
    // on reading keysAndValues[i + 1] for the last key.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return new ReadableNativeMap(map);
  }

  /** A JavaScript promise: its value, or its rejection code and message. */
  public static class Result implements Promise {
    /**
     * volatile so the polling test thread sees values written by whichever thread settles the
     * promise.
     */
    public volatile boolean done;
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    @Override
    public void resolve(Object value) {
      this.value = value instanceof ReadableNativeMap ? ((ReadableNativeMap) value).toHashMap() : value;
      done = true;
    }

    @Override
    public void reject(String code, String message) {
      this.code = code;
      this.message = message;
      // done is written last in both methods, so once await sees it the value, or the code and
      // message, are already visible.
      done = true;
    }

    public Result await() {
      idleUntil(() -> done);
      return this;
    }
  }

  /** An HTTP answer: status, body and headers. */
  public static class Http {
    public int status;
    public String body;
    public Map<String, List<String>> headers;
  }

  /**
   * A cached pool gives each request its own thread, leaving the test thread free to idle the main
   * looper.
   */
  private static final ExecutorService CLIENT = Executors.newCachedThreadPool();

  /** Sends a request from another thread while the main looper runs, as a web view would. */
  public static Http request(String method, String url, Map<String, String> headers, String body) {
    // The connection runs off the test thread while idleUntil below keeps the main looper turning
    // until the future completes.
    Future<Http> future = CLIENT.submit((Callable<Http>) () -> {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      if (body != null) {
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
      }
      Http http = new Http();
      http.status = connection.getResponseCode();
      http.headers = connection.getHeaderFields();
      // getInputStream throws for error statuses, so 400 and above read the error stream, which
      // may be null; that case yields an empty body.
      InputStream in = http.status < 400 ? connection.getInputStream() : connection.getErrorStream();
      http.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      return http;
    });
    idleUntil(future::isDone);
    try {
      // Any failure inside the call, such as an IOException, arrives wrapped and is rethrown as an
      // AssertionError.
      return future.get();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The back-end server on loopback: it records each request and gives the set answer. */
  public static class Backend implements AutoCloseable {
    public final HttpServer server;
    /**
     * Synchronized because handler threads add requests while tests read them.
     */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    public volatile int status = 200;
    public volatile String contentType = "application/json";
    public volatile String body = "{}";
    public final Map<String, String> headers = new HashMap<>();
    /** Sends the answer chunked instead of with its length. */
    public volatile boolean chunked;
    /** Milliseconds that the next request waits before its answer. */
    public volatile long delay;

    public static class Request {
      public String method;
      public String uri;
      public Headers headers;
      public byte[] body;
    }

    public Backend() throws IOException {
      // Port 0 lets the system choose a free port, which url reads back.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.uri = exchange.getRequestURI().toString();
        request.headers = exchange.getRequestHeaders();
        request.body = exchange.getRequestBody().readAllBytes();
        requests.add(request);
        // delay is consumed by one request and reset, so only the next request waits; delay 3000
        // slows a first call but not its retry.
        long wait = delay;
        delay = 0;
        try {
          Thread.sleep(wait);
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
        byte[] answer = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        // A length of 0 makes HttpServer send the body chunked; otherwise the exact byte count is
        // declared. status, body and contentType are read per request, so tests may change them
        // between calls.
        exchange.sendResponseHeaders(status, chunked ? 0 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
      });
      // Each exchange runs on a pool thread, so a delayed answer does not hold up other requests.
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
    }

    public String url() {
      return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
      // stop(0) closes at once without waiting for exchanges still in progress.
      server.stop(0);
    }
  }
}
