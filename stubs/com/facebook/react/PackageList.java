// Stand-in for the PackageList that React Native's autolinking generates: the autolinked npm
// packages are not part of this project, so the list starts empty and the app adds its own.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {

  /**
   * Ignores the host, unlike the generated class.
   */
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public List<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
