// Stand-in for React Native's WritableNativeMap (host program), backed by a Java map.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * putArray and putMap accept any object here, while React Native asserts a native array or map.
 */
public class WritableNativeMap extends ReadableNativeMap implements WritableMap {

  public WritableNativeMap() {
    super(new HashMap<String, Object>());
  }

  @Override
  public void putNull(String key) {
    mMap.put(key, null);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    mMap.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    mMap.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    mMap.put(key, value);
  }

  @Override
  public void putString(String key, String value) {
    mMap.put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    mMap.put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    mMap.put(key, value);
  }
}
