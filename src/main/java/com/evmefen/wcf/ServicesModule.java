/*
 * Exposes the native ServiceCommandManager to JavaScript as the React Native module named
 * Services. Each bridged method turns JavaScript maps into HashMaps, gets the manager through
 * instance() with the application context and forwards the call. Async results return through
 * delegate callbacks that either settle a Promise or emit device events. Failed requests,
 * multipart preparation and file removal both reject their Promise and broadcast
 * EventServiceCommandFailed. Background uploads resolve at once with an id and then report
 * progress and outcome only as events.
 */
package com.evmefen.wcf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.evmefen.wcf.commons.EOMLog;
import com.evmefen.wcf.commons.JsonHelper;
import com.evmefen.wcf.commons.Utilities;
import com.evmefen.wcf.services.FileDelegate;
import com.evmefen.wcf.services.MultipartFormDataFileDelegate;
import com.evmefen.wcf.services.RawServiceCommandResponseDelegate;
import com.evmefen.wcf.services.RawServiceCommandUploadDelegate;
import com.evmefen.wcf.services.ServiceCommandConstants;
import com.evmefen.wcf.services.ServiceCommandManager;
import com.evmefen.wcf.services.ServiceCommandToken;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class ServicesModule extends ReactContextBaseJavaModule {

    /**
     * Event names emitted through RCTDeviceEventEmitter; JavaScript reads the same strings from
     * getConstants, so listeners that use those constants follow a rename here.
     */
    public static final String EVENT_SERVICE_COMMAND_FAILED = "EventServiceCommandFailed";
    public static final String EVENT_SERVICE_COMMAND_UPLOAD_PROGRESS = "EventServiceCommandUploadProgress";
    public static final String EVENT_SERVICE_COMMAND_UPLOAD_SUCCEEDED = "EventServiceCommandUploadSucceeded";
    public static final String EVENT_SERVICE_COMMAND_UPLOAD_FAILED = "EventServiceCommandUploadFailed";

    public ServicesModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nullable
    public Map<String, Object> getConstants() {
      // Holds the four event names plus a tablet flag computed from the application context when
      // this method runs.
      final Map<String, Object> constants = new HashMap<>();
      constants.put("EVENT_SERVICE_COMMAND_FAILED", EVENT_SERVICE_COMMAND_FAILED);
      constants.put("EVENT_SERVICE_COMMAND_UPLOAD_PROGRESS", EVENT_SERVICE_COMMAND_UPLOAD_PROGRESS);
      constants.put("EVENT_SERVICE_COMMAND_UPLOAD_SUCCEEDED", EVENT_SERVICE_COMMAND_UPLOAD_SUCCEEDED);
      constants.put("EVENT_SERVICE_COMMAND_UPLOAD_FAILED", EVENT_SERVICE_COMMAND_UPLOAD_FAILED);

      constants.put("CONSTANT_IS_TABLET", Utilities.isTablet(getReactApplicationContext()));
      return constants;
    }

    @Override
    public String getName() {
      // JavaScript reaches this module under this name, so changing it breaks every caller.
      return "Services";
    }
    //
    // TOKENS
    //
    @ReactMethod
    public void getToken(final Callback callback) {
        // Invokes the callback with the stored token string, or with null when restoreToken finds
        // none.
        ServiceCommandToken token = ServiceCommandManager.instance(getReactApplicationContext()).restoreToken();
        callback.invoke(token != null ? token.token : null);
    }
    @ReactMethod
    public void resetToken() {
        ServiceCommandManager.instance(getReactApplicationContext()).resetToken();
    }
    //
    //  CACHE
    //
    @ReactMethod
    public void addCacheRule(String reg, ReadableMap options) {
        // The cast relies on the bridge passing a ReadableNativeMap, which is then turned into a
        // HashMap for the manager.
        ServiceCommandManager.instance(getReactApplicationContext()).addCacheRule(reg, ((ReadableNativeMap) options).toHashMap());
     }
    @ReactMethod
    public void removeCacheRule(String reg) {
        ServiceCommandManager.instance(getReactApplicationContext()).removeCacheRule(reg);
    }
    @ReactMethod
    public void enableCache(Boolean enable) {
        ServiceCommandManager.instance(getReactApplicationContext()).enableCache(enable);
    }
    //
    //  LOGS
    //
    @ReactMethod
    public void log(String tag, String level, String message) {
        // Arguments reach the manager in reverse order: message, level, then tag.
        ServiceCommandManager.instance(getReactApplicationContext()).log(message, level, tag);
    }
    //
    //  DYNAMIC F/E
    //
    @ReactMethod
    public void setBaseContext(String base) {
        ServiceCommandManager.instance(getReactApplicationContext()).setBaseContext(base);
    }
    //
    //  DYNAMIC B/E
    //
    @ReactMethod
    public void setServerHost(String host) {
        ServiceCommandManager.instance(getReactApplicationContext()).setServerHost(host);
    }

    //
    //  SERVICE COMMAND
    //
    @ReactMethod
    public void addServiceCommandRule(String reg, String serviceCommand, ReadableMap options) {
        ServiceCommandManager.instance(getReactApplicationContext()).addServiceCommandRule(reg, serviceCommand, ((ReadableNativeMap) options).toHashMap());
     }
    @ReactMethod
    public void removeServiceCommandRule(String reg) {
        ServiceCommandManager.instance(getReactApplicationContext()).removeServiceCommandRule(reg);
    }

    //
    //  SERVICE RAW REQUEST
    //

    @ReactMethod
    public void execute(ReadableMap method, final String url, ReadableMap headers, final Promise promise) {
      // Both maps become HashMaps before the async call, so the manager works with plain Java
      // values and not bridge objects.
      HashMap<String, Object> cMethod = ((ReadableNativeMap) method).toHashMap();
      HashMap<String, Object> cHeaders = ((ReadableNativeMap) headers).toHashMap();
      ServiceCommandManager.instance(getReactApplicationContext()).executeRawCache(url, cHeaders, cMethod, new RawServiceCommandResponseDelegate() {
        @Override
        public void onSuccess(int id, int status, byte[] value, Map<String, String> headers) {
          // The body is decoded with the platform default charset, then wrapped as status and body
          // and serialised to JSON; a failure in either conversion rejects with code 500 even when
          // the HTTP status was a success.
          String json = new String(value);
          RCTResponse rctResponse = new RCTResponse(status, json);
          try {
            JSONObject rjo = JsonHelper.toJSONObject(rctResponse);
            promise.resolve(com.evmefen.wcf.react.Utilities.convertJsonToMap(rjo));
          } catch (Exception e) {
            promise.reject(String.valueOf(500), "Cannot convert json response");
          }
        }

        @Override
        public void onError(int id, int status, String error) {
          // Errors are reported twice: a global EventServiceCommandFailed event carrying url,
          // status and message, and a rejection whose code is the status as a string, so 404
          // becomes "404".
          WritableMap errorMap = Arguments.createMap();
          errorMap.putString("url", url);
          errorMap.putInt("status", status);
          errorMap.putString("message", error);
          getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(EVENT_SERVICE_COMMAND_FAILED, errorMap);
          promise.reject(String.valueOf(status), error);
        }
      });
    }

    @ReactMethod
    public void prepareMultipartFormDataFile(ReadableMap fileOptions, final Promise promise) {
      HashMap<String, Object> cFileOptions = ((ReadableNativeMap) fileOptions).toHashMap();
      ServiceCommandManager.instance(getReactApplicationContext()).prepareMultipartFormDataFile(cFileOptions, new MultipartFormDataFileDelegate() {
        @Override
        public void onSuccess(int id, String boundary, String fileUrl) {
          // Resolves with an object holding the boundary and file url from the manager; a
          // conversion failure rejects with code 500.
          try {
            JSONObject rjo = new JSONObject();
            rjo.put("boundary", boundary);
            rjo.put("url", fileUrl);
            promise.resolve(com.evmefen.wcf.react.Utilities.convertJsonToMap(rjo));
          } catch (Exception e) {
            promise.reject(String.valueOf(500), "Cannot convert json response");
          }
        }

        @Override
        public void onError(int id, int status, String error) {
          // Reports errors twice, as execute does, but the event has no url field.
          WritableMap errorMap = Arguments.createMap();
          errorMap.putInt("status", status);
          errorMap.putString("message", error);
          getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(EVENT_SERVICE_COMMAND_FAILED, errorMap);
          promise.reject(String.valueOf(status), error);
        }
      });
    }


    @ReactMethod
    public void removeFile(String url, final Promise promise) {
      ServiceCommandManager.instance(getReactApplicationContext()).removeFile(url, new FileDelegate(){
        @Override
        public void onSuccess(int id, String value) {
          // Resolves with whatever string the manager reports for the removal.
          promise.resolve(value);
        }

        @Override
        public void onError(int id, int status, String error) {
          WritableMap errorMap = Arguments.createMap();
          errorMap.putInt("status", status);
          errorMap.putString("message", error);
          getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit(EVENT_SERVICE_COMMAND_FAILED, errorMap);
          promise.reject(String.valueOf(status), error);
        }
      });
    }

    @ReactMethod
    public void executeBackgroundUpload(String url, ReadableMap cOptions, final Promise promise) {
      HashMap<String, Object> options = ((ReadableNativeMap) cOptions).toHashMap();

      final int id = ServiceCommandManager.instance(getReactApplicationContext()).executeBackgroundUpload(url, options, new RawServiceCommandUploadDelegate(){

        @Override
        public void onProgress(int id, int progress) {
            // Progress arrives as an integer and is scaled to a fraction, so 45 is sent as 0.45;
            // this id parameter is the callback's own and hides the outer one.
            WritableMap event = Arguments.createMap();
            event.putString("id", String.valueOf(id));
            event.putDouble("progress", progress / 100.0);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit(EVENT_SERVICE_COMMAND_UPLOAD_PROGRESS, event);
        }

        @Override
        public void onSuccess(int id, int responseCode, byte[] value, Map<String, String> headers) {
          // The body is decoded as UTF-8 and parsed as a JSON object; if that fails, the error is
          // logged and the event is still emitted without responseData.
          WritableMap event = Arguments.createMap();
          event.putString("id", String.valueOf(id));
          event.putInt("responseCode", responseCode);
          try {
            String json = new String(value, "UTF-8");
            JSONObject rjo = new JSONObject(json);
            event.putMap("responseData", com.evmefen.wcf.react.Utilities.convertJsonToMap(rjo));

          } catch (Exception e) {
            EOMLog.e(this.getClass().getSimpleName(), e);
          }

          // Only an OK status counts as success; any other response code, even with a parsed body,
          // emits the upload-failed event.
          getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(responseCode == ServiceCommandConstants.HTTPSuccessStatusCode.OK ? EVENT_SERVICE_COMMAND_UPLOAD_SUCCEEDED : EVENT_SERVICE_COMMAND_UPLOAD_FAILED, event);
        }

        @Override
        public void onError(int id, int status, String error) {
          // Transport errors emit upload-failed with an error message and no responseCode field.
          WritableMap event = Arguments.createMap();
          event.putString("id", String.valueOf(id));
          event.putString("error", error);

          getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(EVENT_SERVICE_COMMAND_UPLOAD_FAILED, event);
        }

      });

      // Resolves right after scheduling, before any progress, with the id that callers use to
      // match later events, whose id field is a string.
      promise.resolve(id);
    }

    @ReactMethod
    public void cancelBackgroundUpload(Integer id, final Promise promise) {
      // A false result rejects with code "-1" and the id as the message, so id 7 rejects with
      // ("-1", "7").
      boolean response = ServiceCommandManager.instance(getReactApplicationContext()).cancelBackgroundUpload(id);
      if (response) {
        promise.resolve(id);
      }
      else {
        promise.reject(String.valueOf(-1), String.valueOf(id.intValue()));
      }
    }

    //
    //  MISC
    //
    @ReactMethod
    public void exit() {
        ServiceCommandManager.instance(getReactApplicationContext()).exit();
    }
    // allows debugging JavaScript running inside WebViews from desktop Chrome DevTools
    @ReactMethod
    public void setWebDebuggingEnabled(final boolean enabled) {
      // React methods run off the main thread, so the WebView setting is posted to the main
      // looper, and this method returns before the setting takes effect.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run()
          {
            WebView.setWebContentsDebuggingEnabled(enabled);
          }
      });
    }

}
