/*
 * 替身：代替 APP 更新下载库（此处无仓库提供该版本），只含 AppUpdateModule 调用的成员。
 */
package com.azhon.appupdate.config;

import android.app.NotificationChannel;

/**
 * 下载配置：默认跳转安装页面、通知栏显示进度、Toast 提示后台下载
 */
public class UpdateConfiguration {

    private NotificationChannel notificationChannel;
    private boolean jumpInstallPage = true;
    private boolean showNotification = true;
    private boolean showBgdToast = true;

    public NotificationChannel getNotificationChannel() {
        return notificationChannel;
    }

    public UpdateConfiguration setNotificationChannel(NotificationChannel notificationChannel) {
        this.notificationChannel = notificationChannel;
        return this;
    }

    public boolean isJumpInstallPage() {
        return jumpInstallPage;
    }

    public UpdateConfiguration setJumpInstallPage(boolean jumpInstallPage) {
        this.jumpInstallPage = jumpInstallPage;
        return this;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public UpdateConfiguration setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        return this;
    }

    public boolean isShowBgdToast() {
        return showBgdToast;
    }

    public UpdateConfiguration setShowBgdToast(boolean showBgdToast) {
        this.showBgdToast = showBgdToast;
        return this;
    }
}
