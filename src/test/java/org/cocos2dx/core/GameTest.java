/*
 * Checks what launching Game sets up: it becomes the activity that getContext returns, its window
 * asks for immersive full screen with the bars hidden, plugins of the expected classes are
 * registered under facebook and IN_APP_BILLING, and an app-create event is stored in ua.db.
 */
package org.cocos2dx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.valdevex.nk.Game;

import facebook.FacebookPlugin;

import iab.InAppBillingPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The exact flag set the decor view must report; the comparison is by equality, so an extra or
     * missing flag fails.
     */
    public static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void startHidesBarsStartsUmengAndRegistersPlugins() {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        assertSame(game, Cocos2dxActivityWrapper.getContext());
        assertEquals(HIDDEN_BARS, game.getWindow().getDecorView().getSystemUiVisibility());
        // The test sits in org.cocos2dx.core so it can read the package-private mPluginManager and
        // mPlugins fields.
        PluginManager plugins = ((Cocos2dxActivityWrapper) game).mPluginManager;
        assertTrue(plugins.mPlugins.get("facebook") instanceof FacebookPlugin);
        assertTrue(plugins.mPlugins.get("IN_APP_BILLING") instanceof InAppBillingPlugin);
        // Opens the analytics library's event store read-only; the test passes if any row of __et
        // has E_ACTIVE_APP_CREATE in its __e column.
        SQLiteDatabase umeng = SQLiteDatabase.openDatabase(game.getDatabasePath("ua.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor events = umeng.rawQuery("SELECT __e FROM __et", null);
        boolean counted = false;
        while (events.moveToNext()) {
            counted |= "E_ACTIVE_APP_CREATE".equals(events.getString(0));
        }
        events.close();
        umeng.close();
        assertTrue(counted);
    }
}
