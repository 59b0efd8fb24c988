/*
 * Provides the pooled web view component: views come from WebViewModule, and the source prop loads
 * a uri into the web view found inside that container. ReactWebView sets itself up in its
 * constructor and wraps each input connection so key codes reach JavaScript as device events under
 * EVENT_WEB_VIEW_KEY.
 */
package com.evmefen.wcf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evmefen.wcf.webserver.WebServer;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * The "RCTWKWebView" component: its views are the containers of WebViewModule's pool, each
 * holding a ReactWebView.
 */
public class WebViewManager extends SimpleViewManager<View> {

    protected static final String REACT_CLASS = "RCTWKWebView";
    public static final String EVENT_WEB_VIEW_KEY = "EventWebViewKey";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        // Views are not built here but taken from WebViewModule, so setSource must find the web
        // view inside whatever container it returns.
        return WebViewModule.getWebView(reactContext);
    }

    /**
     * A pooled view that already shows the uri is not loaded again.
     */
    @ReactProp(name = "source")
    public void setSource(View view, ReadableMap source) {
        // The prop handler assumes the container holds a view with id webview.
        WebView webView = view.findViewById(R.id.webview);
        if (source != null && source.hasKey("uri")) {
            String uri = source.getString("uri");
            // A null source, a missing "uri" key or a null uri leave the view as it is.
            if (uri != null && !uri.equals(webView.getUrl())) {
                webView.loadUrl(uri);
            }
        }
    }

    /**
     * Keeps navigation inside the view, tells the local web server its session token through the
     * user agent and reports the keys typed in it to JavaScript.
     */
    static class ReactWebView extends WebView implements InputConnectionListener {

        public ReactWebView(ThemedReactContext reactContext) {
            super(reactContext);
            getSettings().setJavaScriptEnabled(true);
            setWebViewClient(new WebViewClient());
            String userAgent = getSettings().getUserAgentString();
            // A null tag adds nothing, so the agent then ends with only the session token part.
            if (WebViewModule.getCustomUserAgentTag() != null) {
                userAgent += " " + WebViewModule.getCustomUserAgentTag();
            }
            // The token is read once, when the view is constructed; this class does not update the
            // user agent later.
            getSettings().setUserAgentString(userAgent + " webServerSessionToken=" + WebServer.getWebServerSessionToken());
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection connection = super.onCreateInputConnection(outAttrs);
            // A null connection from super is passed on unchanged; otherwise the wrapper gets this
            // view as its listener, which is how onKeyEvent receives the codes.
            return connection == null ? null : new WebInputConnectionWrapper(connection, this);
        }

        @Override
        public void onKeyEvent(int code) {
            ((ReactContext) getContext()).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_WEB_VIEW_KEY, code);
        }

        public void cleanupCallbacksAndDestroy() {
            // The client is detached before destroy is called.
            setWebViewClient(null);
            destroy();
        }
    }
}
