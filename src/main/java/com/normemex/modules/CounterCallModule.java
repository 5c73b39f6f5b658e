/*
 * Brings the app to the foreground on request from JavaScript. setAppTop first adds
 * show-when-locked and screen-on flags to the current activity's window, then starts an activity
 * in a new task, wakes the screen if it is off, and resolves the promise. The target is the
 * current activity's class, or MainActivity when there is none.
 */
package com.normemex.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.normemex.MainActivity;

import javax.annotation.Nonnull;

/**
 * 系统后台通知打开APP
 */
public class CounterCallModule extends ReactContextBaseJavaModule {

    private static final String RN_MODULE = "CounterCallModule";

    private Context mContext;

    public CounterCallModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    @Nonnull
    public String getName() {
        return RN_MODULE;
    }


    @ReactMethod
    public void setAppTop(Promise promise) {
        final Activity activity = getCurrentActivity();
        Intent intent = new Intent();
        // NEW_TASK is required because mContext is the React application context, not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (activity != null){
            intent.setClass(mContext, activity.getClass());
        }else{
            intent.setClass(mContext, MainActivity.class);
        }


        // windowShow only posts the flag change to the UI thread, so the flags may be applied
        // after startActivity has already returned.
        windowShow();
        mContext.startActivity(intent);
        wakeup();

        // Always resolves "success"; no branch above resolves differently.
        promise.resolve("success");
    }

    /**
     * 屏幕唤醒
     */
    private void wakeup() {
        PowerManager pm= (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20, and older versions fall back to isScreenOn for the
        // same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (!pm.isInteractive()) {
                // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on. The lock is
                // released straight after, so it is held only for that moment and the 30000 ms
                // timeout is just an upper bound.
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeupScreen");
                if(wakeLock != null) {
                    wakeLock.acquire(30000);
                    wakeLock.release();
                }
            }
        } else {
            if (!pm.isScreenOn()) {
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeupScreen");
                if(wakeLock != null) {
                    wakeLock.acquire(30000);
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * 系统应用层级提前获取焦点
     */
    private void windowShow() {
        final Activity activity = getCurrentActivity();
        if (activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // These flags are added and never cleared in this module, so from then on the
                    // activity keeps showing over the lock screen and keeps the screen on.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }
}
