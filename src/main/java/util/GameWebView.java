/*
 * A FrameLayout that hosts one in-game web page over a background image, with a close button and
 * an optional loading dialog. openWebview builds the views, settings and link handling only when
 * no WebView exists, and stores a Lua callback id. removeWebView tears the views down, then calls
 * that Lua function once with a message and releases it. Link loads are intercepted: own-package
 * scheme links close the page, payment scheme links go to an installed app, and other URLs are
 * reloaded with a referer address.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdevex.nk.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class GameWebView extends FrameLayout {
    private static final String TAG = GameWebView.class.getSimpleName();

    private WebView m_webView;
    private FrameLayout m_topLayout;
    private Button m_backButton;
    private ProgressDialog m_progressBar;
    private ImageView m_imageView;
    /**
     * Lua function reference held by this view, or -1 for none. It is reset to -1 whenever it is
     * released, so no id is released twice.
     */
    private int openWebViewcallbackMethodId = -1;

    private Context m_context = null;

    public GameWebView(Context context) {
        super(context);
        m_context = context;
    }

    public void openWebview(String gotoUrl, final String tip,
                            int screenWidth, int screenHeight,
                            final int isShowBg, final int isShowClose, final int callbackId) {

        Log.v(TAG, "openWebView::" + gotoUrl);
        // Everything below runs only when no page is open. A call made while a page is shown is
        // ignored, along with its tip and callback id.
        if (m_webView == null) {
            // Releases a Lua callback that is still held before it is overwritten, so its
            // reference is not lost.
            if (-1 != openWebViewcallbackMethodId) {
                Cocos2dxLuaJavaBridge.releaseLuaFunction(openWebViewcallbackMethodId);
                openWebViewcallbackMethodId = -1;
            }

            openWebViewcallbackMethodId = callbackId;

            // Without a non-empty tip no dialog exists, and showLoading and hideLoading then do
            // nothing.
            if (tip != null && tip.length() > 0) {
                m_progressBar = new ProgressDialog(m_context);
                m_progressBar.setMessage(tip);
            }

            // Added as the first child, so it sits behind the web layer that is added last.
            m_imageView = new ImageView(m_context);
            m_imageView.setImageResource(R.drawable.bkgnd);
            m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(m_imageView);

            m_webView = new WebView(m_context);

            WebSettings webSettings = m_webView.getSettings();
            //WebView 基本设置
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setLoadWithOverviewMode(true);

            //WebView 缓存设置
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAppCacheEnabled(true);
            // The same private "webview" directory is emptied later by clearWebViewCache.
            String appCacheDir = m_context.getDir("webview",Context.MODE_PRIVATE).getAbsolutePath();
            webSettings.setAppCachePath(appCacheDir);

            webSettings.setAllowFileAccess(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // from API 17 page script reaches only @JavascriptInterface methods, not the activity
                m_webView.addJavascriptInterface(m_context, "JavaScriptInterface");
            }
            m_webView.loadUrl(gotoUrl);
            // Stays hidden until onPageFinished makes it visible. Until then only the background
            // image (if shown) and the loading dialog are visible.
            m_webView.setVisibility(View.INVISIBLE);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);


            m_webView.requestFocus();
            m_webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    hideLoading();
                    m_webView.setVisibility(View.VISIBLE);
                    if (view.getVisibility() == View.VISIBLE) {
                        view.requestFocus();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    showLoading();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(TAG, "onReceivedError " + description + " " + failingUrl);
                    hideLoading();
                    m_webView.loadUrl("");
                }

                // Always returns true, so the WebView never follows a link by itself. A
                // custom-scheme link whose host equals this app's package closes the page. Payment
                // scheme links open an installed handler app, or fall through when none exists.
                // Every other URL is reloaded with the referer address, and a custom-scheme link
                // for another host goes nowhere.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.e(TAG, "shouldOverrideUrlLoading " + url);
                    if(url.contains("blackfish://")){
                        Log.e(TAG, "blackfish app");
                        Uri uri = Uri.parse(url);
                        if(uri != null){
                            Log.d(TAG, "get host= " + uri.getHost());
                            if(GameWebView.this.getContext().getPackageName().equals(uri.getHost())){
                                Log.e(TAG, "self app");
                                removeWebView(url);
                            }
                        }
                    }else{
                        if(url.contains("alipays://platformapi/startApp")){
                            Log.e(TAG, "start alipay");
                            // hasApplication checks the bare scheme prefix, not the full URL. Only
                            // when some app can view it is the full URL sent there with
                            // ACTION_VIEW.
                            if(hasApplication("alipays://platformapi/startApp")){
                                Log.e(TAG, ">>>>>>>>>>>> has ali app");
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                getContext().startActivity(intent);
                                return true;
                            }else{
                                Log.e(TAG, ">>>>>>>>>>>>no ali app");
                            }
                        }

                        if(url.contains("weixin://wap/pay")){
                            Log.e(TAG, "start winxin pay");
                            if(hasApplication("weixin://wap/pay")){
                                Log.e(TAG, ">>>>>>>>>>>> has winxin app");
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                getContext().startActivity(intent);
                                return true;
                            }else{
                                Log.e(TAG,">>>>>>>>>>>>no winxin app");
                            }
                        }

                        String weixinAuthAddr = "https://pay-auth.example";

                        // On releases 4.4.3 and 4.4.4, no headers are passed. Instead a one-line
                        // page whose base URL is the referer address redirects to the URL by
                        // script. JSONObject.quote escapes the URL into a valid string literal,
                        // e.g. a"b becomes "a\"b".
                        if("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)){
                            Log.e(TAG, ">>>>>>>>>>>> loadDataWithBaseURL extraHeaders");
                            view.loadDataWithBaseURL(weixinAuthAddr,
                                    "<script>window.location.href=" + JSONObject.quote(url) + ";</script>",
                                    "text/html", "utf-8", null);
                        }else{
                            Log.e(TAG, ">>>>>>>>>>>> loadUrl extraHeaders");
                            // On other releases, the referer address is sent as a Referer request
                            // header.
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Referer", weixinAuthAddr);
                            view.loadUrl(url, extraHeaders);
                        }
                    }
                    return true;
                }
            });

            m_backButton = new Button(m_context);
            // isShowClose picks the button: 0 hides it, 1 uses umeng_update_close_bg_normal, and
            // any other value uses umeng_update_close_bg_tap.
            if (isShowClose == 0) {
                m_backButton.setVisibility(INVISIBLE);
                m_backButton.setBackgroundResource(R.drawable.umeng_update_close_bg_tap);
            } else {
                if (1 == isShowClose) {
                    m_backButton.setBackgroundResource(R.drawable.umeng_update_close_bg_normal);
                } else {
                    m_backButton.setBackgroundResource(R.drawable.umeng_update_close_bg_tap);
                }
            }

            LinearLayout.LayoutParams lypt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lypt.gravity = Gravity.RIGHT;
            m_backButton.setLayoutParams(lypt);
            m_backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeWebView();
                }
            });

            m_topLayout = new FrameLayout(m_context);
            m_topLayout.addView(m_webView);
            m_topLayout.addView(m_backButton);

            // isShowBg 0 hides the background image. Any other value keeps the image and makes the
            // web page's own background transparent, so the image shows behind it.
            if (isShowBg == 0) {
                m_imageView.setVisibility(INVISIBLE);
            } else {
                m_webView.setBackgroundColor(Color.TRANSPARENT);
            }

            addView(m_topLayout);


        }
    }

    /**
     * Returns true only when there was history to go back through; a false result lets the caller
     * close the page instead.
     */
    public boolean makeGoBack() {
        boolean wentBack = false;
        if (m_webView != null && m_webView.canGoBack()) {
            m_webView.goBack();
            wentBack = true;
        }
        return wentBack;
    }

    private boolean hasApplication(String scheme) {
        PackageManager manager = m_context.getPackageManager();
        Intent action = new Intent(Intent.ACTION_VIEW);
        action.setData(Uri.parse(scheme));
        // True when at least one activity can view a URI with this scheme; a null or empty result
        // counts as no app.
        List<ResolveInfo> list = manager.queryIntentActivities(action, PackageManager.GET_RESOLVED_FILTER);
        return (list != null && list.size() > 0);
    }

    /**
     * Posts the teardown to the UI thread after 50 ms, so callers on other threads can use it.
     */
    public void removeAllWebView() {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                removeWebView();
            }
        }, 50);
    }

    private void removeWebView() {
        removeWebView(null);
    }

    /**
     * message is null for the close button and back-key teardown, and is the intercepted URL for
     * the own-package scheme. It becomes the string argument of the Lua callback.
     */
    private void removeWebView(final String message) {
        Log.v(TAG, "removeWebView: " + message);

        if (m_imageView != null) {
            removeView(m_imageView);
            m_imageView.destroyDrawingCache();
            m_imageView = null;
        }

        removeView(m_topLayout);
        m_topLayout.destroyDrawingCache();

        if (m_webView != null) {
            m_topLayout.removeView(m_webView);
            // destroy() frees the WebView. Clearing the field makes isWebViewExist report false
            // and lets the next openWebview build a fresh page.
            m_webView.destroy();
            m_webView = null;
        }
        if (m_backButton != null) {
            m_topLayout.removeView(m_backButton);
            m_backButton.destroyDrawingCache();
            m_backButton = null;
        }

        if (m_progressBar != null) { //dismiss loading tip
            m_progressBar.dismiss();
            m_progressBar = null;
        }

        if (-1 != openWebViewcallbackMethodId) {
            // The id is copied and the field reset before posting, so a later teardown or a new
            // openWebview cannot call or release this Lua function again.
            final int callbackId = openWebViewcallbackMethodId;
            openWebViewcallbackMethodId = -1;
            Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                @Override
                public void run() {
                    // Runs on the GL thread after 50 ms. The Lua function receives the message,
                    // then its reference is released and not used again here.
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, message);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
                }
            }, 50);
        }
    }

    /**
     * Deletes two WebView database files, printing and ignoring any exception. Then it passes the
     * private "webview" cache directory set in openWebview to FileUtil.deleteFile.
     */
    public static void clearWebViewCache(Context context) {
        //清理Webview缓存数据库
        try {
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //WebView 缓存文件
        String appCacheDir = context.getDir("webview",Context.MODE_PRIVATE).getAbsolutePath();
        Log.d(TAG, ">>>>>>>>>>> clearWebViewCache" + appCacheDir);

        File appCacheFile = new File(appCacheDir);
        FileUtil.deleteFile(appCacheFile);
    }

    public boolean isWebViewExist() {
        return m_webView != null;
    }

    /**
     * The isShowing checks here and in hideLoading prevent a second show or a dismiss of a hidden
     * dialog. Both methods do nothing when no tip was given.
     */
    public void showLoading() {
        if (m_progressBar != null && !m_progressBar.isShowing()) {
            m_progressBar.show();
        }
    }

    public void hideLoading() {
        if (m_progressBar != null && m_progressBar.isShowing()) {
            m_progressBar.dismiss();
        }
    }
}
