// Stand-in for React Native's DeviceEventManagerModule (host program): its emitter is the
// JavaScript module that device events go through.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

  public interface RCTDeviceEventEmitter extends JavaScriptModule {

    void emit(String eventName, Object data);
  }
}
