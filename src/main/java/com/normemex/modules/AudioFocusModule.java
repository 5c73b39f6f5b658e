/*
 * Bridges Android audio focus to JavaScript. JS calls startPlay with the name of the player that
 * is starting, and the module stores it in playView and requests music focus with one shared
 * listener. When focus is lost, the listener emits an androidFocus device event whose single key
 * depends on playView, so JS can stop the matching player.
 */
package com.normemex.modules;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 音频焦点处理，播放器暂停并弹出显示
 */
public class AudioFocusModule extends ReactContextBaseJavaModule {

    private static final String RN_MODULE = "AudioFocusModule";

    // 音频管理器
    private AudioManager audioManager;
    // 播放模块
    private String playView = "";

    public AudioFocusModule(ReactApplicationContext reactContext) {
        super(reactContext);
        initData();
    }

    /**
     * 初始化
     */
    private void initData() {
        audioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 开启音频焦点
     * @param playView 播放模块
     */
    @ReactMethod
    public void startPlay(String playView){
        // The name is stored before the request so any callback reports the player just started. A
        // later startPlay with another name redirects all following events to that player.
        this.playView = playView;
        audioManager.requestAudioFocus(audioFocusChanger, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * 音源焦点获取回调
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChanger = new AudioManager.OnAudioFocusChangeListener() {
        // The listener is a field initializer, so the same instance is passed both to
        // requestAudioFocus and to abandonAudioFocus.
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A fresh map is made for each callback. GAIN and CAN_DUCK return without emitting
            // anything.
            WritableMap params = Arguments.createMap();
            switch (focusChange){
                case AudioManager.AUDIOFOCUS_GAIN:
                    // 重新获取焦点
                    Log.d(RN_MODULE,"AUDIOFOCUS_GAIN");
                    break;
                // On permanent loss with playView "BroadcastPlay", the event is {broadcastPlay:
                // false}. Any other name, including the initial empty string, gives {mediaPlay:
                // false}. Focus is then abandoned, so no callbacks arrive until startPlay runs
                // again.
                case AudioManager.AUDIOFOCUS_LOSS:
                    // 长时间失去焦点
                    if ("AudioPlayer".equals(playView)){
                        params.putBoolean("audioPaused", true);
                    }else if ("BroadcastPlay".equals(playView)){
                        params.putBoolean("broadcastPlay", false);
                    }else {
                        params.putBoolean("mediaPlay", false);
                    }
                    sendEvent(getReactApplicationContext(), "androidFocus", params);
                    audioManager.abandonAudioFocus(audioFocusChanger);
                    Log.d(RN_MODULE,"AUDIOFOCUS_LOSS");
                    break;
                // Sends the same payload but keeps the focus request, so a later GAIN may arrive;
                // that case only logs, and JS gets no resume event.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // 暂时失去焦点
                    if ("AudioPlayer".equals(playView)){
                        params.putBoolean("audioPaused", true);
                    }else if ("BroadcastPlay".equals(playView)){
                        params.putBoolean("broadcastPlay", false);
                    }else {
                        params.putBoolean("mediaPlay", false);
                    }
                    sendEvent(getReactApplicationContext(), "androidFocus", params);
                    Log.d(RN_MODULE,"AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                // Ducking is only logged and volume is left unchanged.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // 暂时失去焦点，但是可以降低音量
                    Log.d(RN_MODULE,"AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
            }
        }
    };

    /**
     * 推送RN事件
     * @param reactContext
     * @param eventName
     * @param params
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // JS must subscribe to androidFocus on the device event emitter to receive this.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        return RN_MODULE;
    }
}
