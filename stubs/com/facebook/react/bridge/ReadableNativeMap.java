// Stand-in for React Native's ReadableNativeMap (host program): a Java map, built from the
// HashMap that JavaScript sends; toHashMap gives nested maps and arrays as HashMap and ArrayList.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class ReadableNativeMap implements ReadableMap {

  protected final HashMap<String, Object> mMap;

  public ReadableNativeMap(HashMap<String, Object> map) {
    mMap = map;
  }

  @Override
  public boolean hasKey(String name) {
    return mMap.containsKey(name);
  }

  @Override
  public String getString(String name) {
    return (String) mMap.get(name);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> result = new HashMap<>();
    for (Map.Entry<String, Object> entry : mMap.entrySet()) {
      result.put(entry.getKey(), WritableNativeArray.toJava(entry.getValue()));
    }
    return result;
  }
}
