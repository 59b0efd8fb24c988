// Stand-in for SoLoader: it loads native libraries, and this project has none (the published
// one cannot start on a JVM).
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

  public static void init(Context context, boolean nativeExopackage) {
  }
}
