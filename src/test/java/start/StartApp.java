/*
 * Drives the launch by hand with Robolectric and prints the outcome without asserting anything. It
 * builds the activity named by the package's launch intent, and if that activity asked for a
 * result it builds the asked screen, reads the permissions requested, grants them and replays the
 * system's answer and the screen's result. It then skips started intents until it finds one for
 * Game, builds Game from it, and prints the launcher's finishing state, the system UI flags, each
 * broadcast with its shortcut name, and the Lua calls.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.valdevex.nk.Game;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import util.EmptyActivity;

/**
 * The start: Android launches the app's launcher activity, the user taps Allow on the permission
 * screen, and the game comes up. It prints what the user gets.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent Android would use to start the app from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<EmptyActivity> launcher = Robolectric.buildActivity(EmptyActivity.class, launch).setup();
        Activity onScreen = launcher.get();
        ShadowActivity.IntentForResult ask = shadowOf(onScreen).getNextStartedActivityForResult();
        // With no activity started for a result, the permission step is skipped.
        if (ask != null) {
            Activity permissions = Robolectric.buildActivity(activityClass(ask.intent), ask.intent).setup().get();
            String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
            System.out.println("Permission screen asks for: " + Arrays.toString(asked));
            // the user taps Allow: the system grants them and answers the screen
            shadowOf(app).grantPermissions(asked);
            // A new int array is all zeros and PERMISSION_GRANTED is 0, so every entry reads as
            // granted; request code 0 equals PERMISSION_REQUEST_CODE.
            permissions.onRequestPermissionsResult(0, asked, new int[asked.length]);
            // Hands the screen's result code, PERMISSIONS_GRANTED here, back to the launcher as if
            // the screen had returned.
            shadowOf(onScreen).receiveResult(ask.intent, shadowOf(permissions).getResultCode(), null);
        }
        Intent next = shadowOf(onScreen).getNextStartedActivity();
        // Other activities the launcher started are skipped; the loop stops at Game or when none
        // are left.
        while (next != null && !new ComponentName(app, Game.class).equals(next.getComponent())) {
            next = shadowOf(onScreen).getNextStartedActivity();
        }
        System.out.println("Launcher finished: " + onScreen.isFinishing());
        Activity game = Robolectric.buildActivity(activityClass(next), next).setup().get();
        System.out.println("On screen: " + game.getClass().getName());
        System.out.println("System UI flags: 0x" + Integer.toHexString(game.getWindow().getDecorView().getSystemUiVisibility()));
        // The shortcut request, if sent, shows up here with its name extra.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("Broadcast: " + broadcast.getAction() + " name=" + broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        }
        System.out.println("Reached Lua: " + Cocos2dxLuaJavaBridge.CALLS);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Loads the activity class named by the intent's component.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
