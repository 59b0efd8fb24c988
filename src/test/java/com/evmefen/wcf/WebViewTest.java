/*
 * Robolectric tests for the RCTWKWebView view and WebViewModule, driven through the
 * UIManagerModule as JavaScript would drive them. render creates a view with an optional source
 * prop, and view idles the main looper until a UI block has resolved it. The EngineWebView shadow
 * stands in for the engine: it counts loadUrl calls and hands out a BaseInputConnection for the
 * app's wrapper. The module's tag and pool outlast a test, so tearDown clears both and runs the
 * main looper so the queued destroys happen before the next test.
 */
package com.evmefen.wcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evmefen.wcf.webserver.WebServer;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The RCTWKWebView component and the WKWebViewManager module, used as JavaScript uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.EngineWebView.class)
public class WebViewTest {

  /** The engine's part: an input connection while an editable field has the focus; it counts loads. */
  @Implements(WebView.class)
  public static class EngineWebView extends ShadowWebView {
    /**
     * The WebView behind this shadow, given as the view of the input connection.
     */
    @RealObject WebView real;
    /**
     * Counts loadUrl calls on this instance, so a test can prove a pooled view was not loaded
     * again.
     */
    int loads;

    @Implementation
    @Override
    protected void loadUrl(String url) {
      loads++;
      super.loadUrl(url);
    }

    @Implementation
    protected InputConnection onCreateInputConnection(EditorInfo outAttrs) {
      return new BaseInputConnection(real, false);
    }
  }

  private ReactContext context;
  private WebViewModule module;
  private UIManagerModule uiManager;
  /**
   * Each render takes the next tag, so nextTag - 1 is always the tag of the last rendered view.
   */
  private int nextTag = 10;

  @Before
  public void setUp() {
    context = App.start();
    module = context.getNativeModule(WebViewModule.class);
    uiManager = context.getNativeModule(UIManagerModule.class);
  }

