/*
 * Boots the app through MainActivity and checks the wiring the packages set up: the Services,
 * WKWebViewManager and WebServer modules exist, the RCTWKWebView component can be created, launch
 * options and the port reach the WebServer constants, and the local server answers on that port.
 */
package com.evmefen.mobile.swinglive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evmefen.wcf.App;
import com.evmefen.wcf.ServicesModule;
import com.evmefen.wcf.WebServerPackage;
import com.evmefen.wcf.WebViewModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launchingMainActivityBringsUpTheReactHostAndTheLocalWebServer() {
    ReactContext context = App.start();

    assertNotNull(context.getNativeModule(ServicesModule.class));
    assertEquals("Services", context.getNativeModule("Services").getName());
    assertEquals("WKWebViewManager", context.getNativeModule(WebViewModule.class).getName());
    assertNotNull(context.getNativeModule(UIManagerModule.class).createView(1, "RCTWKWebView", 1, App.map()));

    Map<String, Object> constants = ((ReactContextBaseJavaModule) context.getNativeModule("WebServer")).getConstants();
    // appStoreID is a launch option, copied into the constants by WebServerPackage's module.
    assertEquals("com.evmefen.mobile.swinglive.appstore", constants.get("appStoreID"));
    assertEquals(WebServerPackage.PORT, constants.get("port"));

    App.Http answer = App.request("GET", "http://localhost:" + constants.get("port") + "/hello", Collections.emptyMap(), null);
    // The request carries no headers, so no session token; a 401 answer shows the server on the
    // constant's port is listening and turns it away.
    assertEquals(401, answer.status);
  }
}
