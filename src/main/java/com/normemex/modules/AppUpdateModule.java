/*
 * Lets JavaScript start an in-app update. appUpdate takes an APK URL, builds an
 * UpdateConfiguration and hands both to the appupdate library's DownloadManager, which downloads
 * the file with a progress notification and then opens the install page.
 */
package com.normemex.modules;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.manager.DownloadManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.normemex.R;

import javax.annotation.Nonnull;

/**
 * APP 更新下载模块
 */
public class AppUpdateModule extends ReactContextBaseJavaModule {

    private static final String RN_MODULE = "AppUpdateModule";

    /**
     * This is a different id from the message channel, so download progress can use a silent,
     * low-importance channel without changing how ordinary messages appear.
     */
    private static final String CHANNEL_ID = "com.normemex.update";
    private static final String CHANNEL_NAME = "normemex";

    private Context mContext;

    public AppUpdateModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    @Nonnull
    public String getName() {
        return RN_MODULE;
    }

    /**
     * APP 更新
     */
    @ReactMethod
    public void appUpdate(String apkUrl) {
        UpdateConfiguration configuration = new UpdateConfiguration();
        // Below O no channel is set and the configuration carries none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            // 关闭通知声音
            notificationChannel.setSound(null, null);
            // Sound and vibration are both off, so repeated progress updates during the download
            // stay silent.
            notificationChannel.enableVibration(false);
            configuration.setNotificationChannel(notificationChannel);
        }

        // 下载完后自动跳转安装页面
        configuration.setJumpInstallPage(true);
        // 是否显示通知栏进度
        configuration.setShowNotification(true);
        // 是否显示 Toast 下载提示
        configuration.setShowBgdToast(false);

        // apkUrl is passed on as given and nothing here checks it. The download only starts when
        // download() ends the chain.
        DownloadManager.getInstance(mContext)
                .setApkName("2131558442.apk")
                .setApkUrl(apkUrl)
                .setSmallIcon(R.mipmap.ic_merchant)
                .setConfiguration(configuration)
                .download();

    }
}
