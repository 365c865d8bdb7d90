/*
 * Robolectric tests of push handling: messages go into MyFirebaseMessagingService as intents, the
 * posted notification is read from the shadow NotificationManager, and a tap is replayed by
 * sending its content intent and launching Game with the intent that results. Lua ids 9 and 11 are
 * registered under FirebaseBridge's two keys, and Cocos2dxLuaJavaBridge.CALLS shows which one got
 * what data. A token refresh through MyFirebaseInstanceIdService, and data extras on Game's launch
 * and new intents, are checked in the same way.
 */
package firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valdevex.nk.Game;
import com.valdevex.nk.R;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import util.FirebaseBridge;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void registerLuaFunctions() {
        // Registering again in each test releases any handle left from an earlier test, since
        // FirebaseBridge keeps them in a static map.
        FirebaseBridge.registerCallback(FirebaseBridge.RECEIVED_MSG_JSON, 9);
        FirebaseBridge.registerCallback(FirebaseBridge.PUSH_TOKEN, 11);
        // Cleared after registering so those releases do not appear in the expected lists.
        Cocos2dxLuaJavaBridge.CALLS.clear();
    }

    private void push(Intent message) {
        // Each message gets a sender extra and is delivered through onStartCommand of a newly
        // created service.
        Robolectric.buildService(MyFirebaseMessagingService.class, message.putExtra("from", "sender")).create().startCommand(0, 1);
    }

    @Test
    public void messageWithTitleAndBodyNotifiesAndItsTapHandsTheDataToLua() throws Exception {
        push(new Intent().putExtra("title", "Gift").putExtra("body", "Open the game").putExtra("gift", "6"));
        push(new Intent().putExtra("title", "Gift").putExtra("body", "Open the game").putExtra("gift", "7"));
        // Both pushes share notification id 0, so the second replaces the first and its data, gift
        // 7, is what the tap carries.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open the game", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.push, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("default", notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel("default"));

        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(Game.class.getName(), tap.getComponent().getClassName());
        String data = tap.getStringExtra("data");
        // The tap data is JSON holding the message's data extras together with its title.
        assertEquals("7", new JSONObject(data).getString("gift"));
        assertEquals("Gift", new JSONObject(data).getString("title"));
        Robolectric.buildActivity(Game.class, tap).setup();
        // Launching Game with the tapped intent hands the same JSON string to id 9.
        assertEquals(Arrays.asList("call 9 " + data), Cocos2dxLuaJavaBridge.CALLS);
    }

    @Test
    public void messageWithoutTitleOrBodyPostsNoNotification() {
        push(new Intent().putExtra("title", "Gift").putExtra("gift", "7"));
        push(new Intent().putExtra("body", "Open the game"));
        // A title without a body, or a body without a title, posts nothing.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void tokenRefreshHandsTheTokenToLua() {
        // Game is set up first because callRegisteredCallback runs the Lua call through
        // runOnGLThread on the activity that getContext returns.
        Robolectric.buildActivity(Game.class).setup();
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        // Only a call to 11 appears, with no release.
        assertEquals(Arrays.asList("call 11 " + FirebaseInstanceId.getInstance().getToken()), Cocos2dxLuaJavaBridge.CALLS);
    }

    @Test
    public void dataExtraAtLaunchAndNewIntentReachesLua() {
        Intent intent = new Intent().putExtra("data", "{\"a\":1}");
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class, intent).setup();
        controller.newIntent(new Intent().putExtra("data", ""));
        controller.newIntent(new Intent());
        controller.newIntent(new Intent().putExtra("data", "{\"b\":2}"));
        // An empty data extra and a missing one reach no Lua function. Both real payloads reach id
        // 9 with no release between them, so the handle stays registered across deliveries.
        assertEquals(Arrays.asList("call 9 {\"a\":1}", "call 9 {\"b\":2}"), Cocos2dxLuaJavaBridge.CALLS);
    }
}
