/*
 * Static bridge methods that pass game-side analytics calls to the MobclickAgent and UMConfigure
 * SDK, logging their arguments first. Most of them fetch the current Context from
 * Cocos2dxActivityWrapper on every call rather than caching it, while sign-in and sign-off need no
 * Context.
 */
package util;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class UmengBridge {
	
	private static final String TAG = UmengBridge.class.getSimpleName();
	
	
	public static void init(String appkey,String channelId)
	{
		Log.d(TAG, "init appkey="+appkey+"  channelId="+channelId);
		Context ctx = Cocos2dxActivityWrapper.getContext();
		// With no Context yet, init skips SDK setup and the session timeout without any error.
		if(ctx!=null){
			Log.d(TAG, "start init");
			UMConfigure.init(ctx, appkey, channelId, 0, null);
			// 60 * 1000 ms is 60 seconds, the session-continuation interval given to the SDK.
			MobclickAgent.setSessionContinueMillis(60 * 1000);
		}
	}
	public static void registOnResume() {
		Log.d(TAG, "onResume");
		Context ctx = Cocos2dxActivityWrapper.getContext();
		MobclickAgent.onResume(ctx);
	}
	public static void registOnPause() {
		Log.d(TAG, "onPause");
		Context ctx = Cocos2dxActivityWrapper.getContext();
		MobclickAgent.onPause(ctx);
	}
	public  static void onEventCount(String eventId,HashMap<String,String> args)
	{
		Log.d(TAG, "onEventCount:"+eventId+" args="+args);
		Context ctx = Cocos2dxActivityWrapper.getContext();
		// A null map and an empty map both take the attribute-less onEvent overload.
		if(args==null||args.size()==0){
			Log.d(TAG, "args Size:0");
			MobclickAgent.onEvent(ctx, eventId);
		}else{
			Log.d(TAG, "args Size:"+args.size());
			MobclickAgent.onEvent(ctx, eventId,args);
		}
	}
	public static void onEventCountValue(String eventId,HashMap<String,String> args,int value)
	{
		Log.d(TAG, "onEventCountValue:"+eventId+" args="+args+" value="+value);
		Context ctx = Cocos2dxActivityWrapper.getContext();
		// Unlike onEventCount, args reaches the SDK here without a null or empty check.
		MobclickAgent.onEventValue(ctx, eventId,args,value);
	}
	
	public static void signInCount(String loginType,String uid)
	{
		Log.d(TAG, "signInCount loginType:"+loginType+" uid="+ uid);
		MobclickAgent.onProfileSignIn(loginType,uid);
	}
	public static void signOffCount()
	{
		Log.d(TAG, "signOffCount");
		MobclickAgent.onProfileSignOff();
	}
	
	public static void reportError(String errorStr)
	{
		Log.d(TAG, "reportError="+errorStr);
		Context ctx = Cocos2dxActivityWrapper.getContext();
		MobclickAgent.reportError(ctx,errorStr);
	}
}
