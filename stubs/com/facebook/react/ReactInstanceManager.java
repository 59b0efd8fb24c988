// Stand-in for React Native's ReactInstanceManager (host program): builds one React context,
// asks every package for its native modules and view managers, and keeps them, its own
// UIManagerModule included. No JavaScript engine runs; what JavaScript would receive is recorded
// on the context.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;

  public ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    mApplicationContext = applicationContext;
    mPackages = packages;
  }

  /** Builds the context once; here on the calling thread. */
  public synchronized void createReactContextInBackground() {
    // A repeated call returns silently here; React Native asserts that this is called only once at
    // setup.
    if (mCurrentReactContext != null) {
      return;
    }
    ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
    List<ViewManager> viewManagers = new ArrayList<>();
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.registerNativeModule(module);
      }
      viewManagers.addAll(reactPackage.createViewManagers(reactContext));
    }
    reactContext.registerNativeModule(new UIManagerModule(reactContext, viewManagers));
    mCurrentReactContext = reactContext;
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public List<ReactPackage> getPackages() {
    return mPackages;
  }
}
