/*
 * Gives React Native the one ReactNativeHost for the app, which decides developer support and
 * which packages supply native modules. Both tests read this host's package list by reflection, so
 * what is registered here is exactly what they exercise.
 */
package com.normemex;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.normemex.packages.ToolPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With false, no development server or developer menu is used.
            return false;
        }

        /**
         * 注册原生模块包
         */
        @Override
        protected List<ReactPackage> getPackages() {
            // HostExample skips TurboReactPackage instances, and ModulesTest expects only the four
            // ToolPackage modules, in the order ToolPackage creates them.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new ToolPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
