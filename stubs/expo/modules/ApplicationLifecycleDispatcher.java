// Stand-in for Expo's ApplicationLifecycleDispatcher (host program): no Expo module is part of
// this project, so there is nobody to notify.
package expo.modules;

import android.app.Application;

public class ApplicationLifecycleDispatcher {

  public static void onApplicationCreate(Application application) {
  }
}
