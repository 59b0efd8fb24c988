/*
 * Configures the app's React Native runtime. The application builds a host from
 * NavigationReactNativeHost wrapped in Expo's ReactNativeHostWrapper, with engine, architecture
 * and developer-support settings taken from BuildConfig. It loads the autolinked packages plus two
 * added by hand. At startup it sets up native library loading, orientation tracking and Expo's
 * lifecycle dispatch.
 */
package com.evmefen.mobile.swinglive;

import android.os.Bundle;

import com.evmefen.wcf.WebServerPackage;
import com.evmefen.wcf.WebViewPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;

import expo.modules.ApplicationLifecycleDispatcher;
import expo.modules.ReactNativeHostWrapper;

import java.util.List;

import org.wonday.orientation.OrientationActivityLifecycle;

public class MainApplication extends NavigationApplication {

  /**
   * The inner host's overrides choose the JS entry module, the engine flags and developer support,
   * and the Expo wrapper wraps that host.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHostWrapper(
      this,
      new NavigationReactNativeHost(this) {

        @Override
        protected boolean isNewArchEnabled() {
          return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return BuildConfig.IS_HERMES_ENABLED;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Packages that cannot be autolinked yet can be added manually here, for example:
          packages.add(new WebViewPackage());
          // WebServerPackage gets launch options that carry appStoreID only when the appStore
          // boolean resource is true.
          packages.add(new WebServerPackage(MainApplication.this.getLaunchOptions()));

          return packages;
        }

        @Override
        public boolean getUseDeveloperSupport() {
          return BuildConfig.DEBUG;
        }
      });

  @Override
  public ReactNativeHost getReactNativeHost() {
      return mReactNativeHost;
  }

  /**
   * Returns a new Bundle on each call: it is empty unless R.bool.appStore is true, in which case
   * it holds the application ID under appStoreID.
   */
  protected Bundle getLaunchOptions() {
    @SuppressWarnings("UnnecessaryLocalVariable")
    Bundle initialProps = new Bundle();

    if (getResources().getBoolean(R.bool.appStore)) {
      initialProps.putString("appStoreID", "com.evmefen.mobile.swinglive.appstore");
    }

    return initialProps;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native loading comes after super.onCreate, and orientation callbacks are registered next, so
    // they apply to activities created from then on.
    SoLoader.init(this, false);
    OrientationActivityLifecycle lc = OrientationActivityLifecycle.getInstance();
    registerActivityLifecycleCallbacks(lc);

    // Expo's dispatcher is notified last, once the steps above have run.
    ApplicationLifecycleDispatcher.onApplicationCreate(this);
  }
}
