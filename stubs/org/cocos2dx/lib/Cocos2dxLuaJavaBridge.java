/*
 * Stand-in for the cocos2d-x engine's Lua bridge. There is no Lua VM here: each call that would
 * reach a Lua function is logged and kept in CALLS, in order, as "call <id> <text>" or
 * "release <id>", so that the start and the tests can show what reached Lua.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static final List<String> CALLS = new ArrayList<String>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        return keep("call " + luaFunctionId + " " + value);
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        return keep("release " + luaFunctionId);
    }

    private static synchronized int keep(String call) {
        Log.d(TAG, call);
        CALLS.add(call);
        return 0;
    }
}
