package util;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Hands push data and the push token to the Lua functions that Lua registered under a key.
 */
public class FirebaseBridge {
    private static final String TAG = FirebaseBridge.class.getSimpleName();

    /** Lua gets the data of a tapped notification under this key. */
    public static final String RECEIVED_MSG_JSON = "RECEIVED_MSG_JSON";
    /** Lua gets the push token under this key, at each refresh. */
    public static final String PUSH_TOKEN = "PUSH_TOKEN";

    private static final Map<String, Integer> sCallbacks = new HashMap<String, Integer>();

    /**
     * Called from Lua: keeps the function handle under the key, and releases the one it replaces.
     */
    public static synchronized void registerCallback(String key, int callbackId) {
        Integer old = sCallbacks.put(key, callbackId);
        if (old != null) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(old);
        }
    }

    /**
     * Calls the function registered under the key with the data, on the GL thread. Unless keep,
     * the handle is then released and forgotten.
     */
    public static synchronized void callRegisteredCallback(String key, final boolean keep, final String data) {
        final Integer callbackId = keep ? sCallbacks.get(key) : sCallbacks.remove(key);
        Log.d(TAG, "callRegisteredCallback " + key + " " + callbackId);
        if (callbackId == null) {
            return;
        }
        Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, data);
                if (!keep) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
                }
            }
        });
    }

    /**
     * Hands the current push token to Lua. With no token yet, nothing is sent.
     */
    public static void register() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "register token " + token);
        if (token != null) {
            callRegisteredCallback(PUSH_TOKEN, true, token);
        }
    }
}
