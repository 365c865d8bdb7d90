package org.cocos2dx.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the UI thread, on the engine's GL thread, or once the game activity is resumed.
 */
public class Cocos2dxActivityUtil {

    public static void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static void runOnGLThread(Runnable runnable) {
        Cocos2dxActivityWrapper.getContext().runOnGLThread(runnable);
    }

    public static void runOnGLThreadDelay(final Runnable runnable, long delayMillis) {
        runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                runOnGLThread(runnable);
            }
        }, delayMillis);
    }

    /**
     * Runs at once while the game activity is resumed, else when it next resumes.
     */
    public static void runOnResumed(Runnable runnable) {
        synchronized (Cocos2dxActivityWrapper.sOnResumed) {
            if (!Cocos2dxActivityWrapper.sResumed) {
                Cocos2dxActivityWrapper.sOnResumed.add(runnable);
                return;
            }
        }
        runnable.run();
    }
}
