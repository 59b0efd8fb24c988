// Stand-in for react-native-orientation-locker's OrientationActivityLifecycle (host program):
// the orientation module is not part of this project, so the callbacks track nothing.
package org.wonday.orientation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Every callback is empty and no listener can register, while the library's callbacks start, stop
 * and release its registered listeners.
 */
public class OrientationActivityLifecycle implements Application.ActivityLifecycleCallbacks {

  private static OrientationActivityLifecycle instance;

  public static synchronized OrientationActivityLifecycle getInstance() {
    if (instance == null) {
      instance = new OrientationActivityLifecycle();
    }
    return instance;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
