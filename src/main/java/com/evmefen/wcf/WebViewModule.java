/*
 * Exposes React Native bridge methods, under the JavaScript name "WKWebViewManager", that run
 * JavaScript in web views, read and clear WebView cookies, and manage a static pool of web view
 * containers keyed by name. The static fields are shared by every module instance and by
 * getWebView. setCurrentWebView stores a name, and the next getWebView call either reuses the
 * pooled container under that name or inflates a new one and pools it. That call then clears the
 * name, so each name set applies to one view creation only. evaluateJavaScriptOnWebViewName and
 * resetWebViewPool work on pooled containers, while evaluateJavaScript finds its view by React
 * view tag; all WebView calls are posted to the UI thread.
 */
package com.evmefen.wcf;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.evmefen.wcf.commons.EOMLog;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import java.net.HttpCookie;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A module which provides several basic functions commonly needed when
 * working with a WebView:
 * <p>
 * - evaluateJavaScript(viewTag, javascript): run JavaScript from a string
 * - evaluateJavaScriptOnWebViewName(webViewName, javascript): run JavaScript on a pooled WebView
 * - getCookies(uri): get all cookies by url
 * - deleteAllCookies(): clear all WebView cookies
 * - setCurrentWebView(webViewName)
 * - resetWebViewPool(webViewName)
 */
public class WebViewModule extends ReactContextBaseJavaModule {

    private static final String TAG = "WebViewModule";

    /**
     * Maps a pool name to the inflated container layout, not to the WebView; the web view inside
     * is found through R.id.webview. The synchronized wrapper makes single get, put and remove
     * calls atomic, but iteration still needs the map's lock, as taken in resetWebViewPool.
     */
    private static Map<String, View> mWebViewPool = Collections.synchronizedMap(new HashMap<String, View>());
    /**
     * Read and then reset to null by the next getWebView call, so a name set here affects at most
     * one created view.
     */
    private static String mCurrentWebView;
    /**
     * Stays null until setCustomUserAgentTag is called; it is only read back through
     * getCustomUserAgentTag.
     */
    private static String mCustomUserAgentTag;

