/*
 * Main game activity: on creation it stores itself in static fields, hides the system bars, adds a
 * shortcut, initialises Umeng and forwards any notification payload to FirebaseBridge. It
 * registers the facebook and in-app billing plugins. It restores immersive mode on resume, on
 * focus gain and after volume keys, and lets Back close a web view first.
 */
package com.valdevex.nk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import facebook.FacebookPlugin;

import iab.InAppBillingPlugin;

import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.core.PluginManager;

import util.FirebaseBridge;
import util.LuaJavaBridge;
import util.UmengBridge;

public class Game extends Cocos2dxActivityWrapper {
    
    /**
     * Set in onCreate and null until then; getContext casts it.
     */
    public static Context STATIC_REF = null;
    
    public static Cocos2dxActivityWrapper getContext() {
        return (Cocos2dxActivityWrapper) STATIC_REF;
    }
    
    private final static String TAG = Game.class.getSimpleName();
    

    private static Game _instance;
    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, ">>>>>>>>>>>>>>>> onNewIntent");
        checkNotificationClick(intent);
    }
    /**
     * Reads the "data" extra for both the launch intent and later intents; a missing or empty
     * value is ignored.
     */
    private void checkNotificationClick(Intent intent){
        String customContent = intent.getStringExtra("data");
        Log.d(TAG, ">>>>>>>>>>>>>>> customContent "+ customContent);
        if (!TextUtils.isEmpty(customContent)){
            FirebaseBridge.callRegisteredCallback(FirebaseBridge.RECEIVED_MSG_JSON,true, customContent);
        }
    }
    public static Game getInstance(){
        return _instance;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUI();
        STATIC_REF = this;
        _instance = this;
        addShortcutIfNeeded(this, R.string.app_name, R.drawable.icon);

        UmengBridge.init(getString(R.string.umeng_appkey), getString(R.string.umeng_channel));
        UmengBridge.onEventCount("E_ACTIVE_APP_CREATE",null);
        
        Intent intent = getIntent();
        checkNotificationClick(intent);
    }

    @Override
    protected void onSetupPlugins(PluginManager pluginManager) {
        pluginManager.addPlugin("facebook", new FacebookPlugin());
        // The billing plugin takes the public key from resources.
        pluginManager.addPlugin("IN_APP_BILLING",
            new InAppBillingPlugin(getString(R.string.google_public_key), true));
    }

    @Override protected void onResume() {
        Log.v(TAG, ">>>>>>>>>>>>>>>>>>>> onResume");
        super.onResume();
        UmengBridge.registOnResume();
        hideSystemUI();

    }
    
    @Override
    public void onPause() {
        Log.v(TAG, ">>>>>>>>>>>>>>>>>>>> onPause");
        super.onPause();
        UmengBridge.registOnPause();
    }
    /**
     * From KitKat on, sticky immersive flags hide both bars and keep the layout stable; earlier
     * versions only hide navigation. It is re-applied because the bars can reappear.
     */
    private void hideSystemUI() {

        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        int mSystemUiVisibility;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          mSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            Log.v(TAG, "mSystemUiVisibility = nimeinimei");

        } else{
          mSystemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    
        Log.v(TAG, "mSystemUiVisibility = ddddddddd");

        getWindow().getDecorView().setSystemUiVisibility(mSystemUiVisibility);
      }
    
    // 系统通知栏隐藏后，如果按音量键，会弹出音量调节条，通知栏会显示回来，这里给隐藏掉
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            hideSystemUI();
        }
        // Returns false whatever the base class returned, so the key-up is never reported as
        // consumed.
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when doBackWebView returns true; otherwise default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && LuaJavaBridge.doBackWebView()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged() hasFocus=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // 获得了焦点要进行全屏
        if (hasFocus) {
            hideSystemUI();
        }
    }
    


}
