// Stand-in for React Native's ReadableMap (host program): a map that JavaScript sent.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

  boolean hasKey(String name);

  String getString(String name);

  HashMap<String, Object> toHashMap();
}
