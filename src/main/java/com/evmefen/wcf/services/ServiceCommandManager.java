package com.evmefen.wcf.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evmefen.wcf.commons.EOMLog;
import com.evmefen.wcf.commons.Utilities;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.SizeOf;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The purpose of this class :
 *  - identify the server
 *  - identify the base context
 *  - build the request queue
 *  - build the request(s) cache
 *  - map requests (url pattern) with caching policies
 */

public class ServiceCommandManager {

  /**
   * Tokens are persisted in this preferences file. Renaming it makes tokens saved earlier
   * unreachable.
   */
  private static final String SHARED_PREFERENCE_FILE_NAME = "com.android.volleyservices_preferences";
  private static final String PREFERENCE_TOKEN = "token";
  private static final String PREFERENCE_TOKEN_NAME = "tokenName";

  private static final String CACHE_NAME = "SERVICE_COMMAND_CACHE";
  private static final int APP_VERSION = 1;
  /**
   * 1000 * 1024 * 1024 = 1,048,576,000, which still fits in an int (maximum about 2.147e9).
   * Doubling it would overflow.
   */
  private static final int DISK_MAX_SIZE = 1000 * 1024 * 1024; // 1000 Mo
  /**
   * This limit is measured with the estimate from ServiceCommandResponseCache.size(), not with
   * real heap usage.
   */
  private static final int RAM_MAX_SIZE = 10 * 1024 * 1024; // 10 Mo

  // the instance
  private static ServiceCommandManager instance = null;

  /**
   * EM server host
   */
  private static String mServerHost = "";

  /**
   * EM server base context
   */
  private static String mBaseContext = "";

  /**
   * Host and port of the server, without protocol
   */
  private String mDefaultHostNoProtocol = "";

  private RequestQueue mRequestQueue;
  private DualCache<ServiceCommandResponseCache> mCache = null;
  private Context mContext;
  private ServiceCommandToken mToken = null;

  /**
   * This map contains a url pattern associated to caching informations
   */
  private Map<Pattern, Map<String, Object>> mUrlRegex2CacheInfo = Collections.synchronizedMap(new LinkedHashMap<Pattern, Map<String, Object>>());

  /**
   * This map contains a url pattern associated to a services rule informations
   */
  private Map<Pattern, ServiceCommandRule> mUrlRegex2ServiceCommandRule = Collections.synchronizedMap(new LinkedHashMap<Pattern, ServiceCommandRule>());

  /**
   * Maps each running upload id to its command so cancelBackgroundUpload can find it. Entries are
   * removed on success or error.
   */
  private Map<Integer, ServiceCommand> mServiceId2BackgroundUpload = Collections.synchronizedMap(new HashMap<Integer, ServiceCommand>());

  /**
   * Defaults to false, so every call uses noCacheInfo() until enableCache(true) is called.
   */
  private boolean cacheEnabled;
  private Map<String, Object> noCacheInfo;

  /**
   * Get the unique instance (lazy creation)
   *
   * @return The instance
   * @param context
   */
  synchronized public static ServiceCommandManager instance(Context context) {
    // The first caller's context is kept for the life of the singleton. Later calls ignore their
    // argument.
    if (null == instance) {
      instance = new ServiceCommandManager(context);
    }
    return instance;
  }

  /**
   * Set the base context for WCF requests
   *
   * @param context The base context
   */
  public void setBaseContext(String context) {
    mBaseContext = Utilities.normalizeUrlSlashes(context);
  }

  /**
   * Assign the server host
   *
   * @param serverHost The server
   */
  public void setServerHost(String serverHost) {
    mServerHost = Utilities.normalizeUrlSlashes(serverHost);
    Uri uri = Uri.parse(serverHost);
    mDefaultHostNoProtocol = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
  }

  /**
   * @return concatenation of host and base context
   */
  public static String getBaseUrl() {
    return Utilities.concatenateUrlPaths(mServerHost, mBaseContext);
  }

  /**
   * Associate a service command class to an url pattern
   *
   * @param urlRegex
   * @param serviceCommandClassName
   * @param serviceCommandOptions
   */

