/*
 * Main activity; all screen and navigation behaviour comes from NavigationActivity.
 */
package com.evmefen.mobile.swinglive;

import com.reactnativenavigation.NavigationActivity;

public class MainActivity extends NavigationActivity {
}
