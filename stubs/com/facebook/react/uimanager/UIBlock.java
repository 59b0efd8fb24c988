// Stand-in for React Native's UIBlock (host program).
package com.facebook.react.uimanager;

public interface UIBlock {

  void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
