/*
 * Hosts a web page inside an in-app WebView and connects it to native features. onCreate builds
 * the action bar, applies the WebView settings, registers the JavaScript bridge objects and
 * installs the navigation and chrome clients before any page loads. The session cookies held by
 * RequestTask are copied into the WebView cookie store. After a 50 ms delay, the page named by the
 * "htmlPath" extra is loaded; a remote page first gets a re-login when the last login is more than
 * four hours old. The bridge objects act on the page through IfWebLoad, and KndFunc can register a
 * JavaScript back handler through IfGoBack, which onKeyDown prefers over history navigation.
 */
package com.selvono.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.access.js.AccessoryFunc;
import com.selvono.access.js.CalendarFunc;
import com.selvono.access.js.CaptureFunc;
import com.selvono.access.js.Cloundvolfunc;
import com.selvono.access.js.KndFunc;
import com.selvono.access.js.QcodeFunc;
import com.selvono.access.js.RecordingFunc;
import com.selvono.access.js.SQLiteFunc;
import com.selvono.access.js.VideoFunc;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.im.activity.FileChooserActivity;
import com.selvono.im.util.ImFunc;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {

    private WebView mWebView;
    /**
     * Name of a page JavaScript function, set by KndFunc through IfGoBack; while it is non-empty,
     * the back key calls that function instead of going back in history.
     */
    private String goBack;
    private KndFunc mKndFunc;
    private Context mContext;
    /**
     * Raw JSON string from the "params" extra, replaced by "{}" when the extra is absent.
     */
    public String jsonParam;
    /**
     * Created during construction on the main thread, so its posts run on the UI thread; the same
     * handler is passed to every bridge object.
     */
    private Handler mHandler = new Handler();
    /**
     * Pending file-input callback from the page, kept from openFileChooser until onActivityResult
     * answers it; each new chooser request replaces it.
     */
    ValueCallback<Uri> fileCallback;

    private ActionBar bar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mContext = this;
        // initView has to run first because it assigns mWebView, which the next three calls
        // configure; initJsInterfaces creates mKndFunc, which the download listener from
        // initWebView only uses later, when a download starts.
        initView();
        initWebView();
        initJsInterfaces();
        initWebviewClient();

        final String htmlPath = getIntent().getStringExtra("htmlPath");
        if (htmlPath.startsWith("file://")) {
            bar.setVisibility(View.GONE);
        } else {
            bar.setVisibility(View.VISIBLE);
        }

        jsonParam = getIntent().getStringExtra("params");
        if (jsonParam == null) { jsonParam = "{}"; }

        // All cookies are cleared and then rebuilt from RequestTask's cookies, so the page shares
        // the native login session; sync pushes them into the store before the delayed load runs.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().setAcceptCookie(true);  //webview中支持cookie

        if (RequestTask.mCookies != null && RequestTask.mCookies.size() > 0) {
            for(int i = 0; i < RequestTask.mCookies.size(); i++) {
                // A cookie named SID with value abc on domain example.com becomes
                // "SID=abc;domain=example.com" and is set with its domain as the URL key.
                String cookieString = RequestTask.mCookies.get(i).getName()
                        + "="
                        + RequestTask.mCookies.get(i).getValue()
                        + ";domain="
                        + RequestTask.mCookies.get(i).getDomain();
                CookieManager.getInstance().setCookie(RequestTask.mCookies.get(i).getDomain(), cookieString);
            }
        }
        CookieSyncManager.getInstance().sync();

        //延迟加载页面，登录已久时先重新登录获取cookie
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (htmlPath.startsWith("file://")) {
                    mWebView.loadUrl(htmlPath);
                } else {
                    // 4 * 60 * 60 * 1000 = 14,400,000 ms; last_login_time is read from DataCache
                    // as a millisecond timestamp, and only non-file pages go through this check.
                    if (System.currentTimeMillis() - (long)DataCache.getInstance().get("last_login_time") > 4 * 60 * 60 * 1000) {     //超过4个小时
                        // The re-login reuses the name and password saved in preferences; on
                        // success the timestamp is refreshed, so pages opened within the next four
                        // hours load directly.
                        RequestConfig.GetCookie pubUrl = new RequestConfig.GetCookie();
                        String name = PreferenceUtils.getInstance().getString("save_name", "");
                        String pwd = PreferenceUtils.getInstance().getString("save_pwd", "");
                        pubUrl.param.put("user", name);
                        pubUrl.param.put("password", pwd);
                        new RequestTask(ct, new RequestTask.RequestListener() {
                            @Override
                            public void responseResult(JSONObject result) {
                                DataCache.getInstance().put("last_login_time", System.currentTimeMillis());
                                mWebView.loadUrl(htmlPath);
                            }

                            @Override
                            public void responseException(String message) {
                                mWebView.loadUrl(htmlPath); // 重新登录失败也打开页面，不留空白
                            }
                        }, true, "", "login").execute(pubUrl);
                    } else {
                        mWebView.loadUrl(htmlPath);
                    }
                }
            }
        }, 50);
        // Runs straight away, before the delayed load, so key events reach the WebView.
        mWebView.requestFocus();

    }

    @Override
    protected void onResume() {
        // Calls the page's refreshFunPage on every resume; on the first resume this can happen
        // before the 50 ms delayed load has run.
        final String url = "javascript:refreshFunPage();";
        mWebView.loadUrl(url);
        LogUtil.d("HTML5", url);
        super.onResume();
    }

    private void initView() {
        bar = (ActionBar)findViewById(R.id.actionbar);
        // The left button goes back through WebView history and finishes the activity only when
        // there is no history left; unlike the back key, it ignores goBack.
        bar.setLeftListenner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
        });
        bar.setRightTxt("关闭");
        bar.setRightListenner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = (WebView)findViewById(R.id.webview);
        if (LogUtil.debug) {
            final Button btnDebug = (Button)findViewById(R.id.webview_btn_debug);
            btnDebug.setVisibility(View.VISIBLE);
            //可拖动的调试按钮，轻点打开日志页
            btnDebug.setOnTouchListener(new View.OnTouchListener() {
                // 上次触摸的坐标，按下的时刻
                int lastX, lastY;
                long downTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            downTime = System.currentTimeMillis();
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {

                            // dx and dy are the finger's movement since the last event, in screen
                            // pixels; all four edges of the button shift by the same amount.
                            int dx = (int) event.getRawX() - lastX;
                            int dy = (int) event.getRawY() - lastY;

                            int left = v.getLeft() + dx;
                            int bottom = v.getBottom() + dy;
                            int right = v.getRight() + dx;
                            int top = v.getTop() + dy;

                            // Each clamp keeps the button inside the WebView and preserves its
                            // size; for example, a 100 px wide button dragged to left -30 ends up
                            // at left 0, right 100.
                            if (left < 0) {
                                left = 0;
                                right = left + v.getWidth();
                            }

                            if (top < 0) {
                                top = 0;
                                bottom = top + v.getHeight();
                            }

                            if (right > mWebView.getWidth()) {
                                right = mWebView.getWidth();
                                left = right - v.getWidth();
                            }

                            if (bottom > mWebView.getHeight()) {
                                bottom = mWebView.getHeight();
                                top = bottom - v.getHeight();
                            }

                            v.layout(left, top, right, bottom);

                            // The reference point is reset after each move, so the next delta is
                            // measured from here.
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            v.postInvalidate();
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            // A press shorter than 100 ms, timed from ACTION_DOWN, counts as a tap
                            // and opens the log page.
                            if (System.currentTimeMillis() - downTime < 100) {
                                startActivity(new Intent(ct, LogActivity.class));
                            }
                            break;
                        }
                    }

                    // Returning false leaves the event unconsumed, so the button's own touch
                    // handling still receives it.
                    return false;
                }
            });
        }
    }

    private void initWebviewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: and mailto: links pass the text after the first colon to the dialer or mail
                // helper; for example, "tel:10086" passes "10086".
                if (url.startsWith("tel:")) {
                    Util.goCallPhone(ct, url.substring(url.indexOf(":") + 1));
                } else if (url.startsWith("mailto:")) {
                    Util.openEmail(ct, url.substring(url.indexOf(":") + 1));
                } else if (URLUtil.isNetworkUrl(url) && !isOwnSite(url)) {
                    // 其他站点的页面不能用本地接口，交给浏览器打开
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // Returning true tells the WebView not to load the URL itself, because it has been
                // handed off.
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console levels map to log levels as follows: LOG to verbose, DEBUG to debug, TIP
                // to info, WARNING to warning, and every other level to error.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
                    LogUtil.v("HTML5", "line:" + consoleMessage.lineNumber() + ",sourId:" + consoleMessage.sourceId() + "," + consoleMessage.message());
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.DEBUG) {
                    LogUtil.d("HTML5", "line:" + consoleMessage.lineNumber() + ",sourId:" + consoleMessage.sourceId() + "," + consoleMessage.message());
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.TIP) {
                    LogUtil.i("HTML5", "line:" + consoleMessage.lineNumber() + ",sourId:" + consoleMessage.sourceId() + "," + consoleMessage.message());
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    LogUtil.w("HTML5", "line:" + consoleMessage.lineNumber() + ",sourId:" + consoleMessage.sourceId() + "," + consoleMessage.message());
                } else {
                    LogUtil.e("HTML5", "line:" + consoleMessage.lineNumber() + ",sourId:" + consoleMessage.sourceId() + "," + consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page's title becomes the action bar title.
                bar.setTitle(title);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                // Opens the in-app file picker with a limit of one file and request code 0; the
                // callback is stored so onActivityResult can answer it.
                Intent it = new Intent(ct, FileChooserActivity.class);
                it.putExtra("max", 1);
                startActivityForResult(it, 0);
                fileCallback = valueCallback;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> valueCallback, FileChooserParams params) {
                // API 21+ asks here instead: the same pick, handed back as an array
                openFileChooser(uri -> valueCallback.onReceiveValue(uri == null ? null : new Uri[] { uri }), "", "");
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return super.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // When the page closes its window, the whole activity finishes.
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            //返回选择的文件列表
            ArrayList<String> files = data.getStringArrayListExtra("files");
            String path = files.get(0);
            fileCallback.onReceiveValue(Uri.fromFile(new File(path)));
        } else {
            fileCallback.onReceiveValue(null); // a cancelled pick answers null, or the page's file input stays dead
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 打开本页的站点或应用服务器的页面 */
    private boolean isOwnSite(String url) {
        // Only hosts are compared, so scheme and port do not matter; a URL whose host is null
        // never counts as own-site.
        String host = Uri.parse(url).getHost();
        return host != null && (host.equals(Uri.parse(getIntent().getStringExtra("htmlPath")).getHost())
                || host.equals(Uri.parse(AppContext.getInstance().getAppHost()).getHost()));
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // Remote debugging of page contents is turned on only on KITKAT or later and only when
        // LogUtil.debug is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (LogUtil.debug) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Wide viewport together with overview mode lays the page out at its declared width and
        // zooms it out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 设置缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setBlockNetworkImage(false);   //不阻止加载网络图片

        // 支持javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The database store and the geolocation store both go under the app's private "database"
        // directory.
        final String dbPath = getApplicationContext().getDir("database",
                Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dbPath);
        webSettings.setGeolocationDatabasePath(dbPath);
        webSettings.setDefaultTextEncodingName("utf-8");

        //滚动条样式设置
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        //file协议的页面不能访问任意来源
        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        //设置是否开启应用缓存
        webSettings.setAppCacheEnabled(false);
        // 设置 Application Caches 缓存目录
        String appCacheDir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCacheDir);
        //不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With the app cache disabled and LOAD_NO_CACHE, each load skips the cache and fetches
        // from the network.
        webSettings.setAppCacheMaxSize(0);

        // The WebView does not perform downloads itself; each one goes to KndFunc.goDownload as
        // JSON such as {"file":{"url":...,"name":...},"endBack":"2"}, where the name is guessed
        // from the URL, the Content-Disposition and the MIME type.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                LogUtil.d("HTML5", "download:" + url);
                JSONObject json = new JSONObject();
                JSONObject file = new JSONObject();
                try {
                    file.put("url", url);
                    file.put("name", URLUtil.guessFileName(url, contentDisposition, mimetype));
                    json.put("file", file);
                    json.put("endBack", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mKndFunc.goDownload(json.toString());
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    private void initJsInterfaces() {
        // A single IfWebLoad is shared by all the bridge objects, so each of them can load URLs or
        // run JavaScript in this WebView.
        final IfWebLoad webLoad = new IfWebLoad() {        //匿名对象
            @Override
            public void loadUrl(String url) {
                mWebView.loadUrl(url);
            }
        };
        CaptureFunc captureFunc = new CaptureFunc(mContext,mHandler,webLoad);
        CalendarFunc calendarFunc= new CalendarFunc(mContext,mHandler,webLoad);
        RecordingFunc recordingFunc=new RecordingFunc(mContext,mHandler,webLoad);
        VideoFunc videoFunc=new VideoFunc(mContext,mHandler,webLoad);
        // Only KndFunc also receives an IfGoBack, which lets the page register the function the
        // back key will call.
        mKndFunc=new KndFunc(mContext,mHandler,webLoad,new IfGoBack() {
            @Override
            public void setGoBackJs(String goBackJs) {
                goBack = goBackJs;
            }
        });
        QcodeFunc qcodeFunc=new QcodeFunc(mContext,mHandler,webLoad);
        Cloundvolfunc cloundvolfunc= new Cloundvolfunc(mContext,mHandler,webLoad);
        SQLiteFunc sqLiteFunc=new SQLiteFunc(mContext,mHandler,webLoad);
        AccessoryFunc accessoryFunc = new AccessoryFunc(mContext,mHandler,webLoad);
        ImFunc imfunc = new ImFunc(mContext, mHandler, webLoad);
        // The second argument is the global name each object gets in the page's JavaScript, for
        // example window.kndfunc.
        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
        mWebView.addJavascriptInterface(calendarFunc, "calendarfunc");
        mWebView.addJavascriptInterface(recordingFunc, "recordingfunc");
        mWebView.addJavascriptInterface(videoFunc, "videofunc");
        mWebView.addJavascriptInterface(captureFunc,"capturefunc");
        mWebView.addJavascriptInterface(qcodeFunc,"qcodefunc");
        mWebView.addJavascriptInterface(cloundvolfunc,"cloundvolfunc");
        mWebView.addJavascriptInterface(sqLiteFunc,"sqLitefunc");
        mWebView.addJavascriptInterface(accessoryFunc,"accessoryfunc");
        mWebView.addJavascriptInterface(imfunc, "imfunc");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases KndFunc once the activity is gone.
        mKndFunc.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back key order: first the registered goBack (for example "closeDlg" loads
        // "javascript:closeDlg();"), then WebView history, and only then the default handling.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            if( !TextUtils.isEmpty(goBack)){
                final String url = "javascript:"+goBack+"();";
                mWebView.loadUrl(url);
                LogUtil.d("HTML5", url);
                return true;
            }else if( mWebView.canGoBack()){
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lets the bridge objects load URLs or run JavaScript in this WebView without holding the
     * WebView itself.
     */
    public interface IfWebLoad{
        public void loadUrl(String url);
    }

    /**
     * Lets KndFunc set or replace the goBack function name.
     */
    public interface IfGoBack{
        public void setGoBackJs(String goBackJs);
    }
}