  public void addServiceCommandRule(String urlRegex, String serviceCommandClassName, Map<String, Object> serviceCommandOptions) {
    ServiceCommandRule scr = new ServiceCommandRule(urlRegex, serviceCommandClassName, serviceCommandOptions);
    // Pattern does not override equals, so registering the same regex twice adds two entries. The
    // linked map keeps insertion order, which decides which match wins in executeRawCache. An
    // invalid regex throws PatternSyntaxException.
    mUrlRegex2ServiceCommandRule.put(Pattern.compile(urlRegex), scr);
  }

  /**
   * Remove any services rule inside the list
   *
   * @param urlRegex
   */
  public void removeServiceCommandRule(String urlRegex) {
    // keys are compiled patterns, so match them by their source regex
    synchronized (mUrlRegex2ServiceCommandRule) {
      // Iterating a synchronizedMap requires holding its lock. Every entry compiled from this
      // regex is removed.
      Iterator<Pattern> iterator = mUrlRegex2ServiceCommandRule.keySet().iterator();
      while (iterator.hasNext()) {
        if (iterator.next().pattern().equals(urlRegex)) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * Toggles the cache
   * @param enabled
   */
  public void enableCache(Boolean enabled) {
    // The Boolean is unboxed, so passing null throws NullPointerException.
    cacheEnabled = enabled;
  }

  /**
   * Associate caching policy to an url pattern.
   *
   * @param urlRegex         The url pattern
   * @param cacheServiceInfo The caching informations
   *                         (policy :
   *                         time to live)
   */
  public void addCacheRule(String urlRegex, Map<String, Object> cacheServiceInfo) {
    mUrlRegex2CacheInfo.put(Pattern.compile(urlRegex), cacheServiceInfo);
  }

  /**
   * Remove the caching policy
   *
   * @param urlRegex The url pattern
   */
  public void removeCacheRule(String urlRegex) {
    // keys are compiled patterns, so match them by their source regex
    synchronized (mUrlRegex2CacheInfo) {
      Iterator<Pattern> iterator = mUrlRegex2CacheInfo.keySet().iterator();
      while (iterator.hasNext()) {
        if (iterator.next().pattern().equals(urlRegex)) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * Assign the request cache
   *
   * @return The request cache
   */
  public DualCache<ServiceCommandResponseCache> getCache() {
    // The RAM tier holds references weighed by size(). The disk tier stores strings produced by
    // ServiceCommandResponseCacheSerializer.
    if (null == mCache) {
      mCache = new Builder<ServiceCommandResponseCache>(CACHE_NAME, APP_VERSION)
      .enableLog()
      .useReferenceInRam(RAM_MAX_SIZE, new SizeOf<ServiceCommandResponseCache>() {
        @Override
        public int sizeOf(ServiceCommandResponseCache serviceCommandResponseCache) {
          return serviceCommandResponseCache.size();
        }
      })
      .useSerializerInDisk(DISK_MAX_SIZE, true, new ServiceCommandResponseCacheSerializer(), mContext).build();
    }
    return mCache;
  }

  /**
   * @return the singleton instance of the RequestQueue
   */
  public RequestQueue getRequestQueue() {
    // lazy initialize the request queue, the queue instance will be
    // created when it is accessed for the first time
    if (null == mRequestQueue) {
      mRequestQueue = Volley.newRequestQueue(mContext);
    }
    return mRequestQueue;
  }

  /**
   * Save a {@link ServiceCommandToken}
   * @param token
   */
  public void saveToken(ServiceCommandToken token) {
    // An incomplete token is neither persisted nor kept in memory.
    if (null == token || null == token.token || null == token.tokenName) {
      return;
    }
    // save the token inside persistance
    SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PREFERENCE_TOKEN, token.token);
    editor.putString(PREFERENCE_TOKEN_NAME, token.tokenName);
    // commit() writes synchronously, so the prefs are on disk before mToken changes.
    editor.commit();

    mToken = token;
  }

  /**
   * Recover a {@link ServiceCommandToken}
   * @return
   */
  public ServiceCommandToken restoreToken() {
    if (null == mToken) {
      SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
      // After the first call this never returns null. With nothing saved, it yields token "" and
      // tokenName null.
      mToken = new ServiceCommandToken(prefs.getString(PREFERENCE_TOKEN, ""), prefs.getString(PREFERENCE_TOKEN_NAME, null));
    }
    return mToken;
  }

  /**
   * Reset all token infos
   */
  public void resetToken() {
    // Clearing memory first makes the next restoreToken re-read the now-empty prefs.
    mToken = null;
    SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(PREFERENCE_TOKEN);
    editor.remove(PREFERENCE_TOKEN_NAME);
    editor.commit();
  }

  /**
   * Execute a raw cache service command
   * 
   * @param subPath
   * @param options
   * @param cacheOptions
   * @param delegate
   */
  public void executeRawCache(String subPath, Map<String, Object> options, Map<String, Object> cacheOptions, RawServiceCommandResponseDelegate delegate) {
    // prepare the service command
    ServiceCommand serviceCommand = null;
    Map<String, Object> cacheInfo = cacheOptions;

    // An explicit policy in cacheOptions wins. Otherwise every pattern is tried, and the last
    // match in insertion order wins. If none matches, cacheInfo stays as cacheOptions, which may
    // be null.
    if (null == cacheOptions || null == cacheOptions.get(ServiceCommandConstants.Cache.POLICY)) {
      // we choose the cache policy associated to the url pattern
      for (Map.Entry<Pattern, Map<String, Object>> entry : mUrlRegex2CacheInfo.entrySet()) {
        Matcher matcher = entry.getKey().matcher(subPath);
        // find() matches anywhere in subPath. A rule must be anchored with ^ and $ to match the
        // whole path.
        if (matcher.find()) {
          cacheInfo = entry.getValue();
        }
      }
    }

    // Disabling the cache overrides even an explicit policy.
    if (!cacheEnabled) {
      cacheInfo = noCacheInfo();
    }

    // Every matching rule builds a command, and the last one that succeeds is used. A failing rule
    // is logged and skipped.
    for (Map.Entry<Pattern, ServiceCommandRule> entry : mUrlRegex2ServiceCommandRule.entrySet()) {
      Matcher matcher = entry.getKey().matcher(subPath);
      if (matcher.find()) {
        try {
          ServiceCommandRule rule = entry.getValue();
          // The class name is resolved inside this package. It needs a public constructor taking
          // (ServiceCommandManager, String, Map).
          Class<?> clazz = Class.forName("com.evmefen.wcf.services."+rule.serviceCommandClassName);
          Constructor<?> constructor = clazz.getConstructor(ServiceCommandManager.class, String.class, Map.class);

          // Mix the options command with those of the registered service
          for (Map.Entry<String, Object> e : rule.serviceCommandOptions.entrySet()) {
            // Rule options are written into the caller's map and override equal keys. The map must
            // be mutable and non-null when a rule matches. Options from every matching rule
            // accumulate in it.
            options.put(e.getKey(), e.getValue());
          }
          serviceCommand = (ServiceCommand)constructor.newInstance(this, subPath, options);
        } catch (Exception e) {
          EOMLog.e(this.getClass().getSimpleName(), e);
        }
      }
    }

    // Initialize a service command that is the default command
    if (null == serviceCommand) {
      // Fallback when no rule matched or every matching rule failed.
      serviceCommand = new ServiceCommand(this, subPath, options);
    }

    serviceCommand.executeRawCache(cacheInfo, delegate);

  }

  /**
   * Execute a raw cache service command which builds the multipart form data to pass to 
   * the response handler in the WebView delegate
   * 
   * @param options
   * @param delegate
   */
  public void prepareMultipartFormDataFile(Map<String, Object> options, final MultipartFormDataFileDelegate delegate) {
    try {
      JSONObject oParams = new JSONObject(options);
      JSONObject body = oParams.optJSONObject(ServiceCommandConstants.Options.BODY);

      // Without a body, neither delegate callback is invoked.
      if (body != null) {
        // Prepare the multipart form data
        // create the multipart data (string parts + local files)
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        Iterator<String> iterator = body.keys();
        String key = null;
        if (iterator.hasNext()) {
          key = iterator.next();
        }
        while (key != null) {
          boolean handled = false;
          // If we have an attachment, send it as an attachment only if the file can be found; an
          // attachment value that is not an array is added as form data below
          if (key.equals(ServiceCommandConstants.Attachment.AttachmentParamName) || key.equals(ServiceCommandConstants.Attachment.AttachmentsParamName)) {
            // It could be multiple attachment, therefore key = "attachments"
            JSONArray attachmentsOptions = body.optJSONArray(key);
            // Only array values are treated as attachments. Entries whose file does not exist are
            // silently left out.
            if (attachmentsOptions != null) {
              handled = true;
              for (int j = 0; j < attachmentsOptions.length(); j++) {
                JSONObject attachment = attachmentsOptions.optJSONObject(j);
                if (attachment != null) {
                  String name = attachment.optString("name", ServiceCommandConstants.Attachment.File);
                  String fileName = attachment.optString(ServiceCommandConstants.Attachment.File);
                  String path = attachment.optString(ServiceCommandConstants.Attachment.Path);
                  String type = attachment.optString("mime");
                  if (fileName != null && path != null && type != null && name != null) {
                    File file = new File(path);
                    // only if the file can be found on disk then use it
                    if (file.exists()) {
                      bodyBuilder.addFormDataPart(name, fileName, RequestBody.create(MediaType.parse(type), file));
                    }
                  }
                }
              }
            }
          }
          // without content options, the part is handled like any other value below
          if ((key.equals(ServiceCommandConstants.Offline.Options) || key.equals(ServiceCommandConstants.Offline.Content) || key.equals(ServiceCommandConstants.Offline.AttachmentOptions)) && null != body.optJSONObject(key)) {
            JSONObject content = body.optJSONObject(key);
            String value = content.optString(ServiceCommandConstants.Offline.Value);
            JSONObject contentOptions = content.optJSONObject(ServiceCommandConstants.Offline.Options);
            if (null != contentOptions) {
              // The raw value is sent under the key, with the content type taken from
              // options.contentType.
              bodyBuilder.addPart(MultipartBody.Part.createFormData(key, null, MultipartBody.create(MediaType.parse(contentOptions.optString(ServiceCommandConstants.Offline.ContentType)), value)));
              handled = true;
            }
          }
          // An array of {name, value} objects becomes one field per entry. An object becomes a
          // JSON part. A scalar becomes a text field.
          if (!handled) {
            // String json object => prepare a json
            if (null != body.optJSONArray(key)) {
              JSONArray array = body.optJSONArray(key);
              for (int j = 0; j < array.length(); j++) {
                JSONObject fieldOptions = array.optJSONObject(j);
                if (null != fieldOptions) {
                  String name = fieldOptions.optString("name");
                  if (null == name || name.isEmpty()) continue;
                  String stringValue = fieldOptions.optString("value");
                  // optInt also parses strings and truncates decimals, so "42" sends "42" and 3.7
                  // sends "3". A real -1 falls through to the string branch, which still sends
                  // "-1".
                  int intValue = fieldOptions.optInt("value", -1);
                  if (-1 != intValue) {
                    bodyBuilder.addFormDataPart(name, String.valueOf(intValue));
                  } else if (null != stringValue) {
                    bodyBuilder.addFormDataPart(name, stringValue);
                  }
                }
              }
            } else if (null != body.optJSONObject(key)) {
              JSONObject json = body.optJSONObject(key);
              bodyBuilder.addPart(MultipartBody.Part.createFormData(key, null, MultipartBody.create(MediaType.parse(ServiceCommandConstants.ContentType.ApplicationJson), json.toString())));
            } else if (body.optString(key, null) != null && !body.optString(key).equals("null")) {
              bodyBuilder.addFormDataPart(key, body.optString(key));
            }
          }
          if (iterator.hasNext()) {
            key = iterator.next();
          } else {
            key = null;
          }
        }

        MultipartBody multipartBody = bodyBuilder.build();
        // build a temporary file
        File temp = File.createTempFile("upload", null);
        // convert to bytearray and save the file
        try (BufferedSink sink = Okio.buffer(Okio.sink(temp))) {
          // The whole multipart body is written to the file before the delegate is told.
          multipartBody.writeTo(sink);
        }
        // pass
        delegate.onSuccess(-1, multipartBody.boundary(), temp.getAbsolutePath());
      }
    } catch (Exception e) {
      // Any failure, including file I/O, is reported with service id -1 and status -1.
      delegate.onError(-1, -1, e.getMessage());
    }

  }

  /**
   * Remove the file
   *
   * @param urlPath  The file path
   * @param delegate The delegate
   */
  public void removeFile(String urlPath, FileDelegate delegate) {
    boolean isDeleted = false;
    String errorMessage = "";

    try {
      File file = new File(urlPath);
      // delete() returns false without throwing for a missing file. onError then gets an empty
      // message.
      isDeleted = file.delete();
    } catch (RuntimeException e) {
      EOMLog.e(this.getClass().getSimpleName(), e);
      errorMessage = e.getMessage();
    }

    if (isDeleted) {
      delegate.onSuccess(-1, urlPath);
    } else {
      delegate.onError(-1, -1, errorMessage);
    }
  }

  /**
   * Builds a no cache informations
   *
   * @return The no cache informations
   */
  private Map<String, Object> noCacheInfo() {
    // Built once and shared. Changes made to the returned map affect every later no-cache call.
    if (null == noCacheInfo) {
      noCacheInfo = new HashMap<String, Object>();
      noCacheInfo.put(ServiceCommandConstants.Cache.POLICY, ServiceCommandConstants.Cache.NO_CACHE);
      noCacheInfo.put(ServiceCommandConstants.TimeToLive.KEY, ServiceCommandConstants.TimeToLive.EXPIRED);
    }
    return noCacheInfo;
  }

  private ServiceCommandManager(Context context) {
    super();
    mContext = context;
    // Installs a process-wide default cookie handler that accepts all cookies, once when the
    // singleton is created.
    final CookieManager cookieManager = new CookieManager();
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    CookieHandler.setDefault(cookieManager);
  }

  /**
   * Check network connection
   *
   * @return connection state
   */
  public boolean isOnLine() {
    boolean isOnline = false;
    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // There is no active network info when no default network exists. A connection still being set
    // up counts as online.
    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
      isOnline = true;
      EOMLog.d(this.getClass().getSimpleName(), "network available");
    }

    if (!isOnline) {
      EOMLog.d(this.getClass().getSimpleName(), "No connectivity found");
    }

    return isOnline;
  }

  /**
   * Log message to the console
   * 
   * @param message
   * @param level
   * @param tag
   */
  public void log(String message, String level,String tag){
    // A null level throws NullPointerException. Unknown levels are logged as info.
    switch (level) {
      case "warn":{
        EOMLog.w(tag, message);
        break;
      }
      case "debug":{
        EOMLog.d(tag, message);
        break;
      }
      case "error":{
        EOMLog.e(tag, message);
        break;
      }
      case "verbose":{
        EOMLog.v(tag, message);
        break;
      }
      case "info":
      default:{
        EOMLog.i(tag, message);
        break;
      }
    }
  }

  /**
   * Walks the directory recursively. prepend builds the path relative to the scan root, so
   * css/a.css under the root with prepend "" gives "/css/a.css". listFiles() returns null for a
   * non-directory.
   */
  private void scanCacheFolder(File dir, String prepend) {
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        scanCacheFolder(f, prepend + "/" + f.getName());
      } else {
        ServiceCommand pushService = new ServiceCommand(this, prepend + "/" + f.getName());
        Uri uri = pushService.getUri();
        // The MIME type comes from the content resolver first, then from the file extension, then
        // falls back to octet-stream.
        String mimeType = mContext.getContentResolver().getType(uri);
        if (null == mimeType) {
          String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
          if (extension != null) {
            extension = extension.toLowerCase();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
          }

          if (null == mimeType) {
            mimeType = ServiceCommandConstants.ContentType.ApplicationOctetStream;
          }

        }

        Map<String, Object> cacheInfo = null;
        for (Map.Entry<Pattern, Map<String, Object>> entry : mUrlRegex2CacheInfo.entrySet()) {
          // Unlike executeRawCache, cache rules are matched here against the full URI string
          // rather than the sub path.
          Matcher matcher = entry.getKey().matcher(uri.toString());
          if (matcher.find()) {
            cacheInfo = entry.getValue();
          }
        }

        ServiceCommandCacheKey cacheKey = pushService.cacheKey(cacheInfo);

        byte[] data = Utilities.readFile(f.getAbsolutePath());

        Map<String, String> responseHeaders = new HashMap<String, String>();
        responseHeaders.put(ServiceCommandConstants.Header.ContentType, mimeType);
        responseHeaders.put(ServiceCommandConstants.Header.ContentLength, String.valueOf(data.length));

        EOMLog.d(this.getClass().getSimpleName(), "Adding to cache request: " + uri.getPath() + " response status code " + ServiceCommandConstants.HTTPSuccessStatusCode.OK + " with key " + cacheKey);

        // The file is stored as a 200 response with its timestamp in seconds and a time to live of
        // FOREVER, so it never expires.
        ServiceCommandResponseCache response = new ServiceCommandResponseCache(true, ServiceCommandConstants.HTTPSuccessStatusCode.OK, data, responseHeaders, null, System.currentTimeMillis() / 1000, ServiceCommandConstants.TimeToLive.FOREVER, cacheKey.fullKey);

        // Stored under hashKey. The full key travels inside the response.
        getCache().put(cacheKey.hashKey, response);
      }
    }
  }

  /**
   * Ids start at 0 and count up, which keeps them apart from the -1 that cache and local results
   * report.
   */
  private static int serviceIdCounter = 0;

  /**
   * Asynchronously performs an upload in background
   *
   * @param subPath the path to be appended to the service base URL. If empty,
   *                targets the base service context.
   * @param options the call options
   * @param delegate the response delegate
   * @return the progress request id
   */
  public int executeBackgroundUpload(String subPath, Map<String, Object> options, RawServiceCommandUploadDelegate delegate) {
    ServiceCommand sc = new ServiceCommand(this, subPath, options);
    int serviceId = nextServiceCommandId();
    sc.setServiceId(serviceId);
    // The upload is registered before it starts, so it can be cancelled at once and a fast
    // completion still finds it to remove.
    mServiceId2BackgroundUpload.put(sc.getServiceId(), sc);
    RawServiceCommandUploadDelegate internalDelegate = new RawServiceCommandUploadDelegate() {
      @Override
      public void onProgress(int serviceId, int percentage) {
        delegate.onProgress(serviceId, percentage);
      }

      @Override
      public void onSuccess(int serviceId, int statusCode, byte[] response, Map<String, String> responseHeaders) {
        delegate.onSuccess(serviceId, statusCode, response, responseHeaders);
        // Removed after the delegate returns, so a cancel made from inside the callback still
        // finds the command.
        mServiceId2BackgroundUpload.remove(serviceId);
      }

      @Override
      public void onError(int serviceId, int statusCode, String message) {
        delegate.onError(serviceId, statusCode, message);
        mServiceId2BackgroundUpload.remove(serviceId);
      }
    };
    sc.executeBackgroundUpload(internalDelegate);
    return sc.getServiceId();
  }

  /**
   * Returns false for ids that are unknown or already finished.
   */
  public boolean cancelBackgroundUpload(int serviceId) {
    ServiceCommand sc = mServiceId2BackgroundUpload.get(serviceId);
    boolean cancelled = false;
    if (null != sc) {
      cancelled = sc.cancelBackgroundUpload();
    }
    return cancelled;
  }

  synchronized private int nextServiceCommandId() {
    return serviceIdCounter++;
  }

  public void exit() {
    // Ends the whole process immediately. No pending callbacks run.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public static String getBaseContext() {
    return mBaseContext;
  }

  public static String getServerHost() {
    return mServerHost;
  }

  public Context getContext() {
    return mContext;
  }

  public String getDefaultHostNoProtocol(){
    return mDefaultHostNoProtocol;
  }

  public ServiceCommandToken getToken(){
    return mToken;
  }

}
