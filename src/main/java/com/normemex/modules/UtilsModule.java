/*
 * Groups small helpers that JavaScript can call: opening this app's system settings page, checking
 * the overlay permission through AppOpsManager, and posting a local notification through
 * NotificationHelper. The permission check resolves the string "success" or "fail" rather than a
 * boolean.
 */
package com.normemex.modules;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.normemex.helper.NotificationHelper;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;

/**
 * react-native 通用工具类
 */
public class UtilsModule extends ReactContextBaseJavaModule {

    private static final String RN_MODULE = "UtilsModule";

    private Context mContext;

    public UtilsModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    @Nonnull
    public String getName() {
        return RN_MODULE;
    }


    /**
     * 前往系统设置APP顶层页面
     */
    @ReactMethod
    public void gotoAppDetailIntent() {
        // 跳转到应用详情设置页
        final Activity activity = getCurrentActivity();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // With no current activity nothing happens, and JS gets no signal.
        if (activity != null){
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    /**
     * 检查权限
     * @param permission
     */
    @ReactMethod
    public void checkPermission(String permission, Promise promise) {
        // Starts false, so below M, or for any name other than SYSTEM_ALERT_WINDOW (for example
        // "CAMERA"), the promise resolves "fail".
        boolean isOpened = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if ("SYSTEM_ALERT_WINDOW".equals(permission)){
                // 24 为 AppOpsManager 隐藏常量 OP_SYSTEM_ALERT_WINDOW
                isOpened = isPermissionGranted(24);
            }
        }
        if (isOpened){
            promise.resolve("success");
        }else {
            promise.resolve("fail");
        }
    }

    /**
     * 权限检查
     * @param op
     * @return
     */
    private boolean isPermissionGranted(Integer op){
        try {
            Object object = mContext.getSystemService(Context.APP_OPS_SERVICE);
            if (object == null){
                return false;
            }
            // checkOp(int, int, String) is looked up on the runtime class and called by reflection
            // so the numeric op code can be passed.
            Class appOpsClass = object.getClass();
            Class[] parameterTypes = new Class[3];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = String.class;
            Method method = appOpsClass.getMethod("checkOp", parameterTypes);
            if (method == null){
                return false;
            }
            Object[] arguments = new Object[3];
            arguments[0] = op;
            // Outside a binder transaction, getCallingUid returns this process's own uid, so the
            // check applies to this app.
            arguments[1] = Binder.getCallingUid();
            arguments[2] = mContext.getPackageName();
            int mode = (int)method.invoke(object, arguments);
            // Only MODE_ALLOWED counts; MODE_IGNORED, MODE_ERRORED and MODE_DEFAULT all give
            // false.
            return mode == AppOpsManager.MODE_ALLOWED ;
        }catch (Exception e){
            // Any failure to find or invoke the method is printed and treated as not granted.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 本地 native 推送 消息
     * @param content
     */
    @ReactMethod
    public void sendNotify(String content) {
        // Uses NotificationHelper's fixed id, so each call replaces an earlier notification that
        // is still showing.
        NotificationHelper.sendMessage(mContext, content);
    }
}
