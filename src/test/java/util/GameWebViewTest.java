/*
 * Robolectric tests that drive the web overlay through LuaJavaBridge's static calls, with a fresh
 * Game activity for each test. They check the overlay's size, its background and close button, the
 * page load and the loading tip, where each clicked link goes, and what back does. They also check
 * that clearing the cache removes the web databases and folder. Each open is followed by idling
 * the main looper, and each close must put exactly one "call" and then one "release" for its
 * callback id into Cocos2dxLuaJavaBridge.CALLS.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.valdevex.nk.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.core.GameTest;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewTest {
    private static final String PAGE = "https://game.example/notice";
    private Game game;

    @Before
    public void startGame() throws Exception {
        // the overlay is kept for the life of the app's process; each test starts a new game
        Field overlay = LuaJavaBridge.class.getDeclaredField("m_webLayout");
        overlay.setAccessible(true);
        // The field is static, so the target passed is null; clearing it keeps one test's overlay
        // from carrying into the next.
        overlay.set(null, null);
        // CALLS is a static list shared by every test; without clearing it, the exact-list
        // assertions would also see earlier tests' entries.
        Cocos2dxLuaJavaBridge.CALLS.clear();
        game = Robolectric.buildActivity(Game.class).setup().get();
    }

    /**
     * Runs the main-looper work due within the next 200 ms, so that views added or removed by
     * posted tasks are in place before the assertions run.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first, pre-order search that returns the first view, the root included, that is an
     * instance of type (subclasses match), or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each flag is 1 to show and 0 to hide, as the later assertions show; callbackId is the id
     * that later appears in CALLS. This returns null if no WebView was added to the window.
     */
    private WebView open(int isShowBg, int isShowClose, int callbackId) {
        LuaJavaBridge.openWebview(PAGE, "Loading", 600, 400, isShowBg, isShowClose, callbackId);
        idle();
        return find(game.getWindow().getDecorView(), WebView.class);
    }

    @Test
    public void openShowsPageTipBackgroundAndCloseButton() {
        WebView web = open(1, 1, 5);
        GameWebView overlay = find(game.getWindow().getDecorView(), GameWebView.class);
        assertEquals(600, overlay.getLayoutParams().width);
        assertEquals(400, overlay.getLayoutParams().height);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, find(overlay, ImageView.class).getVisibility());

        // The page events are played by calling the client directly; onPageStarted must show the
        // tip and onPageFinished must hide it and leave the page visible.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, PAGE, null);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        client.onPageFinished(web, PAGE);
        assertFalse(tip.isShowing());
        assertEquals(View.VISIBLE, web.getVisibility());

        Button close = find(overlay, Button.class);
        assertEquals(View.VISIBLE, close.getVisibility());
        // Closing must remove the WebView, call callback 5 with null and only then release it; the
        // order in CALLS is checked.
        close.performClick();
        idle();
        assertNull(find(overlay, WebView.class));
        assertEquals(Arrays.asList("call 5 null", "release 5"), Cocos2dxLuaJavaBridge.CALLS);

        // A second open after the close builds the overlay again; flags of 0 leave the background
        // and the close button INVISIBLE rather than GONE.
        web = open(0, 0, 6);
        overlay = find(game.getWindow().getDecorView(), GameWebView.class);
        assertEquals(View.INVISIBLE, find(overlay, ImageView.class).getVisibility());
        assertEquals(View.INVISIBLE, find(overlay, Button.class).getVisibility());
    }

    @Test
    public void linksCloseOpenPayAppOrLoadWithReferer() {
        WebView web = open(1, 1, 6);
        WebViewClient client = shadowOf(web).getWebViewClient();

        String other = "https://shop.example/item?id=1";
        // A link to another host is handled (true) by loading it in the same WebView with a fixed
        // Referer header.
        assertTrue(client.shouldOverrideUrlLoading(web, other));
        assertEquals(other, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://pay-auth.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

        String wechat = "weixin://wap/pay?prepay=1";
        // The wechat scheme is loaded in the WebView rather than sent to another app; only the
        // last loaded URL is checked, not the return value.
        client.shouldOverrideUrlLoading(web, wechat);
        assertEquals(wechat, shadowOf(web).getLastLoadedUrl());

        String alipay = "alipays://platformapi/startApp?appId=1";
        ResolveInfo payApp = new ResolveInfo();
        payApp.activityInfo = new ActivityInfo();
        payApp.activityInfo.packageName = "pay.app";
        payApp.activityInfo.name = "pay.app.Pay";
        // Registers an app for this scheme so the VIEW intent resolves. The alipay link then
        // starts that activity with the full URL and is not loaded, so the last URL stays the
        // wechat one.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), payApp);
        assertTrue(client.shouldOverrideUrlLoading(web, alipay));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Uri.parse(alipay), started.getData());
        assertEquals(wechat, shadowOf(web).getLastLoadedUrl());

        String own = "blackfish://com.valdevex.nk/done?code=0";
        // A link with this scheme and the game's package as host closes the overlay and passes the
        // whole URL to callback 6 before releasing it.
        client.shouldOverrideUrlLoading(web, own);
        idle();
        assertNull(find(game.getWindow().getDecorView(), WebView.class));
        assertEquals(Arrays.asList("call 6 " + own, "release 6"), Cocos2dxLuaJavaBridge.CALLS);
    }

    @Test
    public void keysAndFocusHideBarsAndBackGoesBackOrClosesThePage() {
        View decor = game.getWindow().getDecorView();
        // Clearing the flags first shows that the key event and the focus change each set them
        // again.
        decor.setSystemUiVisibility(0);
        game.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(GameTest.HIDDEN_BARS, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        game.onWindowFocusChanged(true);
        assertEquals(GameTest.HIDDEN_BARS, decor.getSystemUiVisibility());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        WebView web = open(1, 1, 7);
        // While the page has history, back is consumed and goes back once, and the overlay stays
        // open.
        shadowOf(web).setCanGoBack(true);
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNotNull(find(decor, WebView.class));

        shadowOf(web).setCanGoBack(false);
        // Without history, back closes the overlay and reports null to the callback, just as the
        // close button does.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        idle();
        assertNull(find(decor, WebView.class));
        assertEquals(Arrays.asList("call 7 null", "release 7"), Cocos2dxLuaJavaBridge.CALLS);

        // With no overlay open, a back press and release finishes the game activity.
        game.dispatchKeyEvent(back);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());
    }

    @Test
    public void clearWebViewCacheDeletesDatabasesAndCacheFolder() throws Exception {
        game.openOrCreateDatabase("webview.db", Context.MODE_PRIVATE, null).close();
        game.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null).close();
        // getDir("webview") creates the app's private webview folder; the test then checks that
        // the folder itself is gone, not only the file in it.
        File cached = new File(game.getDir("webview", Context.MODE_PRIVATE), "page.cache");
        new FileOutputStream(cached).close();
        LuaJavaBridge.clearWebViewCache();
        assertFalse(Arrays.asList(game.databaseList()).contains("webview.db"));
        assertFalse(Arrays.asList(game.databaseList()).contains("webviewCache.db"));
        assertFalse(cached.getParentFile().exists());
    }
}
