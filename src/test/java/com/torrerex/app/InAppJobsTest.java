/*
 * Tests what MainActivity does with links inside its own WebView. Ordinary pages load with a
 * progress bar and a title. A shopping link instead starts a round: the link is copied, an info
 * page with a top bar is shown, and the partner app is started, or its download is offered when it
 * is missing. Each test calls start() from ScreenTestBase, then calls the WebViewClient and
 * WebChromeClient callbacks itself in the order a WebView fires them, and reads the results from
 * shadows. Later tests cover the back key inside and outside a round, the top bar's buttons,
 * JavaScript alerts, full-screen video and the options menu.
 */
package com.torrerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Tests that need the partner app install it before start(), so the package exists before the
 * activity is created.
 */
public class InAppJobsTest extends ScreenTestBase {
    /**
     * Package that a shopping round hands off to; the launch tests compare started components
     * against it.
     */
    private static final String PARTNER = "com.lihuaxiongxiongapp.app";
    /**
     * Home page: the options menu's home item loads it, and the alert tests pass it as the page
     * URL.
     */
    private static final String HOME = "https://www.portal.example";
    /**
     * A link the activity treats as a shopping link, so opening it starts a round instead of
     * loading a plain page.
     */
    private static final String SHOPPING_URL = "https://item.taobao.com/item.htm?id=42";

    /** The partner app, with or without an activity that the launcher starts. */
    private static void installPartner(boolean withLaunchIntent) {
        // A bare PackageInfo is enough for the package manager shadow to report the package as
        // installed.
        PackageInfo info = new PackageInfo();
        info.packageName = PARTNER;
        packages().installPackage(info);
        // The activity is always registered, so the component exists even when no launcher filter
        // points to it.
        ComponentName launcher = new ComponentName(PARTNER, "com.waquan.ui.LauncherActivity");
        packages().addActivityIfNotPresent(launcher);
        // getLaunchIntentForPackage only finds an activity with a MAIN/LAUNCHER filter, so without
        // it the activity has to start this component by name.
        if (withLaunchIntent) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages().addIntentFilterForActivity(launcher, filter);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void browseLoadsLinkShowsProgressAndTitleAndCancelsBadCertificate() {
        // A true result means the client handled the link itself, here by calling loadUrl on the
        // WebView.
        start();
        assertTrue(open("https://www.portal.example/news"));
        assertEquals("https://www.portal.example/news", shadowOf(webView).getLastLoadedUrl());

        ProgressBar progressBar = (ProgressBar) view(R.id.progressBar);
        // Start shows the bar, progress sets its value and finish hides it, so the three calls
        // must come in this order.
        client.onPageStarted(webView, "https://www.portal.example/news", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        chrome.onProgressChanged(webView, 60);
        assertEquals(60, progressBar.getProgress());
        client.onPageFinished(webView, "https://www.portal.example/news");
        assertEquals(View.GONE, progressBar.getVisibility());
        // The title comes from webView.getTitle() when the page finishes, so the expected value is
        // read from the same place.
        assertEquals(webView.getTitle(), ((TextView) view(R.id.txtTitle)).getText().toString());

        // A one-element array lets the anonymous handler record the call, because captured locals
        // must be effectively final.
        boolean[] cancelled = {false};
        // The error argument is null, so cancelling must not depend on the error's details.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void shoppingLinkIsCopiedAndHandedToPartnerApp() {
        // With a launcher filter, the hand-off goes through the partner's launch intent.
        installPartner(true);
        start();

        assertTrue(open(SHOPPING_URL));
        assertEquals(SHOPPING_URL, clipboard());
        // The info page is loaded as HTML data rather than by URL, so it is checked through the
        // last loadDataWithBaseURL call and a fragment of its text.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("梨花熊"));
        assertEquals(View.VISIBLE, view(R.id.topBar).getVisibility());
        // the WebView loads the info page
        client.onPageStarted(webView, "about:blank", null);
        chrome.onReceivedTitle(webView, "about:blank");
        client.onPageFinished(webView, "about:blank");
        // The bar shows the round's own title rather than the blank page's title, and by then the
        // partner app has been started.
        assertEquals("返现跳转中", ((TextView) view(R.id.txtTitle)).getText().toString());
        Intent launch = nextStarted();
        assertEquals(PARTNER, launch.getComponent().getPackageName());
        // The launch intent carries the LAUNCHER category and names the partner's component
        // explicitly.
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));

        // the same link again in that round loads normally
        assertTrue(open(SHOPPING_URL));
        // Within the same round the link loads as a page, and no second hand-off is started.
        assertEquals(SHOPPING_URL, shadowOf(webView).getLastLoadedUrl());
        assertNull(nextStarted());
    }

    @Test
    public void partnerWithoutLaunchIntentStartsItsLauncherActivity() {
        installPartner(false);
        // With activity checks on, an intent that nothing resolves fails, so a missing launch
        // filter is felt as it would be on a device.
        checkActivities();
        start();

        open(SHOPPING_URL);
        assertEquals(new ComponentName(PARTNER, "com.waquan.ui.LauncherActivity"), nextStarted().getComponent());
        // No dialog means starting the component by name worked, without reporting a missing app.
        assertNull(dialog());
    }

