/*
 * Hosts one WebView browser and decides, link by link, whether a navigation stays in the WebView
 * or goes to a download flow, an external app, a browser or a built-in cashback notice.
 * shouldOverrideUrlLoading is the hub. It runs a chain of URL classifiers in a fixed order:
 * social-login callback, debounce gates, download, non-web scheme, social login, cloud disk,
 * payment, then shopping. Each match goes to a handler that builds Intents, shows choice dialogs
 * or schedules a timed follow-up check. A shopping link starts a "shopping round": the link is
 * copied, an inline HTML notice replaces the page, an external app is launched, and the top bar
 * stays visible until one of the two back paths ends the round. Shared boolean flags and the
 * lastReturnTime timestamp tie together the hub, both back handlers and the page callbacks, so
 * moving any flag's reset point changes which links get through.
 */
package com.torrerex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrerex.app.utils.AppUtils;

import java.util.List;

/**
 * Activity that the top-bar back button also relaunches onto itself with a load_url extra. Its
 * state lives in instance fields read on the main thread, except selectedTextFromJs, which the
 * JavaScript bridge writes from a WebView background thread.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Loaded when the launching Intent has no non-empty load_url extra, by the second menu item,
     * and by the error paths of both back handlers.
     */
    private static final String HOME_URL = "https://www.portal.example";
    /**
     * Destination of the top-bar back button, passed as the load_url extra to a fresh instance of
     * this activity.
     */
    private static final String TARGET_URL = "https://www.portal.example/888-2";
    private static final int PERMISSION_REQUEST_CODE = 100; // 存储权限请求码
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout topBar;
    private LinearLayout btnBack;
    private Button btnOpenBrowser;
    /**
     * Updated each time shouldOverrideUrlLoading re-issues an ordinary web load itself.
     */
    private String lastUrl = "";
    /**
     * True only while shouldOverrideUrlLoading is inside its shopping-interception block. While it
     * is set, that method and onPageStarted stop any load and onPageFinished skips its UI updates.
     * The exception handler clears it as well, so a failure inside the block cannot leave
     * navigation frozen.
     */
    private boolean isProcessingShoppingLink = false;
    /**
     * Marks a shopping round, from the intercepted link until a back handler ends it. While true,
     * the title is pinned to the round text, the top bar comes back after fullscreen, and
     * handleBackPress uses its two-step exit instead of plain history navigation.
     */
    private boolean isInShoppingRound = false;
    /**
     * Shopping URL that opened the current round. Clicking the very same URL again inside the
     * round skips interception and loads normally. The top bar's browser button also prefers this
     * URL over the WebView's current one.
     */
    private String currentShoppingUrl = "";
    /**
     * Gate that makes shouldOverrideUrlLoading cancel every navigation. Both back handlers set it.
     * It is cleared by the next onPageFinished, by a delayed post in handleBackPress, or by an
     * exception path.
     */
    private boolean isReturningFromInfoPage = false;
    /**
     * Timestamp in milliseconds shared by two debounces: back handlers ignore presses within 1000
     * ms of it, and shouldOverrideUrlLoading cancels links within 3000 ms of it. Example: a back
     * press at t=10,000 blocks a link clicked at t=12,500 (2,500 < 3,000) but lets one through at
     * t=13,100. It starts at zero, so neither debounce fires before the first back press.
     */
    private long lastReturnTime = 0;
    /**
     * Filled from webView.getUrl() when a shopping link is intercepted, which is the page that
     * held the link. The first back press of a round reloads it instead of stepping back through
     * history.
     */
    private String lastContentPageUrl = ""; // 记录上一个内容页URL

    /**
     * Set back to true whenever a round starts or ends. handleBackPress sets it to false after the
     * first press of a round, so the second press runs the full exit.
     */
    private boolean isFirstBackClick = true; // 标记是否是第一次点击返回

    /**
     * Probed once in onCreate by the method of the same name. When false,
     * openWithBrowserOrCustomTabs goes straight to a plain ACTION_VIEW Intent.
     */
    private boolean isCustomTabsSupported = false;
    private TextView txtTitle;

    // 等待存储权限授予后再下载的URL
    private String pendingDownloadUrl = "";

    /**
     * Armed by processSocialLoginUrl when it sees a callback-like URL. shouldOverrideUrlLoading
     * then lets the next URL that equals socialLoginCallbackUrl, or that passes the same-named
     * callback test, load in the WebView, and disarms the flag on that first use.
     */
    private boolean isSocialLoginCallback = false;
    private String socialLoginCallbackUrl = "";

    // 全屏视频相关状态
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Non-null exactly while fullscreen video is attached. Both onHideCustomView implementations
     * return early when it is null, and handleBackPress checks it so that a back press only leaves
     * fullscreen.
     */
    private View mCustomView;
    /**
     * Orientation and system UI flags captured in onShowCustomView before they are forced to
     * landscape and immersive mode, and written back on exit.
     */
    private int mOriginalOrientation;
    private int mOriginalSystemUiVisibility;
    private View mDecorView;
    private boolean mIsFullscreen = false;

    // 打开应用后的超时检查
    private final Handler timeoutHandler = new Handler();

    /**
     * Binds the layout views and configures the WebView. It must run before onCreate installs the
     * clients and click listeners, because they dereference the fields filled here. JavaScript has
     * to be enabled for both the bridge registered below and evaluateJavascript.
     */
    private void initWebView() {
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressBar);
        topBar = findViewById(R.id.topBar);
        btnBack = findViewById(R.id.btnBack);
        btnOpenBrowser = findViewById(R.id.btnOpenBrowser);
        txtTitle = findViewById(R.id.txtTitle);

        // 隐藏顶部导航栏
        topBar.setVisibility(View.GONE); // 重要：默认隐藏导航栏
        // Pinch zoom is supported without on-screen buttons. Wide viewport plus overview mode
        // scales pages laid out wider than the screen down to fit it.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 添加硬件加速支持
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // 添加JavaScript接口
        webView.addJavascriptInterface(new WebAppInterface(), "Android");

        // 禁用文本分类器
        webView.setTextClassifier(null);
    }

    /**
     * Last selection text reported by the page. It is written by the bridge method and by the
     * evaluateJavascript callback, and the value is replaced on each report.
     */
    private String selectedTextFromJs = "";

    // JavaScript接口类
    private class WebAppInterface {
        /**
         * The annotation is required for page scripts to call this method as
         * Android.receiveSelectedText, under the name registered in initWebView. WebView invokes
         * such methods on its own background thread, not the UI thread.
         */
        @JavascriptInterface
        public void receiveSelectedText(String text) {
            selectedTextFromJs = text;
            Log.d(TAG, "从JS接收到选中文本: " + text);
        }
    }

    // 获取选中文本
    private void getSelectedTextByJs() {
        // 清除之前的值
        selectedTextFromJs = "";

        // 注入JavaScript来获取选中文本
        String javascript = "(function() { " +
                "var selectedText = window.getSelection().toString(); " +
                "Android.receiveSelectedText(selectedText); " +
                "return selectedText; " +
                "})();";

        // 执行JavaScript
        webView.evaluateJavascript(javascript, new ValueCallback<String>() {
            // The injected script both pushes the text through the bridge and returns it, so the
            // value can arrive twice. evaluateJavascript delivers the result JSON-encoded: a
            // selection abc arrives as "abc" and the regex strips only the outer quotes, leaving
            // escape sequences inside untouched. An empty selection arrives as two quotes, becomes
            // empty after stripping, and is ignored.
            @Override
            public void onReceiveValue(String value) {
                // JavaScript执行结果回调
                if (value != null && !value.equals("null")) {
                    // 去除引号并清理字符串
                    value = value.replaceAll("^\"|\"$", "");
                    if (!value.isEmpty()) {
                        // 保存获取到的文本
                        selectedTextFromJs = value;
                        Log.d(TAG, "JS回调返回的选中文本: " + value);
                    }
                }
            }
        });
    }

    /**
     * Order matters. The Custom Tabs probe and initWebView fill the fields that the clients and
     * listeners below read. The first page is loaded last, so the clients and the bridge are
     * already installed when it starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 检查设备是否支持CustomTabs
        isCustomTabsSupported = isCustomTabsSupported();
        Log.d(TAG, "设备是否支持CustomTabs: " + isCustomTabsSupported);

        // 初始化WebView
        initWebView();

        // 获取传入的URL
        String loadUrl = getIntent().getStringExtra("load_url");

        // 设置WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            // Routing hub for every link the page follows. Checks run in a fixed order and the
            // first match wins, so a URL fitting two classes goes to the earlier one. An https
            // link ending in .zip on a cloud-disk host goes to the download flow, and any non-web
            // scheme reaches handleSpecialSchemeUrl before the social, cloud, payment or shopping
            // checks see it. Returning true cancels the WebView's own load; ordinary web links are
            // re-issued with view.loadUrl and still return true.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Log.d(TAG, "加载URL: " + url);

                    // 首先检查是否是社交登录回调URL，如果是，允许WebView继续加载
                    if (isSocialLoginCallback && (url.equals(socialLoginCallbackUrl) || isSocialLoginCallback(url))) {
                        Log.d(TAG, "正在处理社交登录回调，允许WebView加载: " + url);
                        isSocialLoginCallback = false;
                        socialLoginCallbackUrl = "";
                        return false; // 允许WebView加载此回调URL
                    }

                    // 防抖处理
                    long currentTime = System.currentTimeMillis();
                    // Cancels every navigation while returning from the info page or within 3000
                    // ms of the last back press. This keeps links fired during a back transition
                    // from reopening a page or starting a new round.
                    if (isReturningFromInfoPage || (currentTime - lastReturnTime < 3000)) {
                        view.stopLoading();
                        return true;
                    }

                    // Re-entrancy guard: a navigation that arrives while the shopping block below
                    // is still running is cancelled.
                    if (isProcessingShoppingLink) {
                        view.stopLoading();
                        return true;
                    }

                    // 检查是否是下载链接
                    if (isDownloadUrl(url)) {
                        Log.d(TAG, "检测到下载链接: " + url);
                        // The download test runs before the scheme test, so a URL ending in a
                        // listed extension is diverted here whatever its scheme. handleDownloadUrl
                        // always returns true.
                        return handleDownloadUrl(url);
                    }

                    // Anything that is not http or https, such as an app deep link, is kept away
                    // from the WebView. handleSpecialSchemeUrl returns true on every path that
                    // reaches it from here.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        Log.d(TAG, "检测到特殊协议链接: " + url);
                        return handleSpecialSchemeUrl(url, false);
                    }

                    // 检查是否是社交登录入口链接
                    if (isSocialLoginUrl(url)) {
                        // Social-login URLs reaching this point are web URLs only, because custom
                        // schemes returned above. They match by auth host or by containing
                        // callback together with a provider fragment.
                        Log.d(TAG, "检测到社交登录链接: " + url);
                        return processSocialLoginUrl(url);
                    }

                    // Cloud-disk and payment web links both go through handleSpecialUrl, which
                    // shows the app-or-browser choice dialog and returns true.
                    if (isCloudDiskUrl(url)) {
                        Log.d(TAG, "检测到网盘链接: " + url);
                        return handleSpecialUrl(url, "网盘");
                    }

                    // 检查微信或支付宝链接
                    if (isWeixinOrAlipayUrl(url)) {
                        Log.d(TAG, "检测到微信/支付宝链接: " + url);
                        return handleSpecialUrl(url, "支付");
                    }

                    // A shopping link starts a new round unless a round is already running for
                    // this exact URL. In that case it falls through to the normal load below.
                    if (isShoppingUrl(url)) {
                        if (!isInShoppingRound || !url.equals(currentShoppingUrl)) {
                            Log.d(TAG, "检测到购物链接: " + url);
                            // The steps run in this order: flag on, read getUrl while it still
                            // names the content page, stop the pending load, copy the link,
                            // replace the page with the inline notice, show the bar with the round
                            // title, launch the external app, flag off.
                            isProcessingShoppingLink = true;

                            // 保存当前内容页URL
                            lastContentPageUrl = webView.getUrl();
                            Log.d(TAG, "保存内容页URL: " + lastContentPageUrl);

                            currentShoppingUrl = url;
                            isInShoppingRound = true;

                            // 停止加载
                            view.stopLoading();

                            // 复制链接到剪贴板
                            copyToClipboard(url);

                            // 加载返现信息页
                            showCashbackInfoPage();

                            // 显示并更新导航栏
                            topBar.setVisibility(View.VISIBLE);
                            txtTitle.setText("返现跳转中");

                            // 启动外部应用
                            AppUtils.launchApp(MainActivity.this);

                            // Cleared before returning, so later navigations, including the notice
                            // page just requested, are not cancelled by the gate above or by
                            // onPageStarted.
                            isProcessingShoppingLink = false;
                            isFirstBackClick = true; // 重置第一次点击标记

                            return true;
                        }
                    }

                    // Ordinary web link: it is re-issued here rather than returning false, and the
                    // URL is recorded in lastUrl.
                    lastUrl = url;
                    view.loadUrl(url);
                    return true;
                } catch (Exception e) {
                    // Any exception abandons the routing decision. The flags that could block
                    // future clicks are reset, and false lets the WebView load the URL itself.
                    Log.e(TAG, "shouldOverrideUrlLoading error: " + e.getMessage());
                    // 发生异常时，重置所有标志，确保下次点击正常
                    isProcessingShoppingLink = false;
                    isReturningFromInfoPage = false;
                    isSocialLoginCallback = false;
                    return false;
                }
            }

            // While a shopping link is being processed, any page start is stopped and the progress
            // bar is left as it is.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!isProcessingShoppingLink) {
                    super.onPageStarted(view, url, favicon);
                    try {
                        progressBar.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.e(TAG, "onPageStarted error: " + e.getMessage());
                    }
                } else {
                    view.stopLoading();
                }
            }

            // Finishing any page clears the return gate, so isReturningFromInfoPage blocks links
            // only until the next page finishes or until its delayed reset fires. During a round
            // the title stays on the round text instead of the page title.
            @Override
            public void onPageFinished(WebView view, String url) {
                isReturningFromInfoPage = false;
                if (!isProcessingShoppingLink) {
                    super.onPageFinished(view, url);
                    try {
                        progressBar.setVisibility(View.GONE);
                        txtTitle.setText(isInShoppingRound ? "返现跳转中" : view.getTitle());
                    } catch (Exception e) {
                        Log.e(TAG, "onPageFinished error: " + e.getMessage());
                    }
                }
            }

            // Every certificate error cancels the load rather than proceeding, so the page fails
            // to load.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // 证书无效时中止加载
            }
        });

        // 设置 WebChromeClient 处理JavaScript对话框和全屏视频
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the alert is handled here. The page's script stays
            // blocked until one of the dialog buttons calls confirm or cancel on the result.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // 显示JavaScript弹窗
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm())
                        .setNegativeButton("取消", (dialog, which) -> result.cancel())
                        .show();
                return true;
            }

            // Mirrors onPageFinished: while a round is active the round text wins over page
            // titles.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (isInShoppingRound) {
                    txtTitle.setText("返现跳转中");
                } else {
                    txtTitle.setText(title);
                }
            }

            // A second fullscreen request while one is showing tears down the current view and
            // immediately reports the new one as hidden. Only one custom view is ever attached.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (mCustomView != null) {
                    onHideCustomView();
                    callback.onCustomViewHidden();
                    return;
                }

                // 保存原始状态
                mCustomView = view;
                // The original flags and orientation are saved before anything changes, so
                // onHideCustomView can restore them exactly.
                mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                mOriginalOrientation = getRequestedOrientation();
                mCustomViewCallback = callback;
                mDecorView = getWindow().getDecorView();
                mIsFullscreen = true;

                // 将全屏视图加入DecorView
                ViewGroup fullscreenContainer = (ViewGroup) getWindow().getDecorView();
                // The video view is laid over everything by adding it straight to the window's
                // decor view at full size. The same decor view removes it on exit.
                fullscreenContainer.addView(mCustomView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));

                // 强制横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                // 隐藏系统UI
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );

                // 隐藏WebView但不暂停
                webView.setVisibility(View.GONE);

                // 隐藏顶部导航栏
                if (topBar != null) {
                    topBar.setVisibility(View.GONE);
                }

                Log.d(TAG, "进入全屏模式（横屏）");
            }

            // WebView's exit callback. It undoes onShowCustomView in reverse: restore flags and
            // orientation, detach the view, show the WebView, and bring back the top bar only
            // during a round. A call with no custom view attached returns at once.
            @Override
            public void onHideCustomView() {
                if (mCustomView == null) {
                    return;
                }

                // 恢复原始状态
                getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                setRequestedOrientation(mOriginalOrientation);

                // 移除自定义视图
                ViewGroup fullscreenContainer = (ViewGroup) getWindow().getDecorView();
                fullscreenContainer.removeView(mCustomView);

                // 显示WebView
                webView.setVisibility(View.VISIBLE);

                // 恢复导航栏
                if (topBar != null && isInShoppingRound) {
                    topBar.setVisibility(View.VISIBLE);
                }

                // 清理引用
                mCustomView = null;
                // The callback tells the WebView its custom view is gone. The fields are cleared
                // afterwards, so a repeated call hits the early return.
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
                mIsFullscreen = false;

                Log.d(TAG, "退出全屏模式");
            }

            // Feeds the 0–100 load progress into the bar that onPageStarted shows and
            // onPageFinished hides.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                }
            }
        });

        // 按钮点击事件
        btnBack.setOnClickListener(v -> handleTopBarBackPress());

        // During a round the button opens the shopping URL that started it; otherwise it opens the
        // page currently in the WebView.
        btnOpenBrowser.setOnClickListener(v -> {
            try {
                if (!currentShoppingUrl.isEmpty()) {
                    openInBrowser(currentShoppingUrl);
                } else {
                    openInBrowser(webView.getUrl());
                }
            } catch (Exception e) {
                Log.e(TAG, "Open browser error: " + e.getMessage());
            }
        });

        // The load_url extra is how handleTopBarBackPress restarts this activity on TARGET_URL. A
        // missing or empty extra falls back to HOME_URL.
        if (loadUrl != null && !loadUrl.isEmpty()) {
            webView.loadUrl(loadUrl);
        } else {
            webView.loadUrl(HOME_URL);
        }
    }

    /**
     * Gives processCloudDiskUrl the first chance, so a cloud-disk link goes to its app flow. Any
     * other URL, and any URL that processCloudDiskUrl reports as not opened, goes to whichever
     * activity handles ACTION_VIEW. NEW_TASK starts that activity in its own task.
     */
    private void openInBrowser(String url) {
        try {
            Log.d(TAG, "尝试在浏览器中打开: " + url);

            // 首先尝试处理网盘特殊链接
            if (processCloudDiskUrl(url)) {
                return; // 如果特殊处理成功，直接返回
            }

            // 其他链接使用普通方式处理
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.d(TAG, "成功打开浏览器");
        } catch (ActivityNotFoundException e) {
            // When no activity handles the URL the user gets a short notice; other failures are
            // only logged.
            Log.e(TAG, "无法找到浏览器应用: " + e.getMessage());
            Toast.makeText(this, "无法打开浏览器", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "打开浏览器失败: " + e.getMessage());
        }
    }

    // 复制链接到剪贴板并提示用户
    private void copyToClipboard(String text) {
        try {
            // Replaces the primary clip with the text under a plain-text label and shows the
            // confirmation toast itself.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("购物链接", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "链接已复制到剪贴板", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Copy to clipboard error: " + e.getMessage());
        }
    }


    // 检查是否是微信或支付宝链接
    private boolean isWeixinOrAlipayUrl(String url) {
        // Detection only: prefix checks for payment and messaging app schemes, plus a few host
        // fragments. shouldOverrideUrlLoading reaches it only with web URLs, so from there the
        // host fragments decide.
        try {
            // 微信链接特征
            if (url.startsWith("weixin://") ||
                    url.startsWith("wechat://") ||
                    url.startsWith("wexin://") ||      // 额外的微信格式
                    url.startsWith("wxp://") ||        // 微信支付
                    url.startsWith("wx.tenpay.com") || // 微信支付专用域名
                    url.contains("weixin.qq.com/q/") ||  // 微信分享链接
                    url.contains("weixin.qq.com/g/")) {  // 微信群分享
                return true;
            }

            // 支付宝链接特征
            if (url.startsWith("alipays://") ||
                    url.startsWith("alipay://") ||
                    url.contains("auth.alipay.com")) {
                return true;
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "Check weixin or alipay URL error: " + e.getMessage());
            return false;
        }
    }

    // 处理微信或支付宝链接
    private boolean processWeixinOrAlipayUrl(String url) {
        // Repeats the detector's tests to choose the target package, then delegates to tryOpenApp
        // with that package and a web fallback page. A URL matched only by the detector's
        // bare-host prefix test matches neither branch here, returns false, and the dialog caller
        // then falls back to the browser.
        try {
            // 处理微信链接
            if (url.startsWith("weixin://") ||
                    url.startsWith("wechat://") ||
                    url.startsWith("wexin://") ||
                    url.startsWith("wxp://") ||
                    url.contains("weixin.qq.com/q/") ||
                    url.contains("weixin.qq.com/g/")) {

                return tryOpenApp(url, "com.tencent.mm", "微信",
                        "https://weixin.qq.com/");
            }

            // 处理支付宝链接
            if (url.startsWith("alipays://") ||
                    url.startsWith("alipay://") ||
                    url.contains("auth.alipay.com")) {

                return tryOpenApp(url, "com.eg.android.AlipayGphone", "支付宝",
                        "https://mobile.alipay.com/index.htm");
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "处理微信或支付宝URL失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Used only by isShoppingUrl. It is true for a fixed list of app deep-link schemes, or for a
     * URL on one of the two shopping hosts whose scheme is not web or whose query asks to open the
     * app. Example: an https link on such a host with action=open in its query returns true; the
     * same link without that parameter returns false.
     */
    private boolean isSpecialUrlScheme(String url) {
        try {
            // 检查特殊协议URL
            if (url.startsWith("tbopen://") ||
                    url.startsWith("pinduoduo://") ||
                    url.startsWith("tmall://") ||
                    url.startsWith("dingtalk://") ||
                    url.startsWith("snssdk1128://") ||
                    url.startsWith("kwai://") ||
                    url.startsWith("yanxuan://") ||
                    url.startsWith("ctrip://") ||
                    url.startsWith("qmkege://") ||
                    url.startsWith("orpheus://") ||
                    url.startsWith("cainiao://") ||
                    url.startsWith("tencent1101152686://") ||
                    url.startsWith("snssdk2329://") ||
                    url.startsWith("iting://") ||
                    url.startsWith("vipshop://") ||
                    url.startsWith("twitter://") ||
                    url.startsWith("fb://") ||
                    url.startsWith("tieba://") ||
                    url.startsWith("sinaweibo://") ||
                    url.startsWith("mqq://") ||
                    url.startsWith("douban://") ||
                    url.startsWith("zhihu://") ||
                    url.startsWith("linkedin://")) {
                return true;
            }

            // 检查淘宝/拼多多等特殊链接
            if (url.contains("taobao.com") || url.contains("pinduoduo.com")) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // For a non-web scheme on those hosts the scheme test alone decides. Uri.getScheme
                // returns null for a string without a scheme, which falls through to the query
                // test.
                if (scheme != null && !scheme.equals("http") && !scheme.equals("https")) {
                    return true;
                }

                // 检查是否包含特殊参数
                String query = uri.getQuery();
                if (query != null && (query.contains("action=ali.open.nav") ||
                        query.contains("action=open") ||
                        query.contains("action=openApp"))) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "Check URL scheme error: " + e.getMessage());
            return false;
        }
    }

    /**
     * 使用浏览器或CustomTabs打开URL
     *
     * @param url 要打开的URL
     * @param urlType URL类型(用于日志)
     * @return 是否成功打开
     */
    private boolean openWithBrowserOrCustomTabs(String url, String urlType) {
        // 尝试使用CustomTabs (如果设备支持)
        if (isCustomTabsSupported) {
            // Custom Tabs are tried only when the startup probe found a provider. Any exception
            // here falls through to the plain browser Intent below instead of failing the call.
            try {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(Color.parseColor("#FF6B6B"));
                builder.setShowTitle(true);
                builder.setStartAnimations(MainActivity.this,
                        android.R.anim.fade_in, android.R.anim.fade_out);
                builder.setExitAnimations(MainActivity.this,
                        android.R.anim.fade_in, android.R.anim.fade_out);

                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));
                Log.d(TAG, "成功使用CustomTabs打开" + urlType + "链接");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "使用CustomTabs打开" + urlType + "链接失败: " + e.getMessage());
                // 如果CustomTabs失败，尝试使用系统浏览器
            }
        }

        // 使用系统浏览器打开链接
        try {
            // Returns false only when both the Custom Tab and the ACTION_VIEW Intent fail, after
            // showing a toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.d(TAG, "成功使用系统浏览器打开" + urlType + "链接");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "使用系统浏览器打开" + urlType + "链接失败: " + e.getMessage());
            Toast.makeText(MainActivity.this, "无法打开此链接", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * 检查设备是否支持CustomTabs
     */
    private boolean isCustomTabsSupported() {
        // 检查已安装的浏览器是否支持CustomTabs
        try {
            // Probes with a generic https link to collect every activity that can view web pages.
            // It then asks each one's package for a service that answers the Custom Tabs action,
            // and the first package with such a service makes the answer true. No handlers at all,
            // or an exception from the package manager, give false.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

            for (ResolveInfo info : resolveInfoList) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
                serviceIntent.setPackage(info.activityInfo.packageName);

                if (pm.resolveService(serviceIntent, 0) != null) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "检查CustomTabs支持失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查URL是否是下载链接
     */
    private boolean isDownloadUrl(String url) {
        try {
            String lowerUrl = url.toLowerCase();

            // 检查常见的下载文件扩展名
            if (lowerUrl.endsWith(".apk") ||
                    lowerUrl.endsWith(".zip") ||
                    lowerUrl.endsWith(".rar") ||
                    lowerUrl.endsWith(".7z") ||
                    lowerUrl.endsWith(".pdf") ||
                    lowerUrl.endsWith(".doc") ||
                    lowerUrl.endsWith(".docx") ||
                    lowerUrl.endsWith(".xls") ||
                    lowerUrl.endsWith(".xlsx") ||
                    lowerUrl.endsWith(".ppt") ||
                    lowerUrl.endsWith(".pptx") ||
                    lowerUrl.endsWith(".txt") ||
                    lowerUrl.endsWith(".mp3") ||
                    lowerUrl.endsWith(".wav") ||
                    lowerUrl.endsWith(".mp4") ||
                    lowerUrl.endsWith(".avi") ||
                    lowerUrl.endsWith(".mkv") ||
                    lowerUrl.endsWith(".jpg") ||
                    lowerUrl.endsWith(".jpeg") ||
                    lowerUrl.endsWith(".png") ||
                    lowerUrl.endsWith(".gif")) {
                return true;
            }

            // 检查URL中是否包含下载关键词
            if (lowerUrl.contains("/download/") ||
                    lowerUrl.contains("/downloads/") ||
                    lowerUrl.contains("/dl/") ||
                    lowerUrl.contains("/down/") ||
                    lowerUrl.contains("download.php") ||
                    lowerUrl.contains("getfile.php") ||
                    lowerUrl.contains("download=")) {

                // 排除一些特殊情况（如网页中的下载按钮链接）
                if (!lowerUrl.contains("download.html") &&
                        !lowerUrl.contains("downloads.html")) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "判断下载链接时出错: " + e.getMessage());
            return false;
        }
    }

    /**
     * 处理下载链接
     */
    private boolean handleDownloadUrl(String downloadUrl) {
        // Always returns true, so shouldOverrideUrlLoading cancels the WebView's own load of a
        // detected download. The file name comes from URLUtil.guessFileName with no headers, that
        // is, from the URL alone.
        try {
            Log.d(TAG, "处理下载链接: " + downloadUrl);

            // 获取文件名
            String fileName = URLUtil.guessFileName(downloadUrl, null, null);

            // 检查存储权限（Android 13起不再授予此权限，系统下载管理器也不需要）
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // 请求存储权限
                this.pendingDownloadUrl = downloadUrl; // 保存待下载URL
                // Only one pending URL is kept: a second download link clicked before the
                // permission answer replaces the first. Once the permission is granted,
                // onRequestPermissionsResult resumes with the options dialog.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);

                Toast.makeText(this, "需要存储权限才能下载文件", Toast.LENGTH_LONG).show();
                return true;
            }

            // 显示下载选项对话框
            showDownloadOptionsDialog(downloadUrl, fileName);
            return true;
        } catch (Exception e) {
            // On any failure the URL is handed back to the WebView to load; the true return still
            // cancels the original navigation.
            Log.e(TAG, "处理下载链接失败: " + e.getMessage());
            // 回退到WebView直接加载
            webView.loadUrl(downloadUrl);
            return true;
        }
    }

    /**
     * 显示下载选项对话框
     */
    private void showDownloadOptionsDialog(String url, String fileName) {
        // Offers three choices: enqueue with the system DownloadManager, hand the URL to an
        // external viewer, or copy it. Dismissing the dialog does nothing.
        new AlertDialog.Builder(this)
                .setTitle("下载文件")
                .setMessage("您要如何下载 " + fileName + "？")
                .setPositiveButton("应用内下载", (dialog, which) -> {
                    downloadWithDownloadManager(url, fileName);
                })
                .setNegativeButton("在浏览器中打开", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "未找到可以处理此链接的应用: " + e.getMessage());
                        Toast.makeText(this, "未找到可以处理此链接的应用", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton("复制链接", (dialog, which) -> {
                    copyToClipboard(url);
                    Toast.makeText(this, "链接已复制到剪贴板", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * 使用系统下载管理器下载文件
     */
    private void downloadWithDownloadManager(String url, String fileName) {
        // Saves into the public Downloads folder under the guessed name, with a notification shown
        // during and after the download and media scanning allowed. enqueue only queues the job,
        // so the toast means the download was queued, not that the file arrived. Setup failures
        // are caught and reported with a toast.
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            // 设置通知栏可见
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // 设置文件名和标题
            request.setTitle(fileName);
            request.setDescription("正在下载文件...");

            // 设置下载目录
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, fileName);

            // 设置允许媒体扫描
            request.allowScanningByMediaScanner();

            // 获取 DownloadManager 服务
            DownloadManager downloadManager =
                    (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            // 将下载任务加入队列
            downloadManager.enqueue(request);

            Toast.makeText(this, "开始下载: " + fileName + "\n文件将保存到下载文件夹",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "应用内下载失败: " + e.getMessage());
            Toast.makeText(this, "下载失败，请尝试其他方式", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 处理权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only answers to PERMISSION_REQUEST_CODE are handled. An empty grantResults, as when the
        // request is interrupted, counts as a denial. Either outcome clears pendingDownloadUrl, so
        // a later grant cannot replay an old link.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，继续下载
                if (!pendingDownloadUrl.isEmpty()) {
                    String fileName = URLUtil.guessFileName(pendingDownloadUrl, null, null);
                    showDownloadOptionsDialog(pendingDownloadUrl, fileName);
                    pendingDownloadUrl = "";
                }
            } else {
                // 权限被拒绝
                Toast.makeText(this, "存储权限被拒绝，无法下载文件", Toast.LENGTH_LONG).show();
                pendingDownloadUrl = "";
            }
        }
    }

    /**
     * 检查是否是社交登录URL
     */
    private boolean isSocialLoginUrl(String url) {
        // Two provider groups, each matched by app schemes, auth hosts, or the pair test: callback
        // plus the provider's short name anywhere in the string. The pair test is broad; a URL
        // with callback in its path and the short name only inside an unrelated query value still
        // matches.
        try {
            // QQ登录相关URL
            if (url.startsWith("wtloginmqq://") ||
                    url.startsWith("mqq://") ||
                    url.startsWith("mqqapi://") ||
                    url.startsWith("mqqopensdkapi://") ||
                    url.startsWith("mqqwpa://") ||
                    url.startsWith("mqqopensdkapiV2://") ||
                    url.startsWith("mqqopensdkapiV3://") ||
                    url.contains("tencentauth.com") ||
                    url.contains("auth.qq.com") ||
                    url.contains("qzs.qq.com") ||
                    url.contains("connect.qq.com/authorize") ||
                    (url.contains("callback") && url.contains("qq"))) {
                return true;
            }

            // 微博登录相关URL
            if (url.startsWith("sinaweibo://") ||
                    url.startsWith("weibosdk://") ||
                    url.startsWith("weibo://") ||
                    url.contains("api.weibo.com/oauth2") ||
                    url.contains("open.weibo.cn") ||
                    (url.contains("callback") && url.contains("weibo"))) {
                return true;
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "Check social login URL error: " + e.getMessage());
            return false;
        }
    }

    /**
     * 处理社交登录URL
     */
    private boolean processSocialLoginUrl(String url) {
        // Callback-looking URLs are checked first: they are loaded back into the WebView with the
        // flag armed, so shouldOverrideUrlLoading lets the next matching navigation through.
        // Provider app schemes are started as external Intents; if nothing handles them, a toast
        // suggests another login method and false is returned. Web entry URLs that are not
        // callbacks return false, which shouldOverrideUrlLoading passes on so the WebView loads
        // them itself.
        try {
            Log.d(TAG, "处理社交登录URL: " + url);

            // 检查是否是授权回调URL
            if (isSocialLoginCallback(url)) {
                Log.d(TAG, "检测到授权回调URL: " + url);
                // 保存授权回调URL
                socialLoginCallbackUrl = url;
                isSocialLoginCallback = true;
                // 让WebView自己处理回调
                webView.loadUrl(url);
                return true;
            }

            // QQ登录处理
            if (url.startsWith("wtloginmqq://") ||
                    url.startsWith("mqq://") ||
                    url.startsWith("mqqapi://") ||
                    url.startsWith("mqqopensdkapi://") ||
                    url.startsWith("mqqwpa://") ||
                    url.startsWith("mqqopensdkapiV2://") ||
                    url.startsWith("mqqopensdkapiV3://")) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Log.d(TAG, "成功启动QQ授权");
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "启动QQ授权失败: " + e.getMessage());

                    // 显示提示
                    Toast.makeText(MainActivity.this,
                            "未安装QQ或启动授权失败，请尝试其他登录方式",
                            Toast.LENGTH_LONG).show();

                    return false;
                }
            }

            // 微博登录处理
            if (url.startsWith("sinaweibo://") ||
                    url.startsWith("weibosdk://") ||
                    url.startsWith("weibo://")) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Log.d(TAG, "成功启动微博授权");
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "启动微博授权失败: " + e.getMessage());

                    // 显示提示
                    Toast.makeText(MainActivity.this,
                            "未安装微博或启动授权失败，请尝试其他登录方式",
                            Toast.LENGTH_LONG).show();

                    return false;
                }
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "处理社交登录URL失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查URL是否是社交登录回调
     */
    private boolean isSocialLoginCallback(String url) {
        return url.contains("redirect_uri=") ||
                url.contains("callback") ||
                url.contains("redirect") ||
                url.contains("state=") ||
                url.contains("code=") ||
                url.contains("access_token=");
    }

    /**
     * 统一处理特殊URL
     * @param url 要处理的URL
     * @param urlType URL类型 (用于日志)
     * @return 是否成功处理
     */
    private boolean handleSpecialUrl(String url, String urlType) {
        // Every caller in this class passes one of the three types that open showOpenMethodDialog.
        // Those calls therefore return true at once, and the user's button choice later decides
        // between the app and the browser.
        Log.d(TAG, "统一处理" + urlType + "链接: " + url);

        // 首先显示选择对话框 - 所有类型都需要给用户选择
        if (urlType.equals("网盘") || urlType.equals("支付") || urlType.equals("登录")) {
            showOpenMethodDialog(url, urlType);
            return true;
        }

        // 其他类型：尝试特定处理方法
        try {
            boolean appOpened = false;

            if (urlType.equals("网盘")) {
                appOpened = processCloudDiskUrl(url);
            } else if (urlType.equals("支付")) {
                appOpened = processWeixinOrAlipayUrl(url);
            } else if (urlType.equals("登录")) {
                appOpened = processSocialLoginUrl(url);
            }

            if (appOpened) {
                Log.d(TAG, "成功使用特定处理方法处理" + urlType + "链接");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "特定处理" + urlType + "链接失败: " + e.getMessage());
        }

        // 回退到通用处理
        return openWithBrowserOrCustomTabs(url, urlType);
    }

    /**
     * 显示选择打开方式的对话框
     */
    private void showOpenMethodDialog(String url, String urlType) {
        // Picks a display name from host fragments of the URL for the message and the button, then
        // offers the app or the browser. The dialog is not cancelable, so the user must pick one.
        // A URL matching no fragment keeps a generic label: the cloud type has its own generic
        // name, and the other types keep the plain app label.
        try {
            // 确定应用名称
            String appName = "应用";
            if (urlType.equals("网盘")) {
                if (url.contains("pan.baidu.com") || url.contains("yun.baidu.com")) {
                    appName = "百度网盘";
                } else if (url.contains("pan.xunlei.com") || url.contains("xunlei.com/pan")) {
                    appName = "迅雷";
                } else if (url.contains("pan.quark.cn") || url.contains("quark.cn/pan")) {
                    appName = "夸克浏览器";
                } else if (url.contains("aliyundrive.com") || url.contains("drive.aliyun.com")) {
                    appName = "阿里云盘";
                } else if (url.contains("cloud.189.cn") || url.contains("189.cn/cloud")) {
                    appName = "天翼云盘";
                } else if (url.contains("115.com")) {
                    appName = "115";
                } else if (url.contains("weiyun.com")) {
                    appName = "微云";
                } else {
                    appName = "网盘应用";
                }
            } else if (urlType.equals("支付")) {
                if (url.contains("weixin") || url.contains("wx.")) {
                    appName = "微信";
                } else if (url.contains("alipay")) {
                    appName = "支付宝";
                }
            } else if (urlType.equals("登录")) {
                if (url.contains("qq.com") || url.startsWith("mqq")) {
                    appName = "QQ";
                } else if (url.contains("weibo") || url.startsWith("sina")) {
                    appName = "微博";
                }
            }

            // 根据URL类型设置不同的提示消息
            String message = "检测到" + appName + "链接，您想如何打开？";

            // 应用名称和动作
            String positiveButtonText = "使用" + appName + "打开";

            // 自定义消息 - 为百度网盘提供更详细的说明
            if (appName.equals("百度网盘")) {
                // Only the first cloud-disk provider gets this longer two-line explanation; every
                // other name uses the one-line message built above.
                message = "检测到百度网盘链接，选择合适的打开方式：\n\n" +
                        "• 使用百度网盘打开可直接访问链接内容\n" +
                        "• 使用浏览器打开可查看详细信息";
            }

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
                            .setTitle("选择打开方式")
                            .setMessage(message)
                            .setCancelable(false);

            // 设置主要按钮 - 使用应用名称
            builder.setPositiveButton(positiveButtonText, (dialog, which) -> {
                // 尝试使用应用打开链接
                try {
                    // App path: the type selects the process method. When that method reports
                    // success the timeout check is armed; otherwise a toast is shown and the
                    // browser opens. tryOpenApp returns true even after showing its own install
                    // dialog, so that case also arms the timeout check instead of opening the
                    // browser.
                    boolean appOpened = false;

                    if (urlType.equals("网盘")) {
                        appOpened = processCloudDiskUrl(url);
                    } else if (urlType.equals("支付")) {
                        appOpened = processWeixinOrAlipayUrl(url);
                    } else if (urlType.equals("登录")) {
                        appOpened = processSocialLoginUrl(url);
                    }

                    // setupTimeoutCheck removes any check that tryOpenApp already scheduled, so
                    // one launch ends with a single pending check.
                    if (appOpened) {
                        // 设置应用检查
                        setupTimeoutCheck(url, urlType);
                    } else {
                        // 应用无法打开时使用浏览器
                        Toast.makeText(MainActivity.this,
                                "无法使用应用打开，尝试使用浏览器",
                                Toast.LENGTH_SHORT).show();
                        openWithBrowserOrCustomTabs(url, urlType);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "应用打开失败: " + e.getMessage());
                    Toast.makeText(MainActivity.this,
                            "应用打开失败，使用浏览器打开",
                            Toast.LENGTH_SHORT).show();
                    openWithBrowserOrCustomTabs(url, urlType);
                }
            });

            // 设置取消按钮 - 始终使用浏览器打开
            builder.setNegativeButton("使用浏览器打开", (dialog, which) -> {
                // The browser button never tries the app and never starts a timeout check.
                openWithBrowserOrCustomTabs(url, urlType);
            });

            // 显示对话框
            builder.show();
        } catch (Exception e) {
            // If building the dialog throws, the app path is tried directly. There is no browser
            // fallback or timeout check on this path.
            Log.e(TAG, "显示对话框失败: " + e.getMessage());
            // 出错时直接尝试打开
            if (urlType.equals("网盘")) {
                processCloudDiskUrl(url);
            } else if (urlType.equals("支付")) {
                processWeixinOrAlipayUrl(url);
            } else if (urlType.equals("登录")) {
                processSocialLoginUrl(url);
            }
        }
    }

    /**
     * 设置超时检查，判断是否成功打开应用
     */
    private void setupTimeoutCheck(final String url, final String urlType) {
        timeoutHandler.removeCallbacksAndMessages(null); // 新的检查取代未结束的检查，一次打开只提示一次
        // The Runnable re-posts itself every 1000 ms until 5000 ms have passed since this call.
        // With the first run at about 1000 ms, the decision is taken on roughly the fifth run. At
        // that point a focused window shows the dialog once and the chain stops; an unfocused
        // window also stops the chain without a dialog.
        final long startTime = System.currentTimeMillis();

        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // 超过5秒后提示可能没有正确打开
                if (System.currentTimeMillis() - startTime >= 5000) {
                    // 本页已失去焦点：应用已打开，或正显示安装提示等对话框
                    if (!hasWindowFocus()) {
                        return;
                    }
                    try {
                        // 基于URL类型显示提示
                        String appName = "应用";
                        // The name mapping here is narrower than in showOpenMethodDialog: only
                        // three cloud hosts and two payment names are recognised. Other cloud
                        // links get the generic cloud label, and every other type, including the
                        // special-scheme type, keeps the generic app label.
                        if (urlType.equals("网盘")) {
                            if (url.contains("pan.baidu.com") || url.contains("yun.baidu.com")) {
                                appName = "百度网盘";
                            } else if (url.contains("pan.xunlei.com")) {
                                appName = "迅雷";
                            } else if (url.contains("pan.quark.cn")) {
                                appName = "夸克网盘";
                            } else {
                                appName = "网盘应用";
                            }
                        } else if (urlType.equals("支付")) {
                            if (url.contains("weixin") || url.contains("wx.")) {
                                appName = "微信";
                            } else if (url.contains("alipay")) {
                                appName = "支付宝";
                            }
                        }

                        // 显示提示，允许用户重试或使用浏览器
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(appName + "未响应")
                                        .setMessage(appName + "可能无法正常加载该链接，您可以尝试：")
                                        .setPositiveButton("使用浏览器打开", (dialog, which) -> {
                                            openWithBrowserOrCustomTabs(url, urlType);
                                        })
                                        .setNegativeButton("继续等待", null)
                                        .setNeutralButton("复制链接", (dialog, which) -> {
                                            copyToClipboard(url);
                                            Toast.makeText(MainActivity.this, "链接已复制到剪贴板", Toast.LENGTH_SHORT).show();
                                        });

                        builder.show();
                    } catch (Exception e) {
                        Log.e(TAG, "超时检查对话框显示失败: " + e.getMessage());
                    }
                } else {
                    // 继续检查
                    timeoutHandler.postDelayed(this, 1000);
                }
            }
        };

        // 开始检查
        timeoutHandler.postDelayed(checkRunnable, 1000);
    }

    /**
     * Routes a non-web URL. Known cloud, payment and login schemes open the choice dialog when
     * shouldOverride is false, as it is from shouldOverrideUrlLoading, or go straight to their
     * process method when it is true. Unknown schemes are launched directly with a timeout check.
     * If that fails, or shouldOverride is true, a fallback dialog is shown. Every dialog path
     * returns true.
     */
    private boolean handleSpecialSchemeUrl(String url, boolean shouldOverride) {
        Log.d(TAG, "处理特殊协议URL: " + url + "，是否强制使用浏览器: " + shouldOverride);

        // 检查URL类型
        if (url.startsWith("bdnetdisk://") ||
                url.startsWith("baidunetdisk://") ||
                url.startsWith("baiduyun://")) {
            if (!shouldOverride) {
                showOpenMethodDialog(url, "网盘");
                return true;
            }
            return processCloudDiskUrl(url);
        } else if (url.startsWith("xunlei://") ||
                url.startsWith("xlpan://") ||
                url.startsWith("thunderlink://") ||
                url.startsWith("thunder://")) {
            if (!shouldOverride) {
                showOpenMethodDialog(url, "网盘");
                return true;
            }
            return processCloudDiskUrl(url);
        } else if (url.startsWith("quark://") ||  // 直接处理夸克网盘协议
                url.startsWith("aliyunpan://") ||
                url.startsWith("yunpan://") ||
                url.startsWith("ecloud://")) {
            if (!shouldOverride) {
                showOpenMethodDialog(url, "网盘");
                return true;
            }
            return processCloudDiskUrl(url);
        } else if (url.startsWith("weixin://") ||
                url.startsWith("wechat://") ||
                url.startsWith("wxp://") ||
                url.startsWith("alipays://") ||
                url.startsWith("alipay://")) {
            if (!shouldOverride) {
                showOpenMethodDialog(url, "支付");
                return true;
            }
            return processWeixinOrAlipayUrl(url);
        } else if (url.startsWith("mqq://") ||
                url.startsWith("mqqapi://") ||
                url.startsWith("sinaweibo://") ||
                url.startsWith("weibosdk://")) {
            if (!shouldOverride) {
                showOpenMethodDialog(url, "登录");
                return true;
            }
            return processSocialLoginUrl(url);
        }

        // 对于其他特殊协议，尝试直接用Intent打开
        if (!shouldOverride) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 清除任务栈顶部的活动
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 授予读取URI的权限

                // Once an activity accepts the Intent, the timeout check starts.
                // ActivityNotFoundException means no app claims the scheme, and control falls
                // through to the fallback dialog.
                startActivity(intent);
                // 设置应用检查
                setupTimeoutCheck(url, "特殊协议");
                Log.d(TAG, "成功使用Intent直接打开特殊协议URL");
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "未找到处理" + url + "的应用: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "打开特殊协议URL失败: " + e.getMessage());
            }
        }

        // 如果无法打开，提供多种选项
        new AlertDialog.Builder(this)
                .setTitle("无法打开链接")
                .setMessage("没有找到可以处理此链接的应用，您可以：")
                .setPositiveButton("使用浏览器打开", (dialog, which) -> {
                    // Fallback dialog offering browser, copy or cancel. It appears when no app
                    // handles an unknown scheme, and for every unknown scheme when shouldOverride
                    // is true.
                    openWithBrowserOrCustomTabs(url, "特殊协议");
                })
                .setNegativeButton("复制链接", (dialog, which) -> {
                    copyToClipboard(url);
                    Toast.makeText(this, "链接已复制到剪贴板", Toast.LENGTH_SHORT).show();
                })
                .setNeutralButton("取消", null)
                .show();

        return true;
    }

    private boolean isCloudDiskUrl(String url) {
        // One boolean expression of scheme prefixes and host substrings; a match sends a web URL
        // to the choice dialog. The matching is loose: any URL containing 115.com anywhere, even
        // inside a query parameter, counts.
        try {
            // 百度网盘协议
            return url.startsWith("bdnetdisk://") ||
                    url.startsWith("baidunetdisk://") ||
                    url.startsWith("baiduyun://") ||
                    // 迅雷网盘/迅雷协议
                    url.startsWith("xunlei://") ||
                    url.startsWith("xlpan://") ||
                    url.startsWith("thunderlink://") ||
                    url.startsWith("thunder://") ||
                    // 夸克网盘协议
                    url.startsWith("quark://") ||
                    // 阿里云盘协议
                    url.startsWith("aliyunpan://") ||
                    url.startsWith("yunpan://") ||
                    // 天翼云盘协议
                    url.startsWith("ecloud://") ||
                    // 常见网盘URL特征
                    url.contains("pan.baidu.com") ||
                    url.contains("yun.baidu.com") ||
                    url.contains("eyun.baidu.com") ||
                    url.contains("pan.xunlei.com") ||
                    url.contains("xunlei.com/pan") ||
                    url.contains("pan.quark.cn") ||
                    url.contains("quark.cn/pan") ||
                    url.contains("drive.quark.cn") ||
                    url.contains("www.aliyundrive.com") ||
                    url.contains("aliyundrive.com") ||
                    url.contains("drive.aliyun.com") ||
                    url.contains("cloud.189.cn") ||
                    url.contains("189.cn/cloud") ||
                    url.contains("115.com") ||
                    // 蓝奏云特征
                    url.contains("lanzou.com") ||
                    url.contains("lanzoux.com") ||
                    url.contains("lanzoui.com") ||
                    url.contains("lanzous.com") ||
                    // 微云特征
                    url.contains("share.weiyun.com") ||
                    url.contains("weiyun.com") ||
                    // 中国移动云盘特征
                    url.contains("caiyun.139.com") ||
                    // 360云盘特征
                    url.contains("yunpan.360.cn") ||
                    // OneDrive特征
                    url.contains("onedrive.live.com") ||
                    url.contains("sharepoint.com");
        } catch (Exception e) {
            Log.e(TAG, "Check cloud disk URL error: " + e.getMessage());
            return false;
        }
    }

    private boolean isShoppingUrl(String url) {
        // Special-scheme matches count as shopping unless they start with one of the excluded
        // cloud-disk schemes. Otherwise plain host substrings decide. Because those fragments are
        // matched anywhere in the string, a link whose query merely contains one of them also
        // starts a shopping round.
        try {
            // 检查特殊协议
            if (isSpecialUrlScheme(url)) {
                // 排除网盘协议
                return !url.startsWith("bdnetdisk://") &&
                        !url.startsWith("baidunetdisk://") &&
                        !url.startsWith("xunlei://") &&
                        !url.startsWith("xlpan://") &&
                        !url.startsWith("thunderlink://") &&
                        !url.startsWith("quark://") &&
                        !url.startsWith("aliyunpan://") &&
                        !url.startsWith("ecloud://");
            }

            // 常见购物链接特征
            return url.contains("taobao.com") ||
                    url.contains("jd.com") ||
                    url.contains("pinduoduo.com") ||
                    url.contains("tmall.com") ||
                    url.contains("item.jd.") ||
                    url.contains("coupon.jd.") ||
                    url.contains("u.jd.") ||
                    url.contains("shop.m.jd.") ||
                    url.contains("m.jd.") ||
                    url.contains("wq.jd.") ||
                    url.contains("wqitem.jd");
        } catch (Exception e) {
            Log.e(TAG, "Check shopping URL error: " + e.getMessage());
            return false;
        }
    }


    /**
     * 处理网盘URL
     */
    private boolean processCloudDiskUrl(String url) {
        // Dispatches by provider in a fixed order, and the first match wins. Each branch may
        // rewrite a web share link into the provider's app scheme and then tries to start the app.
        // The first provider has its own multi-step launch, one host group without an app always
        // goes to the browser, and the rest delegate to tryOpenApp. Returns false for URLs
        // matching no provider or on an unexpected exception.
        try {
            Log.d(TAG, "处理网盘链接: " + url);

            // 百度网盘链接处理
            if (url.startsWith("bdnetdisk://") ||
                    url.startsWith("baidunetdisk://") ||
                    url.startsWith("baiduyun://") ||
                    url.contains("pan.baidu.com") ||
                    url.contains("yun.baidu.com") ||
                    url.contains("eyun.baidu.com")) {

                // The first attempt for web links sends the untouched https URL to the main
                // package. Only ActivityNotFoundException is caught here; any other failure leaves
                // the method through the outer catch.
                boolean appOpened = false;

                // 网页链接先直接使用原始URL启动
                if (url.contains("pan.baidu.com") ||
                        url.contains("yun.baidu.com") ||
                        url.contains("eyun.baidu.com")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setPackage("com.baidu.netdisk");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        appOpened = true;
                        Log.d(TAG, "成功使用原始URL打开百度网盘");
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "使用原始URL打开百度网盘失败: " + e.getMessage());
                    }
                }

                if (!appOpened) {
                    // Rewrites a web link into an app-scheme URL, chosen by which share identifier
                    // is present. Example: path /s/1AbC with no surl query gives surl=1AbC via
                    // indexOf("/s/")+3, so processedUrl becomes the sharelink form wrapping the
                    // whole original URL. A URL carrying only shareid=5 and uk=9 gives the
                    // shareid=5&uk=9 form. With neither, the sharelink form is used anyway, since
                    // possibleFormats[0] is always chosen.
                    String processedUrl = url;

                    // 网页链接：提取URL中的关键参数并转换为bdnetdisk://协议
                    if (url.contains("pan.baidu.com") ||
                            url.contains("yun.baidu.com") ||
                            url.contains("eyun.baidu.com")) {
                        try {
                            // 解析URL中的关键参数
                            Uri originalUri = Uri.parse(url);
                            String surl = originalUri.getQueryParameter("surl");
                            String shareId = originalUri.getQueryParameter("shareid");
                            String uk = originalUri.getQueryParameter("uk");

                            // 查询参数中没有surl时，从路径中提取分享码
                            if (surl == null) {
                                String path = originalUri.getPath();
                                if (path != null) {
                                    if (path.contains("/s/")) {
                                        surl = path.substring(path.indexOf("/s/") + 3);
                                    } else if (path.contains("/share/")) {
                                        surl = path.substring(path.indexOf("/share/") + 7);
                                    }
                                }
                            }

                            if (surl != null && !surl.isEmpty()) {
                                // 格式: bdnetdisk://pan.baidu.com/sharelink?link=原始URL
                                processedUrl = "bdnetdisk://pan.baidu.com/sharelink?link=" + url;
                                Log.d(TAG, "百度网盘链接(surl)已转换为: " + processedUrl);
                            } else if (shareId != null && !shareId.isEmpty() && uk != null && !uk.isEmpty()) {
                                // 格式: bdnetdisk://pan.baidu.com/shareid=值&uk=值
                                processedUrl = "bdnetdisk://pan.baidu.com/shareid=" + shareId + "&uk=" + uk;
                                Log.d(TAG, "百度网盘链接(shareid+uk)已转换为: " + processedUrl);
                            } else {
                                String surlParam = originalUri.getLastPathSegment();
                                if (surlParam == null) surlParam = "";

                                // 可能的协议格式，使用第一种
                                String[] possibleFormats = {
                                        "bdnetdisk://pan.baidu.com/sharelink?link=" + url,
                                        "baidunetdisk://pan.baidu.com/sharelink?link=" + url,
                                        "baiduyun://pan.baidu.com/sharelink?link=" + url,
                                        "bdnetdisk://pan.baidu.com/s/" + surlParam,
                                        "bdnetdisk://pan.baidu.com/"
                                };

                                processedUrl = possibleFormats[0];
                                Log.d(TAG, "使用通用格式: " + processedUrl);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "参数解析失败，使用简化协议: " + e.getMessage());
                            processedUrl = "bdnetdisk://pan.baidu.com/";
                        }
                    }

                    // 尝试多种包名格式
                    String[] packageNames = {
                            "com.baidu.netdisk",
                            "com.baidu.netdisk.lite",
                            "com.baidu.netdisk.enterprise"
                    };

                    // Tries each package in turn with an ACTION_VIEW Intent. On
                    // ActivityNotFoundException only the main package gets a second try by
                    // explicit component. The break after a success, together with the appOpened
                    // check at the loop head, ends the search at the first launch.
                    for (String packageName : packageNames) {
                        if (appOpened) break;

                        // 方式1: 使用Intent ACTION_VIEW
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(processedUrl));
                            intent.setPackage(packageName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                            appOpened = true;
                            Log.d(TAG, "成功使用方式1打开百度网盘 (包名: " + packageName + ")");
                            break;
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "方式1打开百度网盘失败 (包名: " + packageName + "): " + e.getMessage());

                            // 方式2仅对主包名使用组件名
                            if (!packageName.equals("com.baidu.netdisk")) {
                                continue;
                            }
                            try {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName(packageName,
                                        packageName + ".ui.MainActivity"));
                                intent.setData(Uri.parse(processedUrl));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                                appOpened = true;
                                Log.d(TAG, "成功使用方式2打开百度网盘");
                                break;
                            } catch (Exception e2) {
                                Log.e(TAG, "方式2打开百度网盘失败: " + e2.getMessage());
                            }
                        }
                    }

                    // 方式3: 不指定包名打开
                    if (!appOpened) {
                        // Last resort: the rewritten URL with no package set, so any app that
                        // claims the scheme can take it.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(processedUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                            appOpened = true;
                            Log.d(TAG, "成功使用方式3打开百度网盘");
                        } catch (Exception ex) {
                            Log.e(TAG, "方式3打开百度网盘失败: " + ex.getMessage());
                        }
                    }
                }

                // 如果所有方式都失败，提示用户
                if (!appOpened) {
                    // When every launch has failed, the dialog offers the download page or the
                    // original URL in a browser. The method still returns false after showing it.
                    new AlertDialog.Builder(this)
                            .setTitle("打开百度网盘")
                            .setMessage("您尚未安装百度网盘应用，是否前往下载？")
                            .setPositiveButton("去下载", (dialog, which) -> {
                                // 尝试打开下载页
                                try {
                                    Intent downloadIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://pan.baidu.com/download"));
                                    downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(downloadIntent);
                                } catch (Exception e) {
                                    Log.e(TAG, "打开下载页失败: " + e.getMessage());
                                    Toast.makeText(this, "打开下载页失败", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("打开网页版", (dialog, which) -> {
                                // 尝试在浏览器中打开原始URL
                                try {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(webIntent);
                                } catch (Exception e) {
                                    Log.e(TAG, "打开网页版失败: " + e.getMessage());
                                    Toast.makeText(this, "打开网页版失败", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNeutralButton("取消", null)
                            .show();
                }

                return appOpened;
            }

            // 迅雷网盘协议处理
            if (url.startsWith("xunlei://") ||
                    url.startsWith("xlpan://") ||
                    url.startsWith("thunderlink://") ||
                    url.startsWith("thunder://") ||
                    url.contains("pan.xunlei.com") ||
                    url.contains("xunlei.com/pan")) {

                // Web share links are rewritten to the app's share scheme, e.g. path /s/AbC gives
                // share_id=AbC. Other web paths open the app's generic disk page, and app-scheme
                // URLs pass through unchanged. A parse failure keeps the original URL.
                String xunleiUrl = url;

                // 如果是http/https链接，尝试转换为迅雷协议
                if (url.contains("pan.xunlei.com") || url.contains("xunlei.com/pan")) {
                    try {
                        Uri uri = Uri.parse(url);
                        String path = uri.getPath();
                        if (path != null && path.contains("/s/")) {
                            String shareId = path.substring(path.indexOf("/s/") + 3);
                            xunleiUrl = "xlpan://open?action=share&share_id=" + shareId;
                            Log.d(TAG, "迅雷网盘链接已转换为: " + xunleiUrl);
                        } else {
                            // 使用通用协议
                            xunleiUrl = "xlpan://openPage?action=cloudDisk";
                            Log.d(TAG, "使用迅雷网盘通用协议: " + xunleiUrl);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "迅雷链接处理失败: " + e.getMessage());
                    }
                }

                // 如果是thunder://协议，保持原样
                if (url.startsWith("thunder://")) {
                    xunleiUrl = url;
                }

                // 尝试打开迅雷应用
                try {
                    // Direct launch into the package first. This success path returns without a
                    // timeout check. If the package is absent, tryOpenApp repeats the attempt,
                    // retries without the package, and then offers its install dialog.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(xunleiUrl));
                    intent.setPackage("com.xunlei.downloadprovider");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Log.d(TAG, "成功打开迅雷应用");
                    return true;
                } catch (ActivityNotFoundException e) {
                    // 应用未安装，尝试其他方式
                    return tryOpenApp(xunleiUrl, "com.xunlei.downloadprovider", "迅雷",
                            "https://dl.xunlei.com/");
                }
            }

            // 夸克网盘协议处理
            if (url.startsWith("quark://") ||
                    url.contains("pan.quark.cn") ||
                    url.contains("quark.cn/pan") ||
                    url.contains("drive.quark.cn")) {

                // Same rewrite pattern: path /s/xyz becomes the app's shared-link form with s=xyz,
                // any other web path becomes the app's index page, and a parse failure keeps the
                // original URL.
                String quarkProtocol = url; // 默认使用原URL

                // 尝试将HTTP/HTTPS链接转换为quark://协议
                if (url.contains("pan.quark.cn") ||
                        url.contains("quark.cn/pan") ||
                        url.contains("drive.quark.cn")) {
                    try {
                        Uri uri = Uri.parse(url);
                        String path = uri.getPath();

                        if (path != null && path.contains("/s/")) {
                            String shareId = path.substring(path.indexOf("/s/") + 3);
                            // 转换为quark://协议
                            quarkProtocol = "quark://app/pd/shared?s=" + shareId;
                            Log.d(TAG, "夸克网盘链接已转换为: " + quarkProtocol);
                        } else {
                            // 使用通用协议打开夸克网盘主页
                            quarkProtocol = "quark://app/pd/index";
                            Log.d(TAG, "使用夸克网盘通用协议: " + quarkProtocol);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "夸克链接处理失败: " + e.getMessage());
                        // 保持原URL
                    }
                }

                // 尝试打开夸克网盘应用
                Log.d(TAG, "尝试打开夸克网盘");
                return tryOpenApp(quarkProtocol, "com.quark.browser", "夸克浏览器",
                        "https://www.myquark.cn/");
            }

            // 阿里云盘协议处理
            if (url.startsWith("aliyunpan://") ||
                    url.startsWith("yunpan://") ||
                    url.contains("www.aliyundrive.com") ||
                    url.contains("aliyundrive.com") ||
                    url.contains("drive.aliyun.com")) {

                // Same rewrite pattern, with share_id taken from everything after /s/ in the path,
                // including further segments. Example: /s/AbC/folder gives share_id=AbC/folder;
                // the query string is not included because getPath excludes it.
                String aliyunProtocol = url;

                // 尝试将网页链接转换为阿里云盘协议
                if (url.contains("aliyundrive.com") || url.contains("drive.aliyun.com")) {
                    try {
                        Uri uri = Uri.parse(url);
                        String path = uri.getPath();

                        if (path != null && path.contains("/s/")) {
                            String shareId = path.substring(path.indexOf("/s/") + 3);
                            aliyunProtocol = "aliyunpan://share?share_id=" + shareId;
                            Log.d(TAG, "阿里云盘链接已转换为: " + aliyunProtocol);
                        } else {
                            // 通用协议
                            aliyunProtocol = "aliyunpan://home";
                            Log.d(TAG, "使用阿里云盘通用协议: " + aliyunProtocol);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "阿里云盘链接处理失败: " + e.getMessage());
                    }
                }

                Log.d(TAG, "尝试打开阿里云盘");
                return tryOpenApp(aliyunProtocol, "com.alicloud.databox", "阿里云盘",
                        "https://www.aliyundrive.com/download");
            }

            // 天翼云盘协议处理
            if (url.startsWith("ecloud://") ||
                    url.contains("cloud.189.cn") ||
                    url.contains("189.cn/cloud")) {
                // The remaining providers pass the URL unchanged to tryOpenApp, together with the
                // provider's package and download page.
                Log.d(TAG, "尝试打开天翼云盘");
                return tryOpenApp(url, "com.cn21.ecloud", "天翼云盘",
                        "https://cloud.189.cn/download_client.jsp");
            }

            // 115网盘
            if (url.contains("115.com")) {
                Log.d(TAG, "尝试打开115网盘");
                return tryOpenApp(url, "com.one.one.one", "115",
                        "https://115.com/");
            }

            // 蓝奏云等其他网盘处理
            if (url.contains("lanzou.com") ||
                    url.contains("lanzoux.com") ||
                    url.contains("lanzoui.com") ||
                    url.contains("lanzous.com")) {
                // 蓝奏云没有官方App，使用浏览器打开
                Log.d(TAG, "蓝奏云没有官方App，使用浏览器打开");
                // This host group goes to a Custom Tab or the browser, never to an app.
                return openWithBrowserOrCustomTabs(url, "网盘");
            }

            // 微云
            if (url.contains("share.weiyun.com") || url.contains("weiyun.com")) {
                return tryOpenApp(url, "com.tencent.weiyun", "微云",
                        "https://www.weiyun.com/download.html");
            }

            // 和彩云
            if (url.contains("caiyun.139.com")) {
                return tryOpenApp(url, "com.chinamobile.mcloud", "和彩云",
                        "https://caiyun.feixin.10086.cn/");
            }

            // 360云盘
            if (url.contains("yunpan.360.cn")) {
                return tryOpenApp(url, "com.qihoo.yunpan", "360安全云盘",
                        "https://yunpan.360.cn/");
            }

            // OneDrive
            if (url.contains("onedrive.live.com") || url.contains("sharepoint.com")) {
                return tryOpenApp(url, "com.microsoft.skydrive", "OneDrive",
                        "https://www.microsoft.com/zh-cn/microsoft-365/onedrive/download");
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "处理网盘URL失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 尝试打开指定应用
     */
    private boolean tryOpenApp(String url, String packageName, String appName, String downloadUrl) {
        // Three stages: the URL aimed at the given package, then the same URL with no package,
        // then an install dialog. Returns true after a launch and also after showing the dialog,
        // so callers see both as handled. Returns false only for exceptions other than
        // ActivityNotFoundException, after a toast.
        try {
            Log.d(TAG, "尝试打开应用: " + appName + ", URL: " + url + ", 包名: " + packageName);

            // 创建Intent
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 如果指定了包名，则设置包名
            if (packageName != null && !packageName.isEmpty()) {
                intent.setPackage(packageName);
            }

            // 添加标志以确保某些协议能够工作
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 必要时重置目标任务
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // 尝试打开应用
            startActivity(intent);

            // 启动成功
            Log.d(TAG, "成功打开" + appName + "应用");

            // 设置检查启动是否成功
            setupTimeoutCheck(url,
                    appName.contains("网盘") || packageName.contains("netdisk") ||
                            packageName.contains("xunlei") || packageName.contains("quark") ||
                            packageName.contains("aliyun") || packageName.contains("cloud") ?
                            "网盘" : (appName.equals("微信") || appName.equals("支付宝") ? "支付" : "应用"));

            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "未安装" + appName + "应用: " + e.getMessage());

            // 尝试使用通用方式打开（不指定包名）
            if (packageName != null && !packageName.isEmpty()) {
                // The retry without a package lets another app that claims the scheme or host, or
                // a browser for web URLs, open the link. Success arms the same timeout check.
                try {
                    Log.d(TAG, "尝试不指定包名打开: " + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                    Log.d(TAG, "使用通用Intent成功打开" + url);

                    // 设置检查启动是否成功
                    setupTimeoutCheck(url,
                            appName.contains("网盘") || packageName.contains("netdisk") ||
                                    packageName.contains("xunlei") || packageName.contains("quark") ||
                                    packageName.contains("aliyun") || packageName.contains("cloud") ?
                                    "网盘" : (appName.equals("微信") || appName.equals("支付宝") ? "支付" : "应用"));

                    return true;
                } catch (Exception e2) {
                    Log.e(TAG, "通用Intent也无法打开: " + e2.getMessage());
                }
            }

            // 提示用户下载应用
            new AlertDialog.Builder(this)
                    .setTitle("打开" + appName)
                    .setMessage("您尚未安装" + appName + "应用，是否前往下载？")
                    .setPositiveButton("去下载", (dialog, which) -> {
                        try {
                            // 尝试打开下载页
                            Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                            downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(downloadIntent);
                        } catch (Exception ex) {
                            Log.e(TAG, "打开下载页失败: " + ex.getMessage());
                            Toast.makeText(this, "打开下载页失败", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("打开网页版", (dialog, which) -> {
                        try {
                            // 尝试在浏览器中打开原始URL
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(webIntent);
                        } catch (Exception ex) {
                            Log.e(TAG, "打开网页版失败: " + ex.getMessage());
                            Toast.makeText(this, "打开网页版失败", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNeutralButton("复制链接", (dialog, which) -> {
                        copyToClipboard(url);
                        Toast.makeText(this, "链接已复制到剪贴板", Toast.LENGTH_SHORT).show();
                    })
                    .show();

            // Showing the install dialog still returns true, which callers treat the same as a
            // launch.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "打开" + appName + "失败: " + e.getMessage());
            Toast.makeText(this, "打开" + appName + "失败", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void handleTopBarBackPress() {
        // Ends any round and restarts this activity on TARGET_URL instead of navigating history.
        // Presses within 1000 ms of lastReturnTime are ignored. The timestamp stored here also
        // makes shouldOverrideUrlLoading cancel links for the next 3000 ms. The WebView is blanked
        // first; after 300 ms a new instance is started with load_url and CLEAR_TOP, and this one
        // finishes.
        try {
            // 顶部导航栏返回按钮，不使用WebView返回，而是直接跳转到指定URL
            Log.d(TAG, "顶部返回按钮点击，直接返回到指定页面: " + TARGET_URL);

            // 防抖，防止快速点击
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastReturnTime < 1000) {
                return;
            }
            lastReturnTime = currentTime;

            // 重置状态
            isReturningFromInfoPage = true;

            // 隐藏导航栏
            topBar.setVisibility(View.GONE);
            isInShoppingRound = false;
            currentShoppingUrl = "";
            lastContentPageUrl = "";
            isFirstBackClick = true;

            // 显示浮动提示
            Toast.makeText(this, "正在跳转到线报频道", Toast.LENGTH_SHORT).show();

            // 清理当前WebView状态，避免重叠
            webView.loadUrl("about:blank");

            // 直接启动新活动，跳过本地HTML逻辑
            webView.postDelayed(() -> {
                try {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("load_url", TARGET_URL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    // If the new instance cannot be started, the current WebView is sent to
                    // TARGET_URL in place instead.
                    Log.e(TAG, "无法启动新活动: " + e.getMessage());
                    // 回退到JS跳转
                    webView.loadUrl("javascript:window.location.href='" + TARGET_URL + "'");
                    webView.loadUrl(TARGET_URL);
                }
            }, 300);

        } catch (Exception e) {
            // On an error the flags are reset so navigation is not left gated, and the page is
            // sent home through a javascript: URL.
            Log.e(TAG, "Top bar back button click error: " + e.getMessage());
            isReturningFromInfoPage = false;
            isInShoppingRound = false;
            isFirstBackClick = true;

            // 出错时使用JavaScript直接跳转
            Toast.makeText(this, "返回失败，请重试", Toast.LENGTH_SHORT).show();
            webView.loadUrl("javascript:window.location.href='" + HOME_URL + "'");
        }
    }

    private void handleBackPress() {
        // Back priority: leave fullscreen first, then apply the 1000 ms debounce, then the
        // shopping round's two-step exit, and otherwise normal history with an exit confirmation
        // at the first page. The debounce does not apply to leaving fullscreen.
        try {
            // 如果是全屏模式，先退出全屏
            if (mCustomView != null) {
                Log.d(TAG, "返回键：退出全屏模式");
                onHideCustomView();
                return;
            }
            // 普通返回逻辑
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastReturnTime < 1000) {
                return;
            }
            lastReturnTime = currentTime;

            // The first press of a round hides the bar. With a saved content page, it reloads that
            // page and ends the round at once. With no saved page, it steps back in history and
            // leaves the round active, so the next press takes the second-press branch. In both
            // cases isReturningFromInfoPage gates links until its delayed reset or the next
            // onPageFinished.
            if (isInShoppingRound) {
                if (isFirstBackClick) {
                    // 第一次点击：停留在内容页，隐藏导航栏
                    Log.d(TAG, "第一次点击返回，隐藏导航栏");
                    topBar.setVisibility(View.GONE);
                    isFirstBackClick = false;
                    isReturningFromInfoPage = true;

                    // 避免返回到about:blank页
                    if (lastContentPageUrl != null && !lastContentPageUrl.isEmpty()) {
                        Log.d(TAG, "尝试直接加载内容页: " + lastContentPageUrl);
                        webView.loadUrl(lastContentPageUrl);

                        // 重置标志
                        isInShoppingRound = false;
                        currentShoppingUrl = "";

                        // 3秒后重置返回标志
                        webView.postDelayed(() -> {
                            isReturningFromInfoPage = false;
                        }, 3000);
                    } else {
                        // 如果没有保存的内容页URL，使用默认返回
                        Log.d(TAG, "没有保存的内容页URL，尝试正常返回");
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }

                        // 1秒后重置标志
                        webView.postDelayed(() -> {
                            isReturningFromInfoPage = false;
                        }, 1000);
                    }
                } else {
                    // 第二次点击：真正结束回合
                    Log.d(TAG, "第二次点击返回，结束购物回合");

                    // 设置标志
                    isReturningFromInfoPage = true;
                    // Second press: clears all round state and steps back. The second goBack is
                    // posted 100 ms later and re-checks canGoBack, so a history with only one
                    // earlier entry goes back just once.
                    isInShoppingRound = false;
                    currentShoppingUrl = "";
                    lastContentPageUrl = "";
                    isFirstBackClick = true;

                    // 执行两次返回，确保跳出返现页
                    if (webView.canGoBack()) {
                        webView.goBack();
                        webView.postDelayed(() -> {
                            if (webView.canGoBack()) {
                                webView.goBack();
                            }
                        }, 100);
                    }

                    // 3秒后重置返回标志
                    webView.postDelayed(() -> {
                        isReturningFromInfoPage = false;
                    }, 3000);
                }
            } else {
                // 没有回合，正常返回逻辑
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Without a round and with no history left, back asks for confirmation before
                    // finishing the activity.
                    new AlertDialog.Builder(this)
                            .setTitle("退出确认")
                            .setMessage("确定要退出应用吗？")
                            .setPositiveButton("确定", (dialog, which) -> {
                                finish();
                            })
                            .setNegativeButton("取消", (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .show();
                }
            }
        } catch (Exception e) {
            // Any error resets the round flags and loads HOME_URL.
            Log.e(TAG, "Back button click error: " + e.getMessage());
            // 出错时重置所有标志
            isReturningFromInfoPage = false;
            isInShoppingRound = false;
            isFirstBackClick = true;
            webView.loadUrl(HOME_URL);
        }
    }

    /**
     * Every system back press goes through handleBackPress. The superclass is not called, so back
     * closes the activity only through the confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    // 退出全屏并清理资源
    private void onHideCustomView() {
        // Activity-side counterpart of the WebChromeClient callback, used by handleBackPress. It
        // checks the callback for null and wraps the teardown in a catch, so an error is logged
        // instead of escaping the back press.
        if (mCustomView == null) {
            return;
        }

        try {
            // 恢复原始状态
            getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            setRequestedOrientation(mOriginalOrientation);

            // 移除自定义视图
            ViewGroup fullscreenContainer = (ViewGroup) getWindow().getDecorView();
            fullscreenContainer.removeView(mCustomView);

            // 显示WebView
            webView.setVisibility(View.VISIBLE);

            // 恢复导航栏 - 如果是在购物回合中
            if (topBar != null && isInShoppingRound) {
                topBar.setVisibility(View.VISIBLE);
            }

            // 清理引用
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
            }
            mCustomView = null;
            mCustomViewCallback = null;
            mIsFullscreen = false;

            Log.d(TAG, "退出全屏模式");
        } catch (Exception e) {
            Log.e(TAG, "退出全屏模式错误: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // 暂停 JavaScript 执行和定时器
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // 恢复 JavaScript 执行和定时器
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy and must not be used afterwards.
        if (webView != null) {
            // 清理 WebView 资源
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Replaces the current page with a self-contained promotional page built from one inline HTML
     * string. It is loaded with loadDataWithBaseURL and a null base URL, so no network request is
     * needed. It is shown at the start of each new shopping round, after the link has been copied,
     * and its closing note tells the user to paste that link in the promoted app and press back to
     * keep browsing.
     */
    private void showCashbackInfoPage() {
        // 使用精简但完整的HTML内容
        String htmlContent = "<!DOCTYPE html><html><head>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<style>" +
                "body {font-family: 'Helvetica', 'Arial', sans-serif; margin: 15px; text-align: center;}" +
                ".container {max-width: 100%; margin: 0 auto; padding: 15px;}" +
                ".title {color: #FF6B6B; font-size: 21px; font-weight: bold; margin-bottom: 15px;}" +
                ".subtitle {color: #444; font-size: 17px; font-weight: bold; margin: 15px 0 10px;}" +
                ".description {color: #333; font-size: 16px; line-height: 1.4; margin-bottom: 15px;}" +
                ".benefits {text-align: left; margin-bottom: 10px;}" +
                ".benefit-item {margin-bottom: 8px; display: flex; align-items: flex-start; white-space: nowrap; overflow: hidden; text-overflow: ellipsis; font-size: 15px;}" +
                ".checkmark {color: #4CAF50; margin-right: 5px; font-weight: bold;}" +
                ".highlight {color: #FF6B6B; font-weight: bold;}" +
                ".note {font-size: 14px; color: #777; margin-top: 20px; line-height: 1.4;}" +
                ".divider {border-top: 1px dashed #ddd; margin: 12px 0;}" +
                ".invite-code {background-color: #FFF9C4; padding: 12px; border-radius: 10px; margin: 15px auto; font-size: 17px; max-width: 280px; border: 1px dashed #FFC107;}" +
                "</style></head>" +
                "<body><div class='container'>" +
                "<div class='title'>梨花熊购物返现优势</div>" +
                "<div class='description'>使用<span class='highlight'>梨花熊APP</span>购物享受更多实际收益！</div>" +
                "<div class='invite-code'>我的邀请码: <span class='highlight'>000000</span><br>注册时填写可获得额外优惠</div>" +
                "<div class='divider'></div>" +
                "<div class='subtitle'>对比淘宝联盟</div>" +
                "<div class='benefits'>" +
                "<div class='benefit-item'><span class='checkmark'>✓</span>淘宝联盟需扣除10%技术服务费和个人所得税</div>" +
                "<div class='benefit-item'><span class='checkmark'>✓</span>梨花熊<span class='highlight'>所见即所得</span>，无隐藏扣费</div>" +
                "<div class='benefit-item'><span class='checkmark'>✓</span>支持部分淘宝联盟无法转链的商品</div>" +
                "</div>" +
                "<div class='divider'></div>" +
                "<div class='subtitle'>对比京粉</div>" +
                "<div class='benefits'>" +
                "<div class='benefit-item'><span class='checkmark'>✓</span>京粉需扣除6-18%个人所得税</div>" +
                "<div class='benefit-item'><span class='checkmark'>✓</span>梨花熊<span class='highlight'>所见即所得</span>，无隐藏扣费</div>" +
                "<div class='benefit-item'><span class='checkmark'>✓</span>支持部分京粉无法转链的商品</div>" +
                "</div>" +
                "<div class='divider'></div>" +
                "<div class='subtitle'>多级分销收益</div>" +
                "<div class='benefits'>" +
                "<div class='benefit-item'><span class='checkmark'>✓</span>二级粉丝，50%递减直属粉丝收益</div>" +
                "<div class='benefit-item'><span class='checkmark'>✓</span>三级粉丝，50%递减二级粉丝收益</div>" +
                "</div>" +
                "<div class='note'>黑金团长实际收益与淘宝联盟/京粉基本一致，但操作更简单<br>已为您复制购物链接，在梨花熊中粘贴即可享受返利<br>返回即可继续浏览</div>" +
                "</div></body></html>";

        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
    }

    // 添加菜单选项
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 3 are matched by number in onOptionsItemSelected, so changing an id here
        // means changing it there too.
        menu.add(0, 1, 0, "刷新");
        menu.add(0, 2, 0, "首页");
        menu.add(0, 3, 0, "设置");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids other than the three added in onCreateOptionsMenu are passed to the superclass.
        int id = item.getItemId();

        if (id == 1) {
            // 刷新
            webView.reload();
            return true;
        } else if (id == 2) {
            // 首页
            webView.loadUrl(HOME_URL);
            return true;
        } else if (id == 3) {
            // 设置 - 占位功能
            Toast.makeText(this, "设置功能待开发", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
