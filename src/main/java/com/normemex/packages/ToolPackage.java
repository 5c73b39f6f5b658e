/*
 * Registers the four native modules with React Native so JavaScript can reach each one by its
 * getName value. It supplies no view managers.
 */
package com.normemex.packages;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.normemex.modules.AppUpdateModule;
import com.normemex.modules.AudioFocusModule;
import com.normemex.modules.CounterCallModule;
import com.normemex.modules.UtilsModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ToolPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new instances, so module state such as AudioFocusModule's playView
        // starts afresh.
        return Arrays.<NativeModule>asList(
                new CounterCallModule(reactContext),
                new UtilsModule(reactContext),
                new AudioFocusModule(reactContext),
                new AppUpdateModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
