/*
 * Checks what each native module visibly does, with modules created from MainApplication's
 * packages through HostExample's helpers. setUp gives every test a fresh Arguments mock, a context
 * whose event emitter is a Mockito mock, and new module instances; tearDown must close the static
 * mock or the next test's mockStatic fails. Promise outcomes of both kinds land in one list in
 * call order, started activities come from Robolectric's queue, and focus changes are fed to the
 * listener of the last focus request. The update tests run a real download against a local server.
 */
package com.normemex;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager.LayoutParams;

import com.android.internal.app.IAppOpsService;
import com.facebook.react.bridge.*;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.normemex.modules.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/**
 * 四个模块由 MainApplication 注册的 ToolPackage 创建，JS 端的应答同 HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /**
     * Each emitted event is checked with verify, whose payload argument is compared by equals
     * against JavaOnlyMap.of(...).
     */
    private final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    /**
     * Resolve and reject both append their first argument, so one list records the outcomes in
     * call order and each test compares it whole.
     */
    private final List<Object> resolved = new ArrayList<>();
    private MockedStatic<Arguments> arguments;
    private Application app;
    private ReactApplicationContext context;
    private Map<String, NativeModule> modules;

    @Before
    public void setUp() throws Exception {
        arguments = HostExample.answerArguments();
        app = RuntimeEnvironment.getApplication();
        context = HostExample.context(emitter);
        modules = HostExample.modules(context);
    }

    @After
    public void tearDown() {
        arguments.close();
    }

    private PromiseImpl promise() {
        return new PromiseImpl(result -> resolved.add(result[0]), error -> resolved.add(error[0]));
    }

    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void mainApplicationRegistersToolPackageModules() {
        assertTrue(app instanceof MainApplication);
        // Keys follow HostExample's LinkedHashMap order; no core module names appear because
        // TurboReactPackage packages are skipped.
        assertEquals("[CounterCallModule, UtilsModule, AudioFocusModule, AppUpdateModule]", modules.keySet().toString());
    }

    // CounterCallModule

    @Test
    public void setAppTopShowsCurrentActivityOverLockScreenAndWakesScreen() {
        CounterCallModule counterCall = (CounterCallModule) modules.get("CounterCallModule");
        // 没有当前页面时打开 MainActivity
        counterCall.setAppTop(promise());
        // Without a current activity the call starts MainActivity and takes no wake lock.
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertNull(ShadowPowerManager.getLatestWakeLock());

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        context.onHostResume(activity);
        // The screen is reported off before the second call, after which a wake lock is expected.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        counterCall.setAppTop(promise());

        int flags = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the three flags ignores any other window flags the activity has.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        Intent intent = nextStartedActivity();
        assertEquals(Activity.class.getName(), intent.getComponent().getClassName());
        // Comparing getFlags for equality means NEW_TASK is the only flag on the relaunch intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        // Both calls resolved, so there are two entries.
        assertEquals(Arrays.asList("success", "success"), resolved);
    }

    // UtilsModule

    @Test
    public void gotoAppDetailIntentOpensAppSettingsOnlyFromActivity() {
        UtilsModule utils = (UtilsModule) modules.get("UtilsModule");
        utils.gotoAppDetailIntent();
        // No current activity yet, so nothing is started.
        assertNull(nextStartedActivity());

        context.onHostResume(Robolectric.buildActivity(MainActivity.class).get());
        utils.gotoAppDetailIntent();
        Intent intent = nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.normemex", intent.getDataString());
    }

    @Test
    public void checkPermissionResolvesAppOpsMode() throws Exception {
        UtilsModule utils = (UtilsModule) modules.get("UtilsModule");
        IAppOpsService appOps = mock(IAppOpsService.class);
        // Puts a mock in place of the AppOpsManager's service so each check sees a chosen mode.
        ReflectionHelpers.setField(app.getSystemService(AppOpsManager.class), "mService", appOps);
        // 24 为 OP_SYSTEM_ALERT_WINDOW
        when(appOps.checkOperationForDevice(eq(24), eq(Binder.getCallingUid()), eq("com.normemex"), anyInt()))
                .thenReturn(AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_IGNORED);
        // The stub answers in sequence: the first check gets MODE_ALLOWED and resolves "success",
        // the second gets MODE_IGNORED and resolves "fail". The CAMERA check is expected to
        // resolve "fail" as well.
        utils.checkPermission("SYSTEM_ALERT_WINDOW", promise());
        utils.checkPermission("SYSTEM_ALERT_WINDOW", promise());
        utils.checkPermission("CAMERA", promise());
        assertEquals(Arrays.asList("success", "fail", "fail"), resolved);
    }

    @Test
    public void sendNotifyPostsMessageThatOpensMainActivity() {
        ((UtilsModule) modules.get("UtilsModule")).sendNotify("您有一条新消息");
        // The only notification posted; its channel id is the package name and its title the app
        // name.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("com.normemex", notification.getChannelId());
        assertEquals("normemex", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您有一条新消息", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // AudioFocusModule

    private ShadowAudioManager startPlay(String playView, int... focusChanges) {
        ((AudioFocusModule) modules.get("AudioFocusModule")).startPlay(playView);
        // Each change goes to the listener of the request that startPlay has just made.
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        for (int focusChange : focusChanges) {
            audio.getLastAudioFocusRequest().listener.onAudioFocusChange(focusChange);
        }
        return audio;
    }

    @Test
    public void focusLossPausesAudioPlayerAndAbandonsFocus() {
        ShadowAudioManager audio = startPlay("AudioPlayer", AudioManager.AUDIOFOCUS_LOSS);
        verify(emitter).emit("androidFocus", JavaOnlyMap.of("audioPaused", true));
        // assertSame shows that the abandoned listener is the very one that was registered.
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void focusLossStopsBroadcastOrMedia() {
        // Each view receives both kinds of loss, so each event is expected twice; VideoPlayer is
        // the view that reports mediaPlay.
        for (int focusChange : new int[] {AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT}) {
            startPlay("BroadcastPlay", focusChange);
            startPlay("VideoPlayer", focusChange);
        }
        verify(emitter, times(2)).emit("androidFocus", JavaOnlyMap.of("broadcastPlay", false));
        verify(emitter, times(2)).emit("androidFocus", JavaOnlyMap.of("mediaPlay", false));
    }

    @Test
    public void transientFocusLossEmitsButKeepsFocus() {
        ShadowAudioManager audio = startPlay("AudioPlayer", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        verify(emitter).emit("androidFocus", JavaOnlyMap.of("audioPaused", true));
        // No listener was abandoned, so focus is kept.
        assertNull(audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void focusGainAndDuckEmitNothing() {
        startPlay("AudioPlayer", AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Neither gain nor duck reaches the emitter at all.
        verifyNoInteractions(emitter);
    }

    // AppUpdateModule

    private Notification appUpdate(String path, byte[] apk) throws Exception {
        // Serves the given bytes and requests path on the local server, then waits for the final
        // notification; the finally stops the server even if the wait times out.
        HttpServer server = HostExample.serve(apk);
        try {
            ((AppUpdateModule) modules.get("AppUpdateModule"))
                    .appUpdate("http://127.0.0.1:" + server.getAddress().getPort() + path);
            return HostExample.awaitDownload();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void appUpdateDownloadsApkAndOpensInstaller() throws Exception {
        byte[] apk = "新版本安装包".getBytes("UTF-8");
        Notification notification = appUpdate("/app.apk", apk);
        // The download is byte for byte what the server sent, stored in the external cache
        // directory.
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalCacheDir(), "2131558442.apk").toPath()));
        // 下载渠道不占用推送通知的渠道
        ((UtilsModule) modules.get("UtilsModule")).sendNotify("您有一条新消息");
        // Read after both modules have created their channels: the channel named by the package
        // keeps HIGH importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel("com.normemex").getImportance());
        // The final notification carries the small icon that the update request set.
        assertEquals(R.mipmap.ic_merchant, notification.getSmallIcon().getResId());
        // The installer is started last, with the APK MIME type.
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void appUpdateOfFailingUrlOpensNoInstaller() throws Exception {
        // /missing.apk matches no server context and gets 404. DownloadManager treats anything but
        // 200 as failure and posts a final "failed" notification, which awaitDownload returns, and
        // it starts no installer.
        appUpdate("/missing.apk", new byte[0]);
        assertNull(nextStartedActivity());
    }
}