  @After
  public void tearDown() {
    module.setCustomUserAgentTag(null);
    module.resetWebViewPool(null);
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /** Renders an RCTWKWebView as JavaScript does; gives its tag. */
  private int render(String uri) {
    int tag = nextTag++;
    HashMap<String, Object> props = new HashMap<>();
    // A null uri leaves the source prop out altogether rather than passing a null uri.
    if (uri != null) {
      props.put("source", new HashMap<>(Map.of("uri", uri)));
    }
    // The 1 is the root view tag given to createView.
    uiManager.createView(tag, "RCTWKWebView", 1, new ReadableNativeMap(props));
    return tag;
  }

  private View view(int tag) {
    View[] found = new View[1];
    // The UI block runs on the main looper, so the test idles it until the block has stored the
    // view; found is an array because the lambda cannot assign a local.
    uiManager.addUIBlock(manager -> found[0] = manager.resolveView(tag));
    App.idleUntil(() -> found[0] != null);
    return found[0];
  }

  private WebView webView(int tag) {
    // The rendered view is a container; the WebView inside it is found by its id.
    return view(tag).findViewById(R.id.webview);
  }

  @Test
  public void aViewLoadsItsSourceWithTheUserAgentTagAndSessionToken() {
    module.setCustomUserAgentTag("tag");
    WebView webView = webView(render("http://localhost:8090/index.html"));
    assertEquals("http://localhost:8090/index.html", shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertSame(WebViewClient.class, shadowOf(webView).getWebViewClient().getClass());
    String userAgent = webView.getSettings().getUserAgentString();
    // The user agent ends with the custom tag and then the session token, a form that
    // sessionIdByUserAgent parses back to the same token.
    assertTrue(userAgent, userAgent.endsWith(" tag webServerSessionToken=" + WebServer.getWebServerSessionToken()));
    assertEquals(WebServer.getWebServerSessionToken(), com.evmefen.wcf.commons.Utilities.sessionIdByUserAgent(userAgent));
  }

  @Test
  public void namedViewsArePooledAndReset() {
    // Naming the current web view before a render makes the next render for that name reuse the
    // pooled view.
    module.setCurrentWebView("a");
    View first = view(render("http://localhost/a"));
    FrameLayout parent = new FrameLayout(context);
    parent.addView(first);
    module.setCurrentWebView("a");
    View second = view(render("http://localhost/a"));
    // The second render gives the same View, detached from the parent it was added to, and its
    // WebView was loaded only once.
    assertSame(first, second);
    assertNull(second.getParent());
    assertEquals(1, ((EngineWebView) Shadow.extract(webView(nextTag - 1))).loads);
    // Without a name set again, two renders give two different views.
    assertNotSame(view(render(null)), view(render(null)));

    WebView pooled = second.findViewById(R.id.webview);
    // Resetting one name destroys its WebView, clears its client and empties the container once
    // the main looper runs; that name then gives a new view.
    module.resetWebViewPool("a");
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(shadowOf(pooled).wasDestroyCalled());
    assertNull(shadowOf(pooled).getWebViewClient());
    assertEquals(0, ((FrameLayout) second.findViewById(R.id.webViewContainer)).getChildCount());
    module.setCurrentWebView("a");
    assertNotSame(second, view(render(null)));

    module.setCurrentWebView("b");
    WebView b = webView(render(null));
    // A null name resets every pooled view, here the one named b.
    module.resetWebViewPool(null);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(shadowOf(b).wasDestroyCalled());
  }

  @Test
  public void evaluateJavaScriptAnswersWithTheEnginesValue() {
    int tag = render(null);
    App.Result byTag = new App.Result();
    // The promise by tag resolves only when the engine's callback gives a value, fed by hand here
    // through the shadow.
    module.evaluateJavaScript(tag, "1+1", byTag);
    WebView webView = webView(tag);
    assertEquals("1+1", shadowOf(webView).getLastEvaluatedJavascript());
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
    assertEquals("2", byTag.await().value);

    module.setCurrentWebView("named");
    WebView named = webView(render(null));
    App.Result byName = new App.Result();
    // By name the evaluation reaches the engine later, so the test idles until the engine has a
    // callback.
    WebViewModule.evaluateJavaScriptOnWebViewName("named", "document.title", byName);
    App.idleUntil(() -> shadowOf(named).getLastEvaluatedJavascriptCallback() != null);
    assertEquals("document.title", shadowOf(named).getLastEvaluatedJavascript());
    shadowOf(named).getLastEvaluatedJavascriptCallback().onReceiveValue("\"T\"");
    assertEquals("\"T\"", byName.await().value);

    App.Result unknown = new App.Result();
    // An unknown name rejects with code -1 and logs a warning under the tag WebViewModule that
    // names it.
    WebViewModule.evaluateJavaScriptOnWebViewName("unknown", "1", unknown);
    assertEquals("-1", unknown.await().code);
    ShadowLog.LogItem warning = ShadowLog.getLogsForTag("WebViewModule").stream().filter(l -> l.type == Log.WARN).findFirst().get();
    assertTrue(warning.msg.contains("unknown"));
  }

  @Test
  public void cookies() {
    App.Result none = new App.Result();
    WebViewModule.getCookies("http://example.com/", none);
    // getCookies gives an array of name/value maps, empty when CookieManager holds nothing for the
    // URL; two setCookie calls give two entries in that order.
    assertEquals(Collections.emptyList(), ((ReadableArray) none.value).toArrayList());

    CookieManager.getInstance().setCookie("http://example.com/", "a=1");
    CookieManager.getInstance().setCookie("http://example.com/", "b=2");
    App.Result some = new App.Result();
    WebViewModule.getCookies("http://example.com/", some);
    assertEquals(Arrays.asList(Map.of("name", "a", "value", "1"), Map.of("name", "b", "value", "2")),
        ((ReadableArray) some.value).toArrayList());

    WebViewModule.deleteAllCookies();
    // After deleteAllCookies the manager gives null, not an empty string.
    assertNull(CookieManager.getInstance().getCookie("http://example.com/"));
  }

  @Test
  public void keysTypedInTheViewReachJavaScript() {
    WebView webView = webView(render(null));
    // The view's input connection is the app's wrapper around the shadow's BaseInputConnection.
    WebInputConnectionWrapper connection = (WebInputConnectionWrapper) webView.onCreateInputConnection(new EditorInfo());
    connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    // A key-down sent through it reaches JavaScript as an EventWebViewKey event carrying the key
    // code.
    assertEquals(Arrays.asList(KeyEvent.KEYCODE_A), App.events(context, "EventWebViewKey"));

    // deleteSurroundingText is refused until deletion is enabled, and enabling it allows a single
    // deletion only.
    assertFalse(connection.deleteSurroundingText(1, 0));
    connection.setDeleteEnabled(true);
    assertTrue(connection.deleteSurroundingText(1, 0));
    assertFalse(connection.deleteSurroundingText(1, 0));
  }
}
