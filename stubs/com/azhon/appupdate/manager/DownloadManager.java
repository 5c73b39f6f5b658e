/*
 * 替身：代替 APP 更新下载库（此处无仓库提供该版本），只含 AppUpdateModule 调用的成员。
 */
package com.azhon.appupdate.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.azhon.appupdate.config.UpdateConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载 APK，通知栏显示进度，完成后跳转安装页面
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";
    private static final int NOTIFY_ID = 1011;

    private static DownloadManager manager;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String apkName;
    private String apkUrl;
    private int smallIcon;
    private UpdateConfiguration configuration = new UpdateConfiguration();

    private DownloadManager(Context context) {
        this.context = context;
    }

    /**
     * 整个 APP 共用一个下载管理器
     */
    public static synchronized DownloadManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (manager == null || manager.context != app) {
            manager = new DownloadManager(app);
        }
        return manager;
    }

    public DownloadManager setApkName(String apkName) {
        this.apkName = apkName;
        return this;
    }

    public DownloadManager setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public DownloadManager setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public DownloadManager setConfiguration(UpdateConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    /**
     * 开始下载：网络在后台线程，通知与跳转在主线程
     */
    public void download() {
        final UpdateConfiguration config = configuration;
        final File apk = new File(context.getExternalCacheDir(), apkName);
        final String url = apkUrl;
        final int icon = smallIcon;
        NotificationChannel channel = config.getNotificationChannel();
        if (config.isShowNotification() && channel != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        if (config.isShowBgdToast()) {
            mainHandler.post(() -> Toast.makeText(context, "正在后台下载新版本", Toast.LENGTH_SHORT).show());
        }
        // The download runs on a plain thread started here, whereas the library hands it to its
        // own download service; the progress notification and the jump to the install page are
        // posted back to the main thread.
        new Thread(() -> {
            boolean success = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                long total = conn.getContentLength();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int len, last = -1;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != last) {
                            last = progress;
                            mainHandler.post(() -> notify(config, icon, "正在下载新版本 " + progress + "%", progress));
                        }
                    }
                }
                success = true;
            } catch (IOException e) {
                Log.e(TAG, "下载失败: " + url, e);
            }
            final boolean done = success;
            mainHandler.post(() -> {
                notify(config, icon, done ? "下载完成" : "下载失败", -1);
                if (done && config.isJumpInstallPage()) {
                    // 跳转系统安装页面
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apk),
                            "application/vnd.android.package-archive");
                    context.startActivity(intent);
                }
            });
        }).start();
    }

    /**
     * 通知栏进度，progress 为 -1 时表示结束
     */
    private void notify(UpdateConfiguration config, int icon, String text, int progress) {
        if (!config.isShowNotification()) {
            return;
        }
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = config.getNotificationChannel();
        notifyManager.notify(NOTIFY_ID, new NotificationCompat.Builder(context, channel == null ? TAG : channel.getId())
                .setSmallIcon(icon)
                .setContentTitle(apkName)
                .setContentText(text)
                .setOngoing(progress >= 0)
                .setAutoCancel(progress < 0)
                .setProgress(progress < 0 ? 0 : 100, Math.max(progress, 0), false)
                .build());
    }
}
