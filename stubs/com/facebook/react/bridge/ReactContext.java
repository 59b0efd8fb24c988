// Stand-in for React Native's ReactContext (host program): finds the native modules of its
// instance; what is sent to a JavaScript module is recorded in jsCalls, as JavaScript would
// receive it (the arguments of each call), for whoever stands for JavaScript to read.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {

  public final List<Object[]> jsCalls = Collections.synchronizedList(new ArrayList<Object[]>());
  private final List<NativeModule> mNativeModules = new ArrayList<>();

  public ReactContext(Context base) {
    super(base);
  }

  public void registerNativeModule(NativeModule module) {
    mNativeModules.add(module);
  }

  public <T> T getNativeModule(Class<T> nativeModuleInterface) {
    for (NativeModule module : mNativeModules) {
      if (nativeModuleInterface.isInstance(module)) {
        return nativeModuleInterface.cast(module);
      }
    }
    return null;
  }

  public NativeModule getNativeModule(String moduleName) {
    for (NativeModule module : mNativeModules) {
      if (module.getName().equals(moduleName)) {
        return module;
      }
    }
    return null;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          // Keeps only the arguments, not the method name; a call without arguments records null.
          jsCalls.add(args);
          return null;
        }));
  }
}
