/*
 * Static helpers that reach Android for the channel id, screen orientation, the in-game web page,
 * status bar height, SIM count, text sharing and voice recording. One GameWebView is created
 * lazily and kept in a static field for later back-key and removal calls. Web and recorder work is
 * posted to the UI thread after 50 ms. Orientation choices persist in the "SETTING" preferences,
 * so setOriginOrientation can restore them.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.FrameLayout;

import audioRecord.RecordManagerBridge;

import com.valdevex.nk.R;

import java.net.URLEncoder;
import java.util.HashMap;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class LuaJavaBridge {
	private static final String TAG = LuaJavaBridge.class.getSimpleName();

	private static GameWebView m_webLayout;
	private static FrameLayout.LayoutParams m_lytp;
	/**
	 * Last requested orientation; it stays 0 until one of the two methods below sets it.
	 */
	private static int ORIENTATION_ID = 0;

	//channelId
	public static String getChannelId() {
		return Cocos2dxActivityWrapper.getContext().getString(R.string.umeng_channel);
	}

	public static void setOriginOrientation(){
		SharedPreferences sp = Cocos2dxActivityWrapper.getContext().getSharedPreferences("SETTING", Activity.MODE_PRIVATE);
		// With no saved choice, the default is sensor landscape, which lets the screen turn
		// between both landscape sides.
		ORIENTATION_ID = sp.getInt("ORIENTATION_ID", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		Cocos2dxActivityWrapper.getContext().setRequestedOrientation(ORIENTATION_ID);
	}

	public static void setOrientation(boolean isRotate){
		// true gives sensor landscape and false locks to standard landscape. commit writes the
		// choice synchronously, so a later setOriginOrientation reads it.
		if(isRotate){
			ORIENTATION_ID = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}else{
			ORIENTATION_ID = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}

		Cocos2dxActivityWrapper.getContext().setRequestedOrientation(ORIENTATION_ID);
		SharedPreferences.Editor ed = Cocos2dxActivityWrapper.getContext().getSharedPreferences("SETTING", Activity.MODE_PRIVATE).edit();
		ed.putInt("ORIENTATION_ID", ORIENTATION_ID);
		ed.commit();
	}

	public static void openWebview(final String gotoUrl, final String tip,
								   final int screenWidth, final int screenHeight,
								   final int isShowBg, final int isShowClose, final int callbackId) {

		Log.d(TAG, "openWebview() Game");
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			@Override
			public void run() {
				// The layout params object is reused across calls; only its width and height
				// follow the latest screen size.
				if (m_lytp == null) {
					m_lytp = new FrameLayout.LayoutParams(screenWidth, screenHeight);
				} else {
					m_lytp.width = screenWidth;
					m_lytp.height = screenHeight;
				}
				// The GameWebView is added to the activity content once and then reused. Later
				// calls only load a new page into it, and only after its previous page was
				// removed.
				if(m_webLayout == null){
					m_webLayout = new GameWebView(Cocos2dxActivityWrapper.getContext());
					m_webLayout.bringToFront();
					Cocos2dxActivityWrapper.getContext().addContentView(m_webLayout, m_lytp);
				}
				m_webLayout.openWebview(gotoUrl, tip, screenWidth, screenHeight, isShowBg, isShowClose, callbackId);
			}
		}, 50);
	}

	/**
	 * Back-key handler: true means the key was used, either to go back in page history or to
	 * schedule removal of a page with no history. It returns false when no page is open. E.g.
	 * after one link is followed, the first press goes back and the second removes the page.
	 */
	public static boolean doBackWebView() {
		boolean webviewExist = false;
		if (m_webLayout != null) {
			if(m_webLayout.makeGoBack()){
				webviewExist = true;
			}else{
				if(m_webLayout.isWebViewExist()){
					removeAllWebView();
					webviewExist = true;
				}
			}
		}
		return webviewExist;
	}

	public static void removeAllWebView(){
		if(m_webLayout != null){
			m_webLayout.removeAllWebView();
		}
	}

	public static void clearWebViewCache(){
		GameWebView.clearWebViewCache(Cocos2dxActivityWrapper.getContext());
	}

    public static int getStatusBarHeight(){
        int statusBarHeight = 0;
        Resources res = Cocos2dxActivityWrapper.getContext().getResources();
        // The platform's own status_bar_height dimension is looked up by name. If it is missing,
        // the id is 0 and the height stays 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        }

        Log.d(TAG, ">>>>>>>>>>>>>>>> statusBarHeight " + statusBarHeight);

        return statusBarHeight;
    }

    /**
     * Returns 1 below Android 6.0 or without READ_PHONE_STATE. Otherwise it returns the active
     * subscription count, which can be 0 with no SIM. The slot count is only logged.
     */
    public static int getSimCount(){
        int simCount = 1;
        Context context = Cocos2dxActivityWrapper.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            int slotCount = tm.getPhoneCount();

            Log.d(TAG, ">>>>>>>>>>>>>>>> slot count " + slotCount);
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                SubscriptionManager sm = SubscriptionManager.from(context);
                int activeCount = sm.getActiveSubscriptionInfoCount();
                Log.d(TAG, ">>>>>>>>>>>>>>>> active count " + activeCount);
                simCount = activeCount;
            }
        }
        return simCount;
    }

	public static void shareTextToLine(String content){
		try{
			// URLEncoder uses form encoding, which turns spaces into "+", so they are rewritten as
			// "%20"; e.g. "hi there" becomes "hi%20there". Any exception, such as no app handling
			// the URI, is printed and swallowed.
			String url = URLEncoder.encode(content, "UTF-8").replace("+", "%20");
			String scheme = "line://msg/text/" + url;
			Uri uri = Uri.parse(scheme);
			Cocos2dxActivityWrapper.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	//音频录制封装
	public static void startRecorder(final HashMap params) {
		// Like stop and cancel below, the call is posted to the UI thread after 50 ms and passed
		// on to RecordManagerBridge unchanged.
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			@Override
			public void run() {
				RecordManagerBridge.startRecorder(params);
			}
		}, 50);
	}

	public static void stopRecorder(){
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			@Override
			public void run() {
				RecordManagerBridge.stopRecorder();
			}
		}, 50);
	}

	public static void cancelRecorder(){
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			@Override
			public void run() {
				RecordManagerBridge.cancel();
			}
		}, 50);
	}
}
