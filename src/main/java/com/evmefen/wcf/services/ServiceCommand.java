/*
 * Builds and runs one HTTP call for a ServiceCommandManager: as a Volley byte request, as a
 * cache-aware wrapper around that request, or as a background binary upload. setOptions turns an
 * options map into the method, body, headers, base URL, file path and token settings that the
 * execute methods read later, so it has to run before them. executeRawCache uses the "policy"
 * entry of retryData to choose between the network and the manager's response cache. For the
 * OnlineFirst and CacheFirst policies, processRawServiceCommand stores network answers under a key
 * from cacheKey. When a call fails without any HTTP response, it falls back to a matching cached
 * entry. A Range request header is parsed once and the result is kept.
 */
package com.evmefen.wcf.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evmefen.wcf.commons.EOMLog;
import com.evmefen.wcf.commons.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import net.gotev.uploadservice.BinaryUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONObject;

public class ServiceCommand
{
    private static final String TAG = ServiceCommand.class.getSimpleName();
    /**
     * Volley method constant, GET unless setOptions maps POST, PUT or DELETE; its numeric value
     * also starts every cache key.
     */
    private int mMethod = Request.Method.GET;
    /**
     * Sent as UTF-8 bytes by getBody whatever the method, so the default empty string gives an
     * empty body.
     */
    private String mBody = "";
    private String mBodyContentType = "";
    /**
     * Only the relative part: getUrl joins it onto the base URL, but getUri and cacheKey parse
     * mUrl alone, so the base URL never enters a cache key.
     */
    protected String mUrl;
    /**
     * Null means the manager's shared base URL is used; set only by the baseUrl option.
     */
    private String mBaseUrl;
    /**
     * Local file path handed to setFileToUpload by executeBackgroundUpload.
     */
    private String mPath = "";
    /**
     * Set from startUpload; while it is non-null, cancelBackgroundUpload stops that upload.
     */
    private String mUploadId;
    // Upload Service keeps only a weak reference to the delegate: the request holds it while the
    // manager holds this command.
    private BinaryUploadRequest mUploadRequest;
    private Uri mUri;
    /**
     * Name and path are set only as a pair, when both are strings in the reuseToken option.
     */
    private String mTokenName;
    /**
     * A non-null path makes a JSON success response save a token read from the top-level key of
     * this name.
     */
    private String mTokenPath;
    /**
     * Passed back as the id argument of every delegate call, including replies served from the
     * cache.
     */
    private int mServiceId;
    /**
     * Parse result of the Range header; null until getHeaderByteRange first finds that header.
     */
    private ServiceCommandByteRange mRequestByteRange;
    private boolean mUploadNotification;
    /**
     * Written by parseNetworkResponse on the Volley side before onResponse reads it.
     */
    private int mResponseStatusCode;
    /**
     * When true, both Volley listeners clear the stored token after the call, and token saving is
     * skipped.
     */
    private boolean mTokenReset;

    /**
     * Replaced by Volley's header map of the latest response; onResponse looks up the lowercase
     * "content-type" key in it.
     */
    public Map<String, String> mResponseHeaders = new HashMap<>();
    /**
     * setOptions lowercases the keys, so lookups of "content-type" and "range" match whatever case
     * the caller used.
     */
    public Map<String, String> mRequestHeaders = new HashMap<>();
    protected ServiceCommandManager mServiceCommandManager;
    /**
     * executeRaw logs the "method" entry of this map, and executeBackgroundUpload passes that
     * entry straight to the upload request.
     */
    protected Map<String, Object> mOptions = new HashMap<>();

    public static final String OPTION_METHOD = "method";
    public static final String OPTION_HEADERS = "headers";
    public static final String OPTION_BODY = "body";
    public static final String OPTION_REUSE_TOKEN = "reuseToken";
    public static final String OPTION_BASE_URL = "baseUrl";
    public static final String OPTION_UPLOAD_NOTIFICATION = "uploadNotification";
    public static final String OPTION_PATH = "path";

