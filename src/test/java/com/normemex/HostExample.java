/*
 * Runs the four native modules on Robolectric in place of a React Native runtime and prints what
 * they do. The static helpers, shared with ModulesTest, build a spied ReactApplicationContext
 * whose JS event emitter is supplied by the caller, answer Arguments.createMap with JavaOnlyMap,
 * create modules from MainApplication's packages, and serve an APK over local HTTP. run() opens
 * the Arguments mock before any module is created, keeps the modules in a field for call(), and
 * calls report() after each step so each printed activity or notification belongs to that step.
 */
package com.normemex;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.facebook.react.*;
import com.facebook.react.bridge.*;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.*;

/**
 * 启动示例：JS 引擎与原生桥接无法在 JVM 上运行，这里在 Robolectric 上代替 React Native 的部分，
 * 按 JS 名调用四个模块的 @ReactMethod 并打印结果。运行：mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    // JS 端：事件发射器由 emitter 代替
    public static ReactApplicationContext context(RCTDeviceEventEmitter emitter) {
        // A spy keeps the real context, and doReturn stubs getJSModule without running the real
        // method during stubbing, so every emit from a module reaches the given emitter.
        ReactApplicationContext context = spy(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        doReturn(emitter).when(context).getJSModule(RCTDeviceEventEmitter.class);
        return context;
    }

    // JS 端：Arguments.createMap() 的原生 map 需要 JNI 库，由 JavaOnlyMap 代替
    public static MockedStatic<Arguments> answerArguments() {
        // The static mock stays active on this thread until closed, so callers close it
        // (try-with-resources in run, tearDown in ModulesTest); meanwhile other static methods of
        // Arguments return Mockito defaults, and each createMap call answers a new map.
        MockedStatic<Arguments> arguments = mockStatic(Arguments.class);
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        return arguments;
    }

    // 同 React Native：取 MainApplication 的 ReactNativeHost 中注册的包，创建其模块
    @SuppressWarnings("unchecked")
    public static Map<String, NativeModule> modules(ReactApplicationContext context) throws Exception {
        // The cast relies on Robolectric's application being MainApplication, which ModulesTest
        // asserts.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // getPackages is protected, so it is reached by reflection; invoking the ReactNativeHost
        // declaration dispatches to MainApplication's anonymous override.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        // Insertion order keeps the keys in package and creation order; a repeated module name
        // replaces the earlier module.
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
            // TurboReactPackage 的模块由 React Native 按名按需创建
            if (!(reactPackage instanceof TurboReactPackage)) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
        return modules;
    }

    // 在 127.0.0.1 上以 /app.apk 提供安装包
    public static HttpServer serve(byte[] apk) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back with
        // getAddress().getPort(); backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by path prefix, so a path such as /missing.apk matches none and the
        // server answers 404, which ModulesTest uses for the failing download.
        server.createContext("/app.apk", exchange -> {
            // Sending the exact length sets Content-Length, which DownloadManager needs for
            // percentages; with an unknown length its progress stays at 0.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        return server;
    }

    // 等待下载结束，返回结束时的通知
    public static Notification awaitDownload() throws Exception {
        NotificationManager notifyManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Up to 200 rounds 50 ms apart, about 10 seconds; each round first idles the main looper
        // so the runnables posted by the download thread (notifications, installer start) run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification notification : shadowOf(notifyManager).getAllNotifications()) {
                // Progress notifications are ongoing and the final one is not, so the first
                // non-ongoing one ends the wait; any other non-ongoing notification still posted
                // would be returned instead, which is why report() cancels everything.
                if ((notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
                    return notification;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("下载未结束");
    }

    /**
     * Filled in run and read by call.
     */
    private Map<String, NativeModule> modules;

    @Test
    public void run() throws Exception {
        // Started before the try so that the finally always stops it.
        HttpServer server = serve("新版本安装包".getBytes("UTF-8"));
        try (MockedStatic<Arguments> arguments = answerArguments()) {
            ReactApplicationContext context = context((name, data) -> System.out.println("  事件 " + name + " " + data));
            modules = modules(context);
            System.out.println("模块: " + modules.keySet());
            // Sets the current activity that some module methods act on; without one,
            // gotoAppDetailIntent starts nothing.
            context.onHostResume(Robolectric.buildActivity(MainActivity.class).get());

            call("CounterCallModule", "setAppTop");
            call("UtilsModule", "gotoAppDetailIntent");
            call("UtilsModule", "checkPermission", "SYSTEM_ALERT_WINDOW");
            call("UtilsModule", "sendNotify", "您有一条新消息");
            call("AudioFocusModule", "startPlay", "AudioPlayer");
            ShadowAudioManager audio = shadowOf(context.getSystemService(AudioManager.class));
            System.out.println("系统取走音频焦点:");
            // Plays the system's part: the listener of the request startPlay just made is told
            // focus is lost, and for AudioPlayer it then abandons focus.
            audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            System.out.println("  焦点已放弃: " + (audio.getLastAbandonedAudioFocusListener() != null));

            call("AppUpdateModule", "appUpdate", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
            awaitDownload();
            // The same file name that ModulesTest reads back after the download.
            File file = new File(context.getExternalCacheDir(), "2131558442.apk");
            System.out.println("  下载文件 " + file + " " + file.length() + " 字节");
            report();
        } finally {
            server.stop(0);
        }
    }

    // 按模块的 JS 名与方法名调用，Promise 打印 resolve 的值
    private void call(String moduleName, String methodName, Object... args) throws Exception {
        System.out.println(moduleName + "." + methodName + Arrays.toString(args) + ":");
        NativeModule module = modules.get(moduleName);
        // Every public method with this name and @ReactMethod is invoked; an unknown module name
        // gives null above and fails here with NullPointerException.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                // copyOf pads with null or truncates to the parameter count; if there are more
                // parameters than arguments, the first extra slot gets a printing promise.
                // checkPermission("SYSTEM_ALERT_WINDOW") has two parameters, so values becomes
                // [SYSTEM_ALERT_WINDOW, null] and index 1 gets the PromiseImpl.
                Object[] values = Arrays.copyOf(args, method.getParameterCount());
                if (values.length > args.length) {
                    values[args.length] = new PromiseImpl(
                            result -> System.out.println("  resolve " + Arrays.toString(result)),
                            error -> System.out.println("  reject " + Arrays.toString(error)));
                }
                method.invoke(module, values);
            }
        }
        report();
    }

    // 打印启动的页面与发出的通知
    private static void report() {
        Intent intent;
        // getNextStartedActivity removes each intent from the queue, so every start is printed
        // once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  启动 " + intent);
        }
        NotificationManager notifyManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifyManager).getAllNotifications()) {
            System.out.println("  通知 [" + notification.getChannelId() + "] "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Clearing here limits the next report to new notifications and leaves awaitDownload only
        // the download's own.
        notifyManager.cancelAll();
    }
}
