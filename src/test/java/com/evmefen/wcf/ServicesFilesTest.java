/*
 * Tests the Services module's file work, background uploads, web debugging and exit through the
 * calls JavaScript makes, against a loopback Backend whose host and "api" base context are set in
 * setUp. Outcomes are read from the App.Result promise or as device events through App.events.
 * Uploads also need the test to run the Upload Service by hand from the intent the module asked
 * Android to start, and a WebView shadow records whether debugging was enabled from the main
 * thread.
 */
package com.evmefen.wcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.webkit.WebView;

import com.evmefen.wcf.services.ServiceCommandManager;
import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.gotev.uploadservice.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

/** The "Services" module's files, uploads and misc, called as JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicesFilesTest.DebuggingWebView.class)
public class ServicesFilesTest {

  /** Records what the web engine is told about debugging, and on which thread. */
  @Implements(WebView.class)
  public static class DebuggingWebView extends ShadowWebView {
    /**
     * null until setWebContentsDebuggingEnabled is called, which lets the debugging test tell "not
     * yet called" from a recorded answer.
     */
    static Boolean enabledOnMainThread;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
      // true only when debugging is enabled while on the main looper; enabling from another thread
      // records false.
      enabledOnMainThread = enabled && android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
    }
  }

  private ReactContext context;
  private ServicesModule services;
  private App.Backend backend;

  @Before
  public void setUp() throws Exception {
    context = App.start();
    services = context.getNativeModule(ServicesModule.class);
    backend = new App.Backend();
    // Requests in this class go to the backend under "api", e.g. "upload" reaches /api/upload.
    services.setServerHost(backend.url());
    services.setBaseContext("api");
  }

  @After
  public void tearDown() {
    backend.close();
  }

  /**
   * Content is written as UTF-8; the ASCII text used here makes byte counts equal character
   * counts, which the Content-Length checks rely on.
   */
  private static File file(String content) throws Exception {
    File file = File.createTempFile("part", ".txt");
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private App.Result prepare(Map<String, Object> body) {
    App.Result result = new App.Result();
    // The parts are passed under "body"; the promise resolves with a map holding "url" and
    // "boundary".
    services.prepareMultipartFormDataFile(App.map("body", body), result);
    return result;
  }

  @Test
  public void multipartFileHoldsEveryPartUnderTheBoundary() throws Exception {
    Map<String, Object> body = new HashMap<>();
    body.put("plain", "v");
    body.put("nothing", null);
    // Field parts carry their own names and values; the 3.0 value is checked below as written "3".
    body.put("fields", new ArrayList<>(Arrays.asList(new HashMap<>(Map.of("name", "f1", "value", "a")), new HashMap<>(Map.of("name", "f2", "value", 3.0)))));
    body.put("meta", new HashMap<>(Map.of("k", "v")));
    body.put("attachments", new ArrayList<>(Arrays.asList(
        new HashMap<>(Map.of("name", "doc", "file", "a.txt", "path", file("file text").getPath(), "mime", "text/plain")),
        new HashMap<>(Map.of("name", "gone", "file", "b.txt", "path", "/no/such/file", "mime", "text/plain")))));
    body.put("content", new HashMap<>(Map.of("value", "hello", "options", new HashMap<>(Map.of("contentType", "text/csv")))));
    body.put("attachmentOptions", new HashMap<>(Map.of("value", "x")));

    // value is read without await, so preparation must resolve before prepareMultipartFormDataFile
    // returns.
    Map<?, ?> prepared = (Map<?, ?>) prepare(body).value;
    String text = new String(Files.readAllBytes(new File((String) prepared.get("url")).toPath()), StandardCharsets.UTF_8);
    assertTrue(text.startsWith("--" + prepared.get("boundary")));
    assertTrue(text.contains("name=\"plain\"\r\nContent-Length: 1\r\n\r\nv\r\n"));
    // A null value produces no part at all.
    assertFalse(text.contains("name=\"nothing\""));
    assertTrue(text.contains("name=\"f1\"\r\nContent-Length: 1\r\n\r\na\r\n"));
    // A whole double is written without its fraction: 3.0 becomes "3", one byte long.
    assertTrue(text.contains("name=\"f2\"\r\nContent-Length: 1\r\n\r\n3\r\n"));
    // Maps are written as JSON with a JSON content type; {"k":"v"} is 9 bytes.
    assertTrue(text.contains("name=\"meta\"\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: 9\r\n\r\n{\"k\":\"v\"}"));
    assertTrue(text.contains("name=\"doc\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\nContent-Length: 9\r\n\r\nfile text"));
    assertFalse(text.contains("filename=\"b.txt\""));
    // The attachment's part uses its name with a filename, so no plain "doc" field part may appear
    // as well.
    assertFalse(text.contains("name=\"doc\"\r\n"));
    assertFalse(text.contains("name=\"gone\""));
    // options.contentType replaces the JSON type while keeping the charset; "hello" is 5 bytes.
    assertTrue(text.contains("name=\"content\"\r\nContent-Type: text/csv; charset=utf-8\r\nContent-Length: 5\r\n\r\nhello"));
    // Without path or file this map is JSON-encoded like meta; {"value":"x"} is 13 bytes.
    assertTrue(text.contains("name=\"attachmentOptions\"\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: 13\r\n\r\n{\"value\":\"x\"}"));
  }

  @Test
  public void anEmptyMultipartBodyRejectsAndEmits() {
    App.Result result = prepare(new HashMap<>());
    // The rejection code is a string "-1", while the failure event's status stays the number -1.
    assertEquals("-1", result.code);
    assertEquals(-1, ((Map<?, ?>) App.events(context, "EventServiceCommandFailed").get(0)).get("status"));
  }

  @Test
  public void removeFile() throws Exception {
    File file = file("x");
    App.Result removed = new App.Result();
    services.removeFile(file.getPath(), removed);
    // Success resolves with the removed path.
    assertEquals(file.getPath(), removed.value);
    assertFalse(file.exists());

    App.Result missing = new App.Result();
    services.removeFile(file.getPath(), missing);
    // The second removal finds no file, rejects with "-1" and emits the only failure event of this
    // test.
    assertEquals("-1", missing.code);
    assertEquals(1, App.events(context, "EventServiceCommandFailed").size());
  }

  /** Starts an upload and plays the host's part: Android starting the Upload Service. */
  private int upload(String path, boolean notified) throws Exception {
    App.Result result = new App.Result();
    services.executeBackgroundUpload("upload", App.map("method", "PUT", "path", path,
        "headers", new HashMap<>(Map.of("X-Test", "yes")), "uploadNotification", notified), result);
    // The module asks Android to start the Upload Service; Robolectric records that intent instead
    // of running it, so it is fetched here and run by hand.
    Application app = (Application) ServiceCommandManager.instance(context).getContext().getApplicationContext();
    Intent started = shadowOf(app).getNextStartedService();
    System.gc(); // as Android may, before the service runs

    // create then startCommand runs the service's own start path with the recorded intent, using
    // flags 0 and start id 1.
    Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
    // The promise resolves with a numeric upload id before the upload finishes; callers compare
    // its string form with the "id" of upload events.
    return (Integer) result.value;
  }

  @Test
  public void backgroundUploadSendsTheFileAndReportsProgressAndSuccess() throws Exception {
    backend.body = "{\"ok\":true}";
    String id = String.valueOf(upload(file("upload body").getPath(), true));
    // Upload events arrive asynchronously, so the looper is idled until a success is emitted.
    App.idleUntil(() -> !App.events(context, "EventServiceCommandUploadSucceeded").isEmpty());

    App.Backend.Request request = backend.requests.get(0);
    assertEquals("PUT", request.method);
    // Path "upload" under base context "api" gives /api/upload.
    assertEquals("/api/upload", request.uri);
    assertEquals("yes", request.headers.getFirst("X-Test"));
    assertEquals("upload body", new String(request.body, StandardCharsets.UTF_8));
    // Only the first progress event is checked.
    assertEquals(id, ((Map<?, ?>) App.events(context, "EventServiceCommandUploadProgress").get(0)).get("id"));
    Map<?, ?> succeeded = (Map<?, ?>) App.events(context, "EventServiceCommandUploadSucceeded").get(0);
    assertEquals(id, succeeded.get("id"));
    assertEquals(200, succeeded.get("responseCode"));
    // The JSON answer {"ok":true} is delivered parsed into a map, not as text.
    assertEquals(Map.of("ok", true), succeeded.get("responseData"));
    NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    // With uploadNotification true at least one notification is posted.
    assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  @Test
  public void backgroundUploadFailures() throws Exception {
    // A 500 answer counts as a failed upload and its event carries responseCode 500.
    backend.status = 500;
    upload(file("x").getPath(), false);
    App.idleUntil(() -> !App.events(context, "EventServiceCommandUploadFailed").isEmpty());
    assertEquals(500, ((Map<?, ?>) App.events(context, "EventServiceCommandUploadFailed").get(0)).get("responseCode"));

    // A missing file also fails, reported with an "error" entry; the wait counts two failures
    // because the first one of this test stays recorded.
    String id = String.valueOf(upload("/no/such/file", false));
    App.idleUntil(() -> App.events(context, "EventServiceCommandUploadFailed").size() == 2);
    Map<?, ?> failed = (Map<?, ?>) App.events(context, "EventServiceCommandUploadFailed").get(1);
    assertEquals(id, failed.get("id"));
    assertTrue(failed.containsKey("error"));
  }

  @Test
  public void cancelBackgroundUpload() throws Exception {
    App.Result started = new App.Result();
    // Here the service is never run, and cancelling the returned id still resolves with that same
    // id.
    services.executeBackgroundUpload("upload", App.map("method", "PUT", "path", file("x").getPath()), started);
    App.Result cancelled = new App.Result();
    services.cancelBackgroundUpload((Integer) started.value, cancelled);
    assertEquals(started.value, cancelled.value);

    App.Result unknown = new App.Result();
    // An unknown id rejects with code "-1" and the id as the message.
    services.cancelBackgroundUpload(999, unknown);
    assertEquals("-1", unknown.code);
    assertEquals("999", unknown.message);
  }

  @Test
  public void exitAndWebDebugging() {
    services.setWebDebuggingEnabled(true);
    // Enabling is posted to the main looper, so nothing is recorded until the looper is idled.
    assertNull(DebuggingWebView.enabledOnMainThread);
    App.idleUntil(() -> DebuggingWebView.enabledOnMainThread != null);
    assertTrue(DebuggingWebView.enabledOnMainThread);

    services.exit();
    // ShadowProcess records the kill of the current process instead of performing it.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