    /**
     * Without options the command is a GET with an empty body against the manager's base URL.
     */
    public ServiceCommand(ServiceCommandManager serviceCommandManager, String url)
    {
        mUrl = url;
        this.mServiceCommandManager = serviceCommandManager;
    }

    public ServiceCommand(ServiceCommandManager serviceCommandManager, String url, Map<String, Object> options)
    {
        mUrl = url;
        this.mServiceCommandManager = serviceCommandManager;
        setOptions(options);

    }

    public String getBaseUrl()
    {
        if (mBaseUrl == null)
        {
            return ServiceCommandManager.getBaseUrl();
        }
        return mBaseUrl;
    }

    public String getUrl ()
    {
        // The relative URL is joined onto the per-command base URL, or onto the manager's when
        // none was given.
        return Utilities.concatenateUrlPaths(getBaseUrl(), mUrl);
    }

    /**
     * Each option is applied only when it is present with the expected type; anything else is
     * ignored, apart from a non-String body, which is logged. Fields whose option is missing keep
     * their values, and headers are added to the existing map, so a second call merges into the
     * first. The map itself must not be null.
     */
    public void setOptions (Map<String, Object> options)
    {
        Object method = options.get(OPTION_METHOD);
        if (method instanceof String)
        {
            // Uppercasing makes "post" work; any other verb, such as "PATCH", falls back to GET.
            switch (((String) method).toUpperCase())
            {
                case "POST":
                    mMethod = Request.Method.POST;
                    break;
                case "PUT":
                    mMethod = Request.Method.PUT;
                    break;
                case "DELETE":
                    mMethod = Request.Method.DELETE;
                    break;
                default:
                    mMethod = Request.Method.GET;
                    break;
            }
        }

        Object body = options.get(OPTION_BODY);
        if (body != null)
        {
            if (body instanceof String)
            {
                mBody = (String)body;
            }
            else {
                String typeName = body.getClass().toString();
                EOMLog.w (TAG, "Unhandled request options Body type " + typeName);
            }
        }

        Object reuseToken = options.get(OPTION_REUSE_TOKEN);
        if (reuseToken instanceof Map)
        {
            Object reset = ((Map<String, Object>)reuseToken).get("reset");
            // Only a Boolean true sets the flag; a missing or false reset leaves any earlier
            // setting.
            if (reset instanceof Boolean && (Boolean)reset)
            {
                mTokenReset = true;
            }
            Object name = ((Map<String, Object>)reuseToken).get("name");
            if (name instanceof String)
            {
                Object path = ((Map<String, Object>)reuseToken).get("path");
                if (path instanceof String)
                {
                    // Any stored token is cleared here, when the options are set and before the
                    // request runs.
                    mServiceCommandManager.resetToken();
                    mTokenName = (String)name;
                    mTokenPath = (String)path;
                }
            }
        }

        Object baseUrl = options.get(OPTION_BASE_URL);
        if (baseUrl instanceof String)
        {
            // The normalized value replaces the manager's base URL for this command only.
            mBaseUrl = Utilities.normalizeUrlSlashes((String) baseUrl);
        }

        Object objectPath = options.get(OPTION_PATH);
        if (objectPath instanceof String)
        {
            mPath = (String) objectPath;
        }

        Object uploadNotification = options.get(OPTION_UPLOAD_NOTIFICATION);
        if (uploadNotification instanceof Boolean)
        {
            mUploadNotification = (Boolean)uploadNotification;
        }

        Object headers = options.get(OPTION_HEADERS);
        if (headers instanceof Map)
        {
            for (Map.Entry<String, String> entry : ((Map<String, String>)headers).entrySet())
            {
                // When two keys differ only by case, the one met later in the iteration overwrites
                // the other.
                mRequestHeaders.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }
        // The caller's map is kept as given, so later changes to it show in mOptions.
        mOptions = options;
    }

    /**
     * Queues a single asynchronous request and returns at once; the result reaches the delegate
     * from Volley's listeners. The request subclass captures the status and headers in
     * parseNetworkResponse, which runs before the listener, so onResponse can read them from
     * fields.
     */
    public void executeRaw (Map<String, Object> retryData, final RawServiceCommandResponseDelegate delegate)
    {
        String url = getUrl();
        EOMLog.d(TAG, "executeRaw " + url + " (" + mOptions.get("method") + ")");

        Request<byte[]> request = new RawRequest(mMethod, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] data) {

                EOMLog.d(TAG, "executeRaw onResponse " + mResponseStatusCode);

                // A requested reset takes precedence: the response is then not searched for a new
                // token.
                if (mTokenReset)
                {
                    mServiceCommandManager.resetToken();
                }
                else if (null != mTokenPath && null != mResponseHeaders && null != mResponseHeaders.get("content-type")
                        && mResponseHeaders.get("content-type").contains("application/json"))
                {
                    String response = null;
                    try {
                        // The bytes are decoded with the platform default charset before JSON
                        // parsing.
                        response = new String(data);
                        JSONObject json = new JSONObject(response);
                        // optString with a null fallback gives null when the key is missing, and a
                        // token with a null value is still saved.
                        mServiceCommandManager.saveToken(new ServiceCommandToken(json.optString(mTokenPath, null), mTokenName));
                    }
                    catch (Exception e)
                    {
                        // A parse failure is only logged; the caller still receives onSuccess
                        // below.
                        EOMLog.e(getClass().getSimpleName(), "Error extracting token " + e.getMessage());
                    }
                }

                delegate.onSuccess(mServiceId, mResponseStatusCode, data, mResponseHeaders);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (mTokenReset)
                {
                    mServiceCommandManager.resetToken();
                }
                String msg = error.toString() + ": " + error.getMessage();
                // -1 stands for "no HTTP response at all", such as a timeout or no connection;
                // processRawServiceCommand uses this value to fall back to the cache.
                int statusCode = -1;
                if (error.networkResponse != null)
                    statusCode = error.networkResponse.statusCode;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        // When the server sent a body, its UTF-8 text replaces Volley's own error
                        // description.
                        msg = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                }
                EOMLog.e(TAG, "executeRaw error response: " + msg + " (" + statusCode + ")");
                delegate.onError(mServiceId, statusCode, msg);
            }

        }) {

            @Override
            public byte[] getBody() {
                try {
                    // UTF-8 is a charset every Java platform must support, so the catch branch is
                    // not reached in practice.
                    return mBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    EOMLog.e(TAG, e);
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                String contentType =  "application/x-www-form-urlencoded; charset=utf-8";

                // mBodyContentType starts as an empty string, not null, so this branch is always
                // taken. Before getHeaders runs, an empty type is returned; after it runs, the
                // value is the content-type header, or null.
                if (mBodyContentType != null)
                {
                    contentType = mBodyContentType;
                }
                else if (mRequestHeaders.containsKey("content-type"))
                {
                    contentType = mRequestHeaders.get("content-type");
                }

                return contentType;
            }

            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // The response step runs before the listeners, so these fields are already filled
                // when onResponse reads them.
                mResponseStatusCode = response.statusCode;
                mResponseHeaders = response.headers;

                return super.parseNetworkResponse(response);

            }

            @Override
            public Map<String, String> getHeaders()
                throws AuthFailureError {
                // Volley reads the headers before the body content type, so the content-type entry
                // is moved out of a copy of the header map here and then returned by
                // getBodyContentType, so a retry that calls getHeaders again gets the same type.
                Map<String, String> headers = new HashMap<>(mRequestHeaders);
                // With no content-type header, this stores null, and getBodyContentType then finds
                // no header either and returns the form-urlencoded default.
                mBodyContentType = headers.remove("content-type");
                return headers;
            }

        };

        // Sending, retries and callbacks are handled by the manager's shared queue.
        mServiceCommandManager.getRequestQueue().add(request);
    }

    /**
     * isOnLine is read once at the start, and that single value drives every branch below. A
     * policy string other than the three handled matches no branch, and the delegate is not
     * called.
     */
    public void executeRawCache(Map<String, Object> retryData, final RawServiceCommandResponseDelegate delegate) {
        boolean isNetworkAvailable = mServiceCommandManager.isOnLine();

        String cachePolicy = getCachePolicy(retryData);

        if (cachePolicy.equals("NoCache")) {
            //Network request
            if (isNetworkAvailable) {
                EOMLog.d(getClass().getSimpleName(), "Processing NoCache policy request "+mUrl+": Request response from Server");
                processRawServiceCommand(retryData, delegate);
            } else {
                EOMLog.d(getClass().getSimpleName(), "Network not available to get NoCache policy request for resource "+getUri().getPath()+" Returning response error");
                delegate.onError(mServiceId, ServiceCommandConstants.Network.NETWORK_UNAVAILABLE_STATUS, ServiceCommandConstants.Network.NETWORK_UNAVAILABLE_MESSAGE);
            }
        } else if (cachePolicy.equals("CacheFirst")) {
            EOMLog.d(getClass().getSimpleName(), "Processing CacheFirst policy request " + getUri().getPath());

            // The key depends on the method, the path and optionally the query; see cacheKey.
            ServiceCommandCacheKey uriKey = cacheKey(retryData);

            ServiceCommandResponseCache responseCache = mServiceCommandManager.getCache().get(uriKey.hashKey);

            // Several requests can share a hash key, so the stored full key has to match as well
            // before an entry counts as a hit.
            if (responseCache != null && responseCache.cacheFullKey.equals(uriKey.fullKey)) {
                // An entry that is stale or holds a non-success status is refetched when online;
                // offline, it is still returned as it is.
                if (responseCache.isExpired() || !responseCache.isHttpSuccess()) {
                    EOMLog.d(getClass().getSimpleName(), "Found Expired cache for resource " + getUri().getPath());
                    if (isNetworkAvailable) {
                        //Network request
                        EOMLog.d(getClass().getSimpleName(), "Network available. " + getUri().getPath() + " Request response from Server");
                        processRawServiceCommand(retryData, delegate);
                    } else {
                        //Return Expired cached values
                        EOMLog.d(getClass().getSimpleName(), "Network NOT available. " + getUri().getPath() + " Request response from expired Cache");

                        responseCache.invokeRawDelegate(delegate);
                    }
                } else {
                    //Return cached service response
                    EOMLog.d(getClass().getSimpleName(), "Found Valid cache for resource " + getUri().getPath() + " Request response from Cache");
                    responseCache.invokeRawDelegate(delegate);
                }

            } else if (isNetworkAvailable) {
                //Not found in cache, going to the network
                EOMLog.d(getClass().getSimpleName(), "Cache Not Found for resource " + getUri().getPath() + " Request response from Server");
                processRawServiceCommand(retryData, delegate);
            } else {
                EOMLog.d(getClass().getSimpleName(), "Cache Not Found for resource " + getUri().getPath() + " Network not available, returning response error");
                delegate.onError(mServiceId, ServiceCommandConstants.Network.NETWORK_UNAVAILABLE_STATUS, ServiceCommandConstants.Network.NETWORK_UNAVAILABLE_MESSAGE);
            }
        } else if (cachePolicy.equals("OnlineFirst")) {
            EOMLog.d(getClass().getSimpleName(), "Processing OnlineFirst policy request " + getUri().getPath());

            // When online, OnlineFirst always goes to the network; the cache is consulted only
            // offline, and expiry is not checked there.
            if (isNetworkAvailable) {
                //Network request
                EOMLog.d(getClass().getSimpleName(), "Network available. " + getUri().getPath() + " Request response from Server");
                processRawServiceCommand(retryData, delegate);
            } else {
                EOMLog.d(getClass().getSimpleName(), "Network NOT available. " + getUri().getPath() + " Checking Cache");

                ServiceCommandCacheKey uriKey = cacheKey(retryData);

                ServiceCommandResponseCache responseCache = mServiceCommandManager.getCache().get(uriKey.hashKey);
                if (responseCache != null && responseCache.cacheFullKey.equals(uriKey.fullKey)) {
                    //Return cached service response
                    EOMLog.d(getClass().getSimpleName(), "Found cache for resource " + getUri().getPath() + " Request response from Cache");
                    responseCache.invokeRawDelegate(delegate);
                } else {
                    EOMLog.d(getClass().getSimpleName(), "Cache Not Found for resource " + getUri().getPath() + " Network not available, returning response error");
                    delegate.onError(mServiceId, ServiceCommandConstants.Network.NETWORK_UNAVAILABLE_STATUS, ServiceCommandConstants.Network.NETWORK_UNAVAILABLE_MESSAGE);
                }
            }
        }
    }

    /**
     * Null retryData or a missing policy both mean NoCache; a non-String policy value makes the
     * cast throw.
     */
    private String getCachePolicy(Map<String, Object> retryData)
    {
        if (retryData == null)
        {
            return "NoCache";
        }
        // A missing "policy" means NoCache, as no cache data does.
        return retryData.get("policy") == null ? "NoCache" : (String) retryData.get("policy");
    }


    /**
     * Wraps executeRaw so that network answers update the cache and failures without a response
     * can be served from it. The wrapper reports mServiceId, not the task id it receives.
     */
    public void processRawServiceCommand(final Map<String, Object> retryData, final RawServiceCommandResponseDelegate delegate) {
        final String cachePolicy = getCachePolicy(retryData);

        this.executeRaw(retryData, new RawServiceCommandResponseDelegate() {
            @Override
            public void onSuccess(int taskId, int httpStatusCode, byte[] response, Map<String, String> headers) {
                EOMLog.d(getClass().getSimpleName(), "executeRaw onSuccess " + httpStatusCode);
                // A 304 carries no useful body, so under a caching policy the reply comes from the
                // cache, and the 304 is not stored over the cached entry; with no matching entry,
                // the 304 itself is passed through.
                if (httpStatusCode == ServiceCommandConstants.HTTPRedirectStatusCode.NOT_MODIFIED && (cachePolicy.equals("OnlineFirst") || cachePolicy.equals("CacheFirst")))
                {
                    processRawServiceCommandResponse(retryData, delegate, true, httpStatusCode, response, headers, null);
                }
                else
                {
                    // Stored only under OnlineFirst or CacheFirst, and then forwarded unchanged.
                    cacheRawResponse(retryData, true, httpStatusCode, response, headers, null);
                    delegate.onSuccess(mServiceId, httpStatusCode, response, headers);
                }

            }

            @Override
            public void onError(int taskId, int httpStatusCode, String errorMessage) {
                EOMLog.d(getClass().getSimpleName(), "executeRaw onError " + httpStatusCode + " " + errorMessage);
                // Only a failure without an HTTP response tries the cache; HTTP error statuses go
                // straight to the caller and are never cached.
                if (httpStatusCode == -1)
                {
                    processRawServiceCommandResponse(retryData, delegate, false, httpStatusCode, null, null, errorMessage);

                }
                else
                {
                    delegate.onError(mServiceId, httpStatusCode, errorMessage);
                }
            }
        });
    }

    /**
     * Under a caching policy, a matching cache entry wins over the live result and is replayed as
     * success or error according to its stored flag, without any expiry check; with no match, the
     * live result is reported. Callers reach the NoCache branch only from the -1 error path, so
     * reporting onError there passes that failure on.
     */
    private void processRawServiceCommandResponse(Map<String, Object> retryData, RawServiceCommandResponseDelegate delegate, boolean succeeded, int status, byte[] response, Map<String, String> headers, String message)
    {
        String cachePolicy = getCachePolicy(retryData);
        if (!cachePolicy.equals("NoCache")) {
            ServiceCommandCacheKey uriKey = cacheKey(retryData);
            ServiceCommandResponseCache cache = mServiceCommandManager.getCache().get(uriKey.hashKey);
            if (cache != null && cache.cacheFullKey.equals(uriKey.fullKey)) {
                if (cache.succeeded) {
                    delegate.onSuccess(mServiceId, cache.status, cache.response, cache.headers);
                } else {
                    delegate.onError(mServiceId, cache.status, cache.message);
                }
                return;
            }

            if (succeeded)
            {
                delegate.onSuccess(mServiceId, status, response, headers);
            }
            else {
                delegate.onError(mServiceId, status, message);
            }
        }
        else {
            delegate.onError(mServiceId, status, message);
        }
    }

    /**
     * Stores a successful answer under OnlineFirst or CacheFirst; failures are logged and never
     * stored. The HTTP status is stored as it is, and CacheFirst later checks it with
     * isHttpSuccess.
     */
    private void cacheRawResponse(Map<String, Object> retryData, boolean succeeded, int status, byte[] response, Map<String, String> headers, String message)
    {
        String cachePolicy = getCachePolicy(retryData);

        if (!succeeded) {
            EOMLog.w(getClass().getSimpleName(), "error cache response for service command: " + getUri().getPath() + " response status code " + status + " error: " + message + "cache: " + cachePolicy);

            return;
        }
        if (!cachePolicy.equals("NoCache")) {
            if (cachePolicy.equals("OnlineFirst") || cachePolicy.equals("CacheFirst")) {
                ServiceCommandCacheKey uriKey = cacheKey(retryData);

                EOMLog.d(getClass().getSimpleName(), "Adding to cache request: " + getUri().getPath() + " response status code " + status + "error: " + message + "cache: " + cachePolicy + " with key " + uriKey);

                Double timeToLive;

                // Without a timeToLive entry the EXPIRED constant is used.
                if (retryData == null || retryData.get("timeToLive") == null)
                {
                    timeToLive = ServiceCommandConstants.TimeToLive.EXPIRED;
                }
                else
                {
                	// The cast throws if the value is not a Double.
                	timeToLive = (Double) retryData.get("timeToLive");
                }
                // The creation time is kept in whole seconds since the epoch.
                long timecreated = System.currentTimeMillis() / 1000;

                ServiceCommandResponseCache cache = new ServiceCommandResponseCache(succeeded, status, response, headers, message, timecreated, timeToLive, uriKey.fullKey);

                // put replaces any entry under the same hash key, including a colliding entry for
                // a different full key.
                mServiceCommandManager.getCache().put(uriKey.hashKey, cache);
            }
        }

    }

    /**
     * The full key is the method number, "_", the path, "_", and optionally the sorted name=value
     * query pairs, joined with no separator. The hash key is the path cut to 50 characters, "_",
     * and the CRC32 of the full key. For example, a GET (0) of "/api/items" with no query gives
     * the full key "0_/api/items_".
     */
    public ServiceCommandCacheKey cacheKey(Map<String, Object> retryData)
    {

        Uri uri = getUri();
        StringBuffer rawKey = new StringBuffer(mMethod+"_"+uri.getPath()+"_");

        if (retryData != null) {


        	Object queryInCacheKey = retryData.get("queryInCacheKey");
        	
        	if (queryInCacheKey != null)
        	{
        		if (queryInCacheKey instanceof Boolean)
        		{
        			boolean addQuery = (Boolean) queryInCacheKey;
        			if (addQuery)
        			{
		                // Sorting makes the key the same whatever order the parameters appear in
		                // the URL.
		                Set<String> queryNames = uri.getQueryParameterNames();
		                List<String> sortedParamNames = new ArrayList<>(queryNames);
		                Collections.sort(sortedParamNames);
		
		                // The parameter carrying the stored token is left out, so a new token
		                // value keeps the same key.
		                ServiceCommandToken token = mServiceCommandManager.restoreToken();
		
		                for (String name : sortedParamNames)
		                {
		                    if (token == null || token.tokenName == null || !token.tokenName.equals(name))
		                    {
		                        // For a repeated parameter name, getQueryParameter returns only
		                        // the first value.
		                        rawKey.append(name + "=" + uri.getQueryParameter(name));
		                    }
		                }
        			}
        		}
        	}
        	
        }
        String fullKey = rawKey.toString();

        CRC32 crc = new CRC32();
        // The bytes come from the platform default charset.
        crc.update(fullKey.getBytes());
        String path = uri.getPath();
        // A null path would be concatenated below as the text "null".
        if (path != null && path.length() > 50)
        {
            path = path.substring(0, 50);
        }

        // The replacement runs before lowercasing, so capitals count as forbidden: "/Api/items"
        // becomes "_pi_items", because the run "/A" turns into a single "_".
        String hashKey = (path + "_" + String.valueOf(crc.getValue())).replaceAll("[^a-z0-9_-]{1,64}", "_").toLowerCase();

        return new ServiceCommandCacheKey(hashKey, fullKey);
    }


    /**
     * Parsed once and then reused, so the Uri does not follow later changes to mUrl.
     */
    public Uri getUri()
    {
        if (mUri == null)
        {
            mUri = Uri.parse(mUrl);
        }
        return mUri;
    }

    /**
     * Uploads the file at mPath with the method from the options, makes no retries, and optionally
     * shows a notification. Any exception thrown while the request is built or started is reported
     * as onError with status -1.
     */
    public void executeBackgroundUpload(final RawServiceCommandUploadDelegate delegate) {
        String url;

        try
        {
            url = getUrl();
            final BinaryUploadRequest request = new BinaryUploadRequest(mServiceCommandManager.getContext(), url).setMethod((String)mOptions.get(OPTION_METHOD)).setFileToUpload(mPath).setMaxRetries(0).setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {
                    // Forwards the upload library's percent value as it is.
                    delegate.onProgress(mServiceId, uploadInfo.getProgressPercent());
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                    // An HTTP error answer comes here with its response, and goes on as a completed one.
                    if (serverResponse != null) {
                        onCompleted(context, uploadInfo, serverResponse);
                        return;
                    }
                    // Reached only when there is no server response, so the exception's message is
                    // the only detail available.
                    delegate.onError(mServiceId, -1, exception.getMessage());
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    // Status, body and headers are taken directly from the library's server
                    // response.
                    delegate.onSuccess(mServiceId, serverResponse.getHttpCode(), serverResponse.getBody(), serverResponse.getHeaders());
                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                    // A cancellation is only logged; the delegate is not told.
                    EOMLog.d(TAG, "onCancelled!");
                }
            });

            // The notification is shown only when the uploadNotification option was true.
            if (mUploadNotification)
            {
                request.setNotificationConfig(new UploadNotificationConfig());
            }

            if (mRequestHeaders != null) {
                for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }
            // The id is stored only after the upload has started, so a failed start leaves
            // cancelBackgroundUpload returning false.
            mUploadId = request.startUpload();
            mUploadRequest = request;
        }
        catch (Exception e)
        {
            EOMLog.e (getClass().getSimpleName(), e.getMessage());
            delegate.onError(mServiceId, -1, e.getMessage());
        }

    }

    /**
     * Returns true whenever an upload id exists, even if that upload has already ended, because
     * the id is never cleared.
     */
    public boolean cancelBackgroundUpload ()
    {
        boolean uploadCanceled = false;
        if (mUploadId != null)
        {
            UploadService.stopUpload(mUploadId);
            uploadCanceled = true;
        }
        return uploadCanceled;
    }

    static final String HTTP_HEADER_RANGE = "range";
    static final String HTTP_HEADER_RANGE_BYTE_PREFIX = "bytes=";
    /*
     * Byte ranges are inclusive
     */
    public ServiceCommandByteRange getHeaderByteRange ()
    {
        // The header is parsed on the first call only; every later call returns the stored result,
        // including a failed one.
        if (mRequestByteRange == null)
        {
            if (mRequestHeaders != null && mRequestHeaders.containsKey(HTTP_HEADER_RANGE))
            {
                // (MAX_VALUE, 0) marks a header that could not be parsed, and hasValidByteRange
                // tests for exactly this pair.
                ServiceCommandByteRange range = new ServiceCommandByteRange(Integer.MAX_VALUE, 0);
                String rangeString = mRequestHeaders.get(HTTP_HEADER_RANGE);
                if (rangeString.startsWith(HTTP_HEADER_RANGE_BYTE_PREFIX)) {
                    String rangesString = rangeString.substring(HTTP_HEADER_RANGE_BYTE_PREFIX.length());
                    String[] rangeValues = rangesString.split(",");
                    // A header with several ranges, such as "bytes=0-9,20-29", is not parsed and
                    // keeps the failure marker.
                    if (rangeValues.length == 1)
                    {
                        Integer start = null;
                        Integer end = null;
                        String[] rangePoints = rangeValues[0].split("-", -1);
                        // Empty parts are kept, so open ranges such as "500-" give (500, MAX_VALUE).
                        // For example, "bytes=0-99" gives (0, 99).
                        if (rangePoints.length == 2)
                        {
                            String startString = rangePoints[0];
                            String endString = rangePoints[1];
                            try {
                                start = Integer.parseInt(startString);
                            } catch (NumberFormatException exception) {
                                start = null;
                                EOMLog.d(TAG, "byte range not int " + exception);
                            }
                            try {
                                end = Integer.parseInt(endString);
                            } catch (NumberFormatException exception) {
                                end = null;
                                EOMLog.d(TAG, "byte range not int " + exception);
                            }
                            // "-500" gives a failed start, so the result is (MAX_VALUE, 500);
                            // "100-50" has end below start, so the result is (100, MAX_VALUE); "-"
                            // gives the failure marker.
                            if (start != null && end != null && start >= 0 && end >= start)
                            {
                                range = new ServiceCommandByteRange(start, end);
                            }
                            else if (start != null && start >= 0)
                            {
                                range = new ServiceCommandByteRange(start, Integer.MAX_VALUE);
                            }
                            else if (end != null && end >= 0)
                            {
                                range = new ServiceCommandByteRange(Integer.MAX_VALUE, end);
                            }
                        }
                    }
                }
                if (range.start == Integer.MAX_VALUE && range.end == 0) {
                    EOMLog.d(TAG, "Failed to parse 'Range' header " + rangeString);
                }
                // Even the failure marker is stored, so a bad header is not parsed again.
                mRequestByteRange = range;
            }
        }
        return mRequestByteRange;
    }


    /**
     * False when there is no Range header or the header failed to parse.
     */
    public boolean hasValidByteRange()
    {
        ServiceCommandByteRange range = getHeaderByteRange();
        boolean hasRange = range != null;
        if (hasRange && range.start == Integer.MAX_VALUE && range.end == 0) {
            hasRange = false;
        }
        return hasRange;
    }


    /**
     * True for any Range header, including one that failed to parse.
     */
    public boolean hasByteRange()
    {
        ServiceCommandByteRange range = getHeaderByteRange();
        boolean hasRange = range != null;
        return hasRange;
    }

    public int getServiceId() {
        return mServiceId;
    }

    public void setServiceId(int serviceId) {
        this.mServiceId = serviceId;
    }
}
