// Stand-in for React Native's WritableNativeArray (host program), backed by a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {

  private final ArrayList<Object> mList = new ArrayList<>();

  /** A value as JavaScript receives it: maps and arrays as HashMap and ArrayList. */
  static Object toJava(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    if (value instanceof ReadableArray) {
      return ((ReadableArray) value).toArrayList();
    }
    return value;
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>();
    for (Object value : mList) {
      result.add(toJava(value));
    }
    return result;
  }

  @Override
  public void pushNull() {
    mList.add(null);
  }

  @Override
  public void pushBoolean(boolean value) {
    mList.add(value);
  }

  @Override
  public void pushDouble(double value) {
    mList.add(value);
  }

  @Override
  public void pushInt(int value) {
    mList.add(value);
  }

  @Override
  public void pushString(String value) {
    mList.add(value);
  }

  @Override
  public void pushArray(ReadableArray array) {
    mList.add(array);
  }

  @Override
  public void pushMap(ReadableMap map) {
    mList.add(map);
  }
}
