/*
 * Calls UmengBridge's event, error and sign-in/sign-off methods from a running Game and checks
 * what Umeng logs under the MobclickAgent tag and keeps in its user preferences. Umeng writes both
 * on its own thread, so each check polls for up to about five seconds before asserting.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.umeng.commonsdk.UMConfigure;
import com.valdevex.nk.Game;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UmengBridgeTest {
    /** What Umeng logged when it flushed, once it logged the text; it flushes on its own thread. */
    private static String flushed(String text) throws InterruptedException {
        StringBuilder logged = new StringBuilder();
        // Polls up to 100 times, 50 ms apart, rebuilding the whole log each time. It returns
        // whatever was logged even if the text never appears, so a failing assertion shows the
        // log.
        for (int tries = 0; tries < 100 && logged.indexOf(text) < 0; tries++) {
            Thread.sleep(50);
            logged.setLength(0);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
                logged.append(item.msg).append('\n');
            }
        }
        return logged.toString();
    }

    @Test
    public void eventsSessionsSignInAndOffReachUmeng() throws Exception {
        // Logging is turned on before the activity starts so that the sent payloads reach the log.
        UMConfigure.setLogEnabled(true);
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("level", "3");
        UmengBridge.onEventCount("E_PLAIN", new HashMap<String, String>());
        UmengBridge.onEventCount("E_ATTRIBUTES", attributes);
        UmengBridge.onEventCountValue("E_VALUE", attributes, 5);
        UmengBridge.reportError("lua error");
        // The Game page's name is expected in the log after this pause.
        controller.pause();
        UmengBridge.signInCount("guest", "u42");

        // The sign-in id is waited for because sign-in is the last call made.
        String log = flushed("u42");
        assertTrue(log, log.contains("{\"id\":\"E_PLAIN\""));
        // (?s) lets . cross the newlines between log items, and [^}]* keeps the attribute inside
        // the same event object as its id.
        assertTrue(log, log.matches("(?s).*\"id\":\"E_ATTRIBUTES\"[^}]*\"level\":\"3\".*"));
        assertTrue(log, log.matches("(?s).*\"id\":\"E_VALUE\"[^}]*\"__ct__\":5.*"));
        assertTrue(log, log.contains("\"page_name\":\"com.valdevex.nk.Game\""));
        assertTrue(log, log.contains("\"active_user\":{\"provider\":\"guest\",\"puid\":\"u42\"}"));

        // The au_u key of this per-package preference file holds the signed-in user id.
        SharedPreferences user = controller.get().getSharedPreferences("mobclick_agent_user_com.valdevex.nk", 0);
        assertEquals("u42", user.getString("au_u", null));
        UmengBridge.signOffCount();
        // Sign-off removes the id on Umeng's own thread, so the key is polled for up to about five
        // seconds.
        for (int tries = 0; tries < 100 && user.contains("au_u"); tries++) {
            Thread.sleep(50);
        }
        assertEquals(null, user.getString("au_u", null));
    }
}