    @Test
    public void partnerMissingOffersItsDownload() {
        // No partner is installed, so the round offers a download dialog instead of a launch.
        start();
        open(SHOPPING_URL);

        assertEquals("提示", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://download.example/app", download.getDataString());
    }

    @Test
    public void topBarBackStartsTargetPageAfter300ms() {
        start();
        open(SHOPPING_URL);

        // Back on the top bar ends the round at once: the bar hides, the WebView goes blank and a
        // toast is shown, but nothing is started yet.
        view(R.id.btnBack).performClick();
        assertEquals(View.GONE, view(R.id.topBar).getVisibility());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertEquals("正在跳转到线报频道", toast());
        assertNull(nextStarted());

        // The restart is posted 300 ms ahead on the main looper, so idling that long runs it.
        idle(Duration.ofMillis(300));
        Intent restart = nextStarted();
        // The activity restarts itself with a load_url extra for the target page; CLEAR_TOP
        // removes anything above an existing MainActivity, and this instance finishes.
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("https://www.portal.example/888-2", restart.getStringExtra("load_url"));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openInBrowserHandsOnTheRoundsLinkOrSaysNoBrowser() {
        installPartner(true);
        start();
        open(SHOPPING_URL);
        // Takes the partner launch off the queue, so the next intent read is the browser's.
        nextStarted();

        // The button views the round's original link, not the info page that is loaded at this
        // point.
        view(R.id.btnOpenBrowser).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SHOPPING_URL, browser.getDataString());

        // No browser is installed, so once activities are checked the ACTION_VIEW intent cannot
        // start and a toast reports it.
        checkActivities();
        view(R.id.btnOpenBrowser).performClick();
        assertEquals("无法打开浏览器", toast());
    }

    @Test
    public void backKeyInRoundReloadsContentPageFirst() {
        start();
        // visit adds the news page to history, which makes it the page the shopping link came
        // from.
        visit("https://www.portal.example/news");
        open(SHOPPING_URL);

        // In a round, back leaves the round and loads that content page again with loadUrl rather
        // than goBack.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.topBar).getVisibility());
        assertEquals("https://www.portal.example/news", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        client.onPageStarted(webView, "https://www.portal.example/news", null);
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
    }

    @Test
    public void backKeyInRoundWithoutContentPageGoesBackThenTwice() throws InterruptedException {
        start();
        visit("https://www.portal.example/a");
        visit("https://www.portal.example/b");
        // the page the link comes from has no URL yet
        ReflectionHelpers.setField(shadowOf(webView), "originalUrl", null);
        open(SHOPPING_URL);
        shadowOf(webView).pushEntryToHistory("about:blank"); // the cashback info page

        // With no content page to load, back leaves the round through goBack, once, for the info
        // page.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.topBar).getVisibility());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        Thread.sleep(1000); // presses within a second are ignored
        // Outside the round this press adds two goBack calls by the time the looper has idled 100
        // ms, so 1 + 2 = 3.
        activity.onBackPressed();
        idle(Duration.ofMillis(100));
        assertEquals(3, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void backKeyOutsideRoundGoesBackThenAsksToExit() throws InterruptedException {
        start();
        visit("https://www.portal.example/news");

        // Outside a round the first press only goes back in history, with no dialog.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(dialog());

        Thread.sleep(1000);
        // After the one-second guard, the second press asks for confirmation instead of going
        // back, and confirming finishes the activity.
        activity.onBackPressed();
        assertEquals("退出确认", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsAlertShowsDialogThatConfirmsOrCancels() {
        start();
        boolean[] confirmed = {false};
        // Returning true tells the WebView that the client shows the alert itself; the receiver
        // records what confirm passed on.
        assertTrue(chrome.onJsAlert(webView, HOME, "hello", new JsResult(r -> confirmed[0] = r.getResult())));
        assertEquals("提示", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        // The negative button must cancel the result, and the shadow records the cancellation.
        JsResult cancelled = new JsResult(r -> { });
        chrome.onJsAlert(webView, HOME, "hello", cancelled);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
    }

    @Test
    public void fullScreenVideoCoversWindowUntilBackKey() {
        start();
        // Opening the shopping link first makes the top bar visible, so hiding it in full screen
        // can be observed.
        open(SHOPPING_URL);
        View video = new View(activity);
        boolean[] hidden = {false};
        WebChromeClient.CustomViewCallback callback = () -> hidden[0] = true;

        // Full screen attaches the page's view to the decor view, forces landscape, sets the
        // fullscreen UI flag and hides both the WebView and the top bar.
        chrome.onShowCustomView(video, callback);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, view(R.id.topBar).getVisibility());

        // Back in full screen only leaves full screen: the view is removed, the callback runs and
        // the earlier state returns, top bar included.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.topBar).getVisibility());

        // the page leaves full screen itself
        chrome.onShowCustomView(video, callback);
        // When the page ends full screen itself, onHideCustomView undoes the same changes without
        // a back press.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void optionsMenuReloadsGoesHomeAndShowsSettingsToast() {
        start();
        open("https://www.portal.example/news");
        // RoboMenu collects the items that onCreateOptionsMenu adds, so they can be picked by
        // position: 0 reloads, 1 goes home and 2 only shows a toast.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("刷新", menu.getItem(0).getTitle());

        // Each item returns true, meaning it was handled.
        assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals("首页", menu.getItem(1).getTitle());
        assertTrue(activity.onOptionsItemSelected(menu.getItem(1)));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertEquals("设置", menu.getItem(2).getTitle());
        assertTrue(activity.onOptionsItemSelected(menu.getItem(2)));
        assertEquals("设置功能待开发", toast());
    }
}