    public WebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WKWebViewManager";
    }

    @ReactMethod
    public void evaluateJavaScript(int viewTag, final String js, final Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        // Queued as a UI block so the tag is resolved by the native view hierarchy on the UI
        // thread, where WebView methods must be called.
        context.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                View view = nativeViewHierarchyManager.resolveView(viewTag);
                // The tag resolves to the container layout; the script runs in its child with id
                // webview, which is cast to ReactWebView.
                view = view.findViewById(R.id.webview);
                WebView webView = (WebViewManager.ReactWebView) view;
                // The promise is resolved only from this callback, with the script result in the
                // JSON-encoded form evaluateJavascript delivers, e.g. "\"abc\"" for a string
                // result or "null" for undefined.
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        promise.resolve(s);
                    }
                });
            }
        });
    }

    @ReactMethod
    public static void evaluateJavaScriptOnWebViewName(String webViewName, final String js, final Promise promise) {
        // The pool lookup happens on the calling thread; only the evaluation is posted to the main
        // looper, because WebView methods must run on the UI thread.
        View webviewContainer = mWebViewPool.get(webViewName);
        if (webviewContainer != null) {
            final WebView webView = webviewContainer.findViewById(R.id.webview);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            promise.resolve(s);
                        }
                    });
                }
            });
        } else {
            EOMLog.w(TAG, "WebView with name " + webViewName + " not found in WebView Pool");
            // A name that is not pooled rejects with error code "-1" instead of leaving the
            // promise pending.
            promise.reject(String.valueOf(-1), "WebView with name " + webViewName + " not found in WebView Pool");
        }
    }

    @ReactMethod
    public static void getCookies(String uri, Promise promise) {
        // getCookie yields a single header-style string such as "a=1; b=2", or null when the uri
        // has no cookies.
        String cookie = CookieManager.getInstance().getCookie(uri);
        WritableArray result = Arguments.createArray();
        if (cookie != null && !cookie.isEmpty()) {
            // "a=1; b=2": each pair is parsed alone, since HttpCookie.parse keeps only the first.
            for (String pair : cookie.split(";")) {
                List<HttpCookie> cookies = HttpCookie.parse(pair.trim());
                for (HttpCookie httpCookie : cookies) {
                    WritableMap cookieMap = Arguments.createMap();
                    cookieMap.putString("name", httpCookie.getName());
                    cookieMap.putString("value", httpCookie.getValue());
                    result.pushMap(cookieMap);
                }
            }
        }
        // Always resolves: with one {name, value} map per cookie, or an empty array when there are
        // none.
        promise.resolve(result);
    }

    @ReactMethod
    public static void deleteAllCookies() {
        // Removal is asynchronous; the method returns before it completes, and nothing is reported
        // back to JavaScript.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                EOMLog.d(TAG, "All cookies removed");
            }
        });
    }

    @ReactMethod
    public void setCurrentWebView(String webViewName) {
        // Only records the name; the pool is read or filled on the next getWebView call.
        mCurrentWebView = webViewName;
    }

    @ReactMethod
    public void setCustomUserAgentTag(String userAgentTag) {
        mCustomUserAgentTag = userAgentTag;
    }

    /**
     * Destroys the ReactWebView inside a pooled container and empties its parent group on the main
     * thread. A null container, or one without a web view, is ignored.
     */
    private void resetWebView(View webViewContainer) {
        if (webViewContainer != null) {
            final WebViewManager.ReactWebView rWebView = webViewContainer.findViewById(R.id.webview);
            if (rWebView != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        rWebView.cleanupCallbacksAndDestroy();
                        // The parent is the webViewContainer group that getWebView added the web
                        // view to, so removeAllViews detaches it from that container.
                        ViewGroup container = (ViewGroup) rWebView.getParent();
                        container.removeAllViews();
                    }
                });
            }
        }
    }

    /**
     * With a name, only that entry is reset and removed; an unknown name passes null to
     * resetWebView, which ignores it. With null, every pooled container is reset and the pool is
     * emptied.
     */
    @ReactMethod
    public void resetWebViewPool(String webViewName) {
        if (webViewName != null) {
            EOMLog.d(TAG, "Removing WebView " + webViewName + " from pool");
            View view = mWebViewPool.get(webViewName);
            resetWebView(view);
            // The entry is removed at once, while destruction is only posted, so the pool no
            // longer holds it before the web view is actually destroyed.
            mWebViewPool.remove(webViewName);
            return;
        }

        EOMLog.d(TAG, "Resetting WebView pool");
        // Iterating the values of a synchronized map needs the map's lock; without it a concurrent
        // put or remove could throw ConcurrentModificationException.
        synchronized (mWebViewPool) {
            for (View v : mWebViewPool.values()) {
                resetWebView(v);
            }

            //remove all reference to the webview
            mWebViewPool.clear();
        }
    }

    /**
     * Returns the pulldown_webview container with a ReactWebView of id webview inside, either
     * taken from the pool under mCurrentWebView or newly built.
     */
    public static View getWebView(ThemedReactContext reactContext) {
        View view = null;

        ViewParent parent;

        if (mCurrentWebView != null) {
            view = mWebViewPool.get(mCurrentWebView);
        }

        if (view != null) {

            EOMLog.d(TAG, "Reusing webView " + mCurrentWebView + " from pool");

            // A reused container may still be attached to its previous screen. Android refuses to
            // add a view that already has a parent, so it is detached here first.
            parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) parent;
                container.removeView(view);
            }
        } else {
            LayoutInflater inflater = LayoutInflater.from(reactContext);
            // Inflated without a root so the caller can attach it wherever it is needed.
            view = inflater.inflate(R.layout.pulldown_webview, null, false);

            WebViewManager.ReactWebView webView = new WebViewManager.ReactWebView(reactContext);
            ViewGroup container = view.findViewById(R.id.webViewContainer);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(layoutParams);
            // This id is how evaluateJavaScript, evaluateJavaScriptOnWebViewName and resetWebView
            // find the web view inside the container.
            webView.setId(R.id.webview);

            container.addView(webView);

            //the web view will be added to the pool only if it has a name.
            if (mCurrentWebView != null) {
                EOMLog.d(TAG, "Adding webView " + mCurrentWebView + " into the pool");
                mWebViewPool.put(mCurrentWebView, view);
            }
        }

        // Cleared on both paths, so a later call without a new setCurrentWebView builds a fresh,
        // unpooled container.
        mCurrentWebView = null;

        return view;
    }

    public static String getCustomUserAgentTag() {
        return mCustomUserAgentTag;
    }

}
