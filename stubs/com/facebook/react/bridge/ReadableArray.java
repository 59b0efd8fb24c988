// Stand-in for React Native's ReadableArray (host program).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {

  ArrayList<Object> toArrayList();
}
