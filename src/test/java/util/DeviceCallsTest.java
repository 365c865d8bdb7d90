/*
 * Checks calls that Lua makes into the device through LuaJavaBridge, with a Game activity set up
 * before each test: the channel id, the requested orientation and its stored setting, the status
 * bar height, a text share sent as a view intent, the SIM count, and CheckPackageExist on
 * installed, absent, null and empty names.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.telephony.SubscriptionManager;

import com.valdevex.nk.Game;

import java.util.Arrays;

import org.cocos2dx.core.functions.CheckPackageExist;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    private Game game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Game.class).setup().get();
    }

    @Test
    public void channelOrientationStatusBarAndLine() {
        assertEquals("default", LuaJavaBridge.getChannelId());

        // With nothing chosen yet this gives sensor landscape. After setOrientation(false) it
        // gives fixed landscape even though portrait was set by hand, so it restores the last
        // orientation chosen through the bridge, not the current one.
        LuaJavaBridge.setOriginOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        LuaJavaBridge.setOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LuaJavaBridge.setOriginOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        LuaJavaBridge.setOrientation(true);
        // setOrientation(true) stores sensor landscape under ORIENTATION_ID in the SETTING
        // preferences; the default -1 would mean nothing was stored.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                game.getSharedPreferences("SETTING", Context.MODE_PRIVATE).getInt("ORIENTATION_ID", -1));

        // The expected height comes from the same platform dimension, status_bar_height.
        int id = game.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(game.getResources().getDimensionPixelSize(id), LuaJavaBridge.getStatusBarHeight());
        assertTrue(LuaJavaBridge.getStatusBarHeight() > 0);

        LuaJavaBridge.shareTextToLine("hi & bye");
        Intent line = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        // The text is percent-encoded, with a space as %20 rather than + and & as %26.
        assertEquals(Uri.parse("line://msg/text/hi%20%26%20bye"), line.getData());
    }

    @Test
    public void simCountNeedsReadPhoneState() {
        shadowOf(game.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo()));
        // Two active subscriptions, yet the count is 1 until READ_PHONE_STATE is granted, then 2.
        assertEquals(1, LuaJavaBridge.getSimCount());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(2, LuaJavaBridge.getSimCount());
    }

    @Test
    public void checkPackageExist() {
        assertTrue(CheckPackageExist.apply(game.getPackageName()));
        // Absent, null and empty names all give false rather than throwing.
        assertFalse(CheckPackageExist.apply("com.example.absent"));
        assertFalse(CheckPackageExist.apply(null));
        assertFalse(CheckPackageExist.apply(""));
    }
}
