/*
 * Single React Native activity, showing the JS component registered as "normemex".
 */
package com.normemex;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * JS 端注册的应用名
     */
    @Override
    protected String getMainComponentName() {
        return "normemex";
    }
}
