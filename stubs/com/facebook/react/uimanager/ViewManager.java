// Stand-in for React Native's ViewManager (host program): makes a view and applies the props
// that JavaScript rendering gives through the manager's @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Setters get map props as ReadableNativeMap but array props as a plain ArrayList, while React
 * Native passes a ReadableArray.
 */
public abstract class ViewManager<T extends View> {

  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  @SuppressWarnings("unchecked")
  public T createView(ThemedReactContext reactContext, ReadableMap props) {
    T view = createViewInstance(reactContext);
    Map<String, Object> values = props != null ? props.toHashMap() : new HashMap<String, Object>();
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && values.containsKey(prop.name())) {
        Object value = values.get(prop.name());
        if (value instanceof HashMap) {
          value = new ReadableNativeMap((HashMap<String, Object>) value);
        }
        try {
          method.invoke(this, view, value);
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Cannot set prop " + prop.name(), e);
        }
      }
    }
    return view;
  }
}
