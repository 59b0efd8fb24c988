/*
 * Wires the local web server into React Native: building this package's modules also starts the
 * server, so the server start is tied to when React asks for native modules. The port constant is
 * shared between the server start and the WebServer module, whose constants merge that port with
 * every entry of the launch options bundle handed to the constructor.
 */
package com.evmefen.wcf;

import android.os.Bundle;

import com.evmefen.wcf.webserver.WebServer;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the "Services" module, starts the local web server and hands its port and the launch
 * options to JavaScript as the constants of the "WebServer" module.
 */
public class WebServerPackage implements ReactPackage {

    /**
     * Read both by the server start and by getConstants, so JavaScript is told the same port the
     * server was given.
     */
    public static final int PORT = 8090;

    private final Bundle mLaunchOptions;

    public WebServerPackage(Bundle launchOptions) {
        mLaunchOptions = launchOptions;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // start is called before the module list is returned, so the server has been asked to
        // start before any JavaScript can read the "port" constant.
        WebServer.instance(reactContext, PORT).start();
        return Arrays.<NativeModule>asList(new ServicesModule(reactContext), new WebServerModule(reactContext, mLaunchOptions));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    static class WebServerModule extends ReactContextBaseJavaModule {

        private final Bundle mLaunchOptions;

        WebServerModule(ReactApplicationContext reactContext, Bundle launchOptions) {
            super(reactContext);
            mLaunchOptions = launchOptions;
        }

        @Override
        public String getName() {
            return "WebServer";
        }

        @Override
        public Map<String, Object> getConstants() {
            final Map<String, Object> constants = new HashMap<>();
            constants.put("port", PORT);
            // The bundle must be non-null, since keySet is called on it without a check; its keys
            // are put after "port", so a launch option named "port" would replace the port value.
            for (String key : mLaunchOptions.keySet()) {
                constants.put(key, mLaunchOptions.get(key));
            }
            return constants;
        }
    }
}
