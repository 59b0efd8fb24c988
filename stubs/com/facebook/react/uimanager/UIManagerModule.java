// Stand-in for React Native's UIManagerModule (host program): creates views from the view
// managers by name, with a tag and props, as JavaScript rendering does, and runs UI blocks on
// the main thread.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;

import java.util.List;

public class UIManagerModule extends ReactContextBaseJavaModule {

  private final List<ViewManager> mViewManagers;
  private final NativeViewHierarchyManager mNativeViewHierarchyManager = new NativeViewHierarchyManager();

  public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
    super(reactContext);
    mViewManagers = viewManagers;
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  public View createView(int tag, String className, int rootViewTag, ReadableMap props) {
    for (ViewManager viewManager : mViewManagers) {
      if (viewManager.getName().equals(className)) {
        ThemedReactContext themedContext = new ThemedReactContext(getReactApplicationContext(), getReactApplicationContext().getBaseContext());
        View view = viewManager.createView(themedContext, props);
        mNativeViewHierarchyManager.addView(tag, view);
        return view;
      }
    }
    throw new IllegalArgumentException("No ViewManager found for class " + className);
  }

  public void addUIBlock(final UIBlock block) {
    // Posted at once; React Native runs the block only after the current UI batch.
    new Handler(Looper.getMainLooper()).post(() -> block.execute(mNativeViewHierarchyManager));
  }
}
