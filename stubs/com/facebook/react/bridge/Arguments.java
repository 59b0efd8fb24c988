// Stand-in for React Native's Arguments (host program): Java-backed maps and arrays.
package com.facebook.react.bridge;

public class Arguments {

  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }
}
