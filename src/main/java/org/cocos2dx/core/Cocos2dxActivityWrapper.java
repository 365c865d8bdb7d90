/*
 * Publishes each created game activity through getContext, gives subclasses a fresh PluginManager
 * to fill in onSetupPlugins, and tracks whether the activity is resumed. The resumed flag and the
 * waiting list are shared with Cocos2dxActivityUtil.runOnResumed: that method queues tasks while
 * the flag is false, and onResume turns the flag on and runs what is waiting. onPause turns the
 * flag off again. addShortcutIfNeeded is independent of the activity's life and remembers in
 * shared preferences that it has already asked.
 */
package org.cocos2dx.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The engine's activity as the game uses it: it keeps the running game activity and whether it
 * is resumed, and hands a new PluginManager to onSetupPlugins at create.
 */
public class Cocos2dxActivityWrapper extends Cocos2dxActivity {
    private static final String TAG = Cocos2dxActivityWrapper.class.getSimpleName();
    private static final String SHORTCUT_PREFS = "shortcut";
    private static final String SHORTCUT_ADDED = "added";

    /**
     * Written only in onCreate, so getContext returns the most recently created instance.
     */
    private static Cocos2dxActivityWrapper sContext = null;
    /**
     * Read and written only while holding the lock of sOnResumed, here and in runOnResumed, so a
     * queued task cannot be missed between the check and the add.
     */
    static boolean sResumed = false;
    static final List<Runnable> sOnResumed = new ArrayList<Runnable>();

    PluginManager mPluginManager;

    public static Cocos2dxActivityWrapper getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so getContext already returns this activity while the engine's
        // own create runs.
        sContext = this;
        super.onCreate(savedInstanceState);
        mPluginManager = new PluginManager();
        // Subclasses override this hook to register plugins; the base version registers none.
        onSetupPlugins(mPluginManager);
    }

    protected void onSetupPlugins(PluginManager pluginManager) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<Runnable> waiting;
        synchronized (sOnResumed) {
            sResumed = true;
            // Setting the flag and taking the list in one locked block means a racing runOnResumed
            // either lands in this copy or runs at once. The tasks then run outside the lock, so
            // other threads are not held while they run.
            waiting = new ArrayList<Runnable>(sOnResumed);
            sOnResumed.clear();
        }
        for (Runnable runnable : waiting) {
            runnable.run();
        }
    }

    @Override
    protected void onPause() {
        synchronized (sOnResumed) {
            // From here runOnResumed queues tasks again until the next onResume.
            sResumed = false;
        }
        super.onPause();
    }

    /**
     * Asks the launcher, once per install, for a home-screen shortcut that starts the app.
     */
    public static void addShortcutIfNeeded(Context context, int nameRes, int iconRes) {
        SharedPreferences sp = context.getSharedPreferences(SHORTCUT_PREFS, Context.MODE_PRIVATE);
        // The flag is written only after the broadcast, so the request is sent once per install,
        // or again after app data is cleared.
        if (sp.getBoolean(SHORTCUT_ADDED, false)) {
            return;
        }
        Log.d(TAG, "addShortcut");
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(nameRes));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconRes));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // Asks the launcher not to add a second icon if one already exists.
        shortcut.putExtra("duplicate", false);
        context.sendBroadcast(shortcut);
        sp.edit().putBoolean(SHORTCUT_ADDED, true).commit();
    }
}
