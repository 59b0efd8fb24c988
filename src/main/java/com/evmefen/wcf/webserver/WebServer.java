/*
 * A local HTTP server that hands every GET and POST request to the ServiceCommandManager's raw
 * cached execution and relays the result back to the caller. start makes a random 32-letter
 * session token, stores it as a localhost cookie, registers one callback for all paths and then
 * listens on the port. A request is served only if its User-Agent or Cookie header yields that
 * token. Request headers are copied with "localhost:port" replaced by the manager's default host,
 * and JSON bodies are passed on as text. Response headers are rewritten before the body is sent.
 */
package com.evmefen.wcf.webserver;

import android.content.Context;
import android.webkit.CookieManager;

import com.evmefen.wcf.commons.EOMLog;
import com.evmefen.wcf.commons.Utilities;
import com.evmefen.wcf.services.RawServiceCommandResponseDelegate;
import com.evmefen.wcf.services.ServiceCommandConstants;
import com.evmefen.wcf.services.ServiceCommandManager;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebServer {
	private static final String TAG = "WebServer";
	
	private final int mPort;
	private final Context mContext;
	
	private static WebServer instance;
	
	/**
	 * Returns the first instance created; on later calls the context and port are ignored, even if
	 * they differ.
	 */
	public static synchronized WebServer instance(Context context, int port) {
		if(instance==null) {
			instance = new WebServer(context, port);
		}
		return instance;
	}

	/**
	 * Static, so every WebServer shares it; each start call replaces it and sets the cookie again,
	 * so earlier tokens stop matching.
	 */
	private static String mWebServerSessionToken;
	private String mLocalHostNoProtocol;
	
	public WebServer(Context context, int port) {
		mPort = port;
		mContext = context;
		// Used as a regular expression in replaceAll when header values are rewritten; for
		// example, port 8080 gives "localhost:8080".
		mLocalHostNoProtocol = "localhost:"+mPort;
	}

	private void setLocalhostCookie(String webServerSessionToken) {
		// Stored in the shared WebView cookie store so WebView requests to localhost send the
		// token back; cookie matching ignores the port.
		CookieManager.getInstance().setCookie("http://localhost/", "webServerSessionToken="+webServerSessionToken);
	}
	
	public void start(){
		AsyncHttpServer server = new AsyncHttpServer();
		mWebServerSessionToken = Utilities.randomAlphaString(32);
		setLocalhostCookie(mWebServerSessionToken);

		WebServerRequestCallback serverRequestCallback = new WebServerRequestCallback();

		// The non-greedy ".*?" matches any path, so this one callback serves every GET and POST.
		server.post(".*?", serverRequestCallback);
        server.get(".*?", serverRequestCallback);

		server.listen(mPort);
	}
	
	public static String getWebServerSessionToken() {
		return mWebServerSessionToken;
	}
	
	
	private class WebServerRequestCallback implements HttpServerRequestCallback{
		
		@Override
		public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
			final Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("method", request.getMethod());

			Map<String, String> headers = new HashMap<String, String>();
			// Starts false and becomes true only on a match, so a request with neither header, or
			// one made before start, is refused.
			boolean valid = false;
			for (NameValuePair nameValuePair : request.getHeaders().getMultiMap()) {
				// the session token may arrive either in the user agent or in a cookie
				if(mWebServerSessionToken!=null) {
					if(nameValuePair.getName().equalsIgnoreCase("user-agent")) {
						String sessionToken = Utilities.sessionIdByUserAgent(nameValuePair.getValue());
						if(sessionToken!=null && sessionToken.equals(mWebServerSessionToken)) {
							valid = true;
						}
					} else if(nameValuePair.getName().equalsIgnoreCase("cookie")) {
						String webServerSessionToken = Utilities.sessionIdByCookie(nameValuePair.getValue());
						if(webServerSessionToken!=null && webServerSessionToken.equals(mWebServerSessionToken)) {
							valid = true;
						}
					}
				}
				// A gzip Content-Encoding header is left out of the forwarded headers, though the
				// token check above has already run for it.
				if(nameValuePair.getName().equalsIgnoreCase("content-encoding") && nameValuePair.getValue().equalsIgnoreCase("gzip")){
					continue;
				}
				// For example, "Host: localhost:8080" becomes the manager's default host, so the
				// forwarded request names that host and not this server.
				String value = nameValuePair.getValue().replaceAll(mLocalHostNoProtocol, ServiceCommandManager.instance(mContext).getDefaultHostNoProtocol());
				headers.put(nameValuePair.getName(), value);
				EOMLog.d(TAG, "request header "+nameValuePair.getName());
			}
			parameters.put("headers", headers);
			
			// Only a JSON object body is forwarded, as its string form; any other body type is
			// logged and dropped, and the request still goes on without a body.
			if(request.getBody()!=null && request.getBody().get()!=null){
				if(request.getBody().get() instanceof JSONObject){
					parameters.put("body", request.getBody().get().toString() );
				}else{
					EOMLog.w(TAG, "Unsupported request body type "+request.getBody().get());
				}
			}
			// second token of the request line is the requested uri
			String uri = request.toString().split(" ")[1];
			
			EOMLog.d(TAG, "onRequest "+request.toString());
			
			// A rejected request gets the Unauthorized status, with that code as the body text,
			// and never reaches the manager.
			if(!valid) {
				EOMLog.e(TAG, "WebServer session not verified");
				response.code(ServiceCommandConstants.HTTPErrorStatusCode.Unauthorized);
				response.send(String.valueOf(ServiceCommandConstants.HTTPErrorStatusCode.Unauthorized));
			} else {
				// The response is finished only inside this delegate, so each of its paths must
				// call a send method.
				ServiceCommandManager.instance(mContext).executeRawCache(uri, parameters, null, new RawServiceCommandResponseDelegate() {
	
					@Override
					public void onSuccess(int httpCode, int statusCode, byte[] responseBody, Map<String,String> headers) {
						EOMLog.d(TAG, "executeRaw onSuccess "+statusCode);
						// The statusCode argument, not httpCode, becomes the status sent to the
						// client.
						response.code(statusCode);
						for (Map.Entry<String,String> entry : headers.entrySet()) {
							// Gzip and chunked encodings are dropped because the body is sent
							// whole with its own length.
							if ((entry.getKey().equalsIgnoreCase("content-encoding") && entry.getValue().contains("gzip")) || entry.getKey().equalsIgnoreCase("transfer-encoding") && entry.getValue().contains("chunked")) {
								// encoding headers are not forwarded
							} else if (entry.getKey().equalsIgnoreCase("content-length")) {
								// a 304 without a cached entry has no body
								String length = String.valueOf(responseBody == null ? 0 : responseBody.length);
								// The length is worked out from the body actually sent; for
								// example, a null body gives "0" whatever the upstream header
								// said.
								response.getHeaders().add(entry.getKey(), length);
								EOMLog.d(TAG, "response header " + entry.getKey() + " " + length);
							} else if (entry.getKey().equalsIgnoreCase("connection") && entry.getValue().equalsIgnoreCase("keep-alive")) {
								// The keep-alive Connection header is kept, but its value is sent
								// empty.
								response.getHeaders().add(entry.getKey(), "");
								EOMLog.d(TAG, "response header " + entry.getKey() + " ");
							} else {
								// The same substitution as for request headers: any
								// "localhost:port" in the value becomes the default host.
								String value = entry.getValue().replaceAll(mLocalHostNoProtocol, ServiceCommandManager.instance(mContext).getDefaultHostNoProtocol());
								response.getHeaders().add(entry.getKey(), value);
								EOMLog.d(TAG, "response header " + entry.getKey() + " ");
							}
						}
						// A null or empty body is sent as an empty string; otherwise the bytes are
						// streamed with their exact length, matching the rewritten Content-Length.
						if(responseBody != null && responseBody.length != 0){
							ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(responseBody);
							response.sendStream(byteArrayInputStream, responseBody.length);
						}else{
							response.send("");
						}
						
					}
	
					@Override
					public void onError(int httpCode, int statusCode, String responseBody) {
						EOMLog.d(TAG, "executeRaw onError " + statusCode +" "+responseBody);
						// On error, the status code and body text are passed on unchanged.
						response.code(statusCode);
						response.send(responseBody);
					}
	
				});
			}
		}
	}

}
