// Stand-in for react-native-navigation's NavigationActivity (host program): starting it starts
// React Native from the application's host.
package com.reactnativenavigation;

import android.app.Activity;
import android.os.Bundle;

public class NavigationActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((NavigationApplication) getApplication()).getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
  }
}
