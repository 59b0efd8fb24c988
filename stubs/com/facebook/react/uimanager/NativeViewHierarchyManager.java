// Stand-in for React Native's NativeViewHierarchyManager (host program): resolves view tags.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * An unknown tag throws IllegalArgumentException here, while React Native throws
 * IllegalViewOperationException.
 */
public class NativeViewHierarchyManager {

  private final Map<Integer, View> mTagsToViews = new HashMap<>();

  void addView(int tag, View view) {
    mTagsToViews.put(tag, view);
  }

  public View resolveView(int tag) {
    View view = mTagsToViews.get(tag);
    if (view == null) {
      throw new IllegalArgumentException("Trying to resolve view with tag " + tag + " which doesn't exist");
    }
    return view;
  }
}
