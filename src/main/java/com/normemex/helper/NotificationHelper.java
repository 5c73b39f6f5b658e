/*
 * Posts a local notification whose title is the app's label and whose tap reopens MainActivity. On
 * Android O and later it first registers a high-importance channel and builds with the platform
 * builder. Below O, where channels do not exist, it builds with NotificationCompat and sets
 * priority and defaults on the notification itself.
 */
package com.normemex.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.normemex.MainActivity;

public class NotificationHelper {

    /**
     * Every call posts under this one id, so calling sendMessage twice leaves only the second
     * message in the tray, because notify with an existing id updates that notification.
     */
    private static final int NOTIFY_ID = 5;

    private static final String CHANNEL_NAME = "normemex";

    /**
     * On O and later the channel's importance, vibration and lock-screen visibility are fixed the
     * first time a channel with this id is created. Later createNotificationChannel calls with the
     * same id do not change them.
     */
    private static final String CHANNEL_ID = "com.normemex";

    /**
     * 通知消息
     * @param context
     * @param content
     */
    public static void sendMessage(Context context, String content) {
        // 获取NotificationManager实例
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Title and small icon both come from the application info, so they follow the manifest's
        // label resource and icon rather than anything the caller passes.
        String appName = context.getString(context.getApplicationInfo().labelRes);
        int icon = context.getApplicationInfo().icon;

        // 点击意图
        Intent intent = new Intent();
        // NEW_TASK is needed because the context may be the application context rather than an
        // activity, and starting an activity from such a context requires it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The PendingIntent below uses request code 0 with FLAG_UPDATE_CURRENT, so every call
        // reuses one PendingIntent for this intent instead of creating another.
        intent.setClass(context,MainActivity.class);

        /* 点击通知打开主页面 */
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        // 实例化Notification
        Notification notification;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            /** O版本 */
            // 关于NotificationChannel的重要性，分为五档：1) IMPORTANCE_NONE 关闭通知 2) IMPORTANCE_MIN 开启通知，不会弹出，但没有提示音，状态栏中无显示 3) IMPORTANCE_LOW 开启通知，不会弹出，不发出提示音，状态栏中显示 4) IMPORTANCE_DEFAULT 开启通知，不会弹出，发出提示音，状态栏中显示
            // 5) IMPORTANCE_HIGH 开启通知，会弹出，发出提示音，状态栏中显示
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH); //IMPORTANCE_HIGH

            // 开启震动
            notificationChannel.enableVibration(true);
            // 设置锁屏可见
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // 创建通知渠道
            notifyManager.createNotificationChannel(notificationChannel);

            // Sound, vibration and heads-up behaviour come from the channel here, so only content,
            // time, tap action and auto-cancel are set on the builder.
            notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(appName)
                    .setSmallIcon(icon)
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
        }else{
            /** 其他 */
            notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Below O, NotificationCompat ignores the channel id. PRIORITY_HIGH together with the
            // defaults below gives the prominence that the channel gives on newer versions.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            /* 设置优先级 */
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // DEFAULT_ALL turns on the default sound, vibration and lights for this single
            // notification.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            /* 设置标题 */
            builder.setContentTitle(appName);
            /* 设置小图标 */
            builder.setSmallIcon(icon);
            /* 设置通知内容 */
            builder.setContentText(content);
            /* 设置通知时间 */
            builder.setWhen(System.currentTimeMillis());
            /* 设置点击通知后自动清除 */
            builder.setAutoCancel(true);
            /* 设置通知的点击事件 */
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
        }

        // 发起通知
        notifyManager.notify(NOTIFY_ID,notification);
    }
}
