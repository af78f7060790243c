/*
 * Tests how MainActivity handles links that leave its WebView. These include file downloads
 * through DownloadManager with a storage permission request before Android 13, and cloud-disk and
 * payment links offered to their apps or to a browser. It also covers app schemes that are started
 * directly and a web authorisation callback that must pass once. Each test installs the apps it
 * needs before start(), turns on activity checks where a missing app should be noticed, and opens
 * a link through the client's shouldOverrideUrlLoading. It then follows the dialogs, toasts,
 * permission requests and started intents.
 */
package com.torrerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class OutsideLinksTest extends ScreenTestBase {
    /**
     * The expected download title and file name, setup.apk, are this link's last path segment.
     */
    private static final String FILE_URL = "https://files.portal.example/pub/setup.apk";
    /**
     * Share links of two cloud-disk services; each is converted into its app's own scheme when
     * opened in that app.
     */
    private static final String BAIDU_URL = "https://pan.baidu.com/s/1abcDEF";
    private static final String QUARK_URL = "https://pan.quark.cn/s/9f8e7d";
    /**
     * The Custom Tabs session extra; whether it is present tells the two browser-button paths
     * apart.
     */
    private static final String CUSTOM_TAB_SESSION = "android.support.customtabs.extra.SESSION";

    /** A browser, offering the Custom Tabs service or not; MainActivity asks at its start. */
    private static void installBrowser(boolean customTabs) {
        // The browser is simply a viewer for https links.
        installViewer("org.example.browser", "https");
        // Custom Tabs support is found by querying services for this action, so a service with
        // that filter is enough.
        if (customTabs) {
            ComponentName service = new ComponentName("org.example.browser", "org.example.browser.TabsService");
            packages().addServiceIfNotPresent(service);
            packages().addIntentFilterForService(service,
                    new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    private void grantStorage(int result) {
        // Calls the activity's callback directly, as the system would after the request, with
        // request code 100 and a single result.
        activity.onRequestPermissionsResult(100,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    /** Android 12L: WRITE_EXTERNAL_STORAGE can still be granted there. */
    private static void beforeAndroid13() {
        // Setting the static field by reflection changes the SDK_INT value the activity reads.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
    }

    @Test
    public void downloadLinkQueuesTheFile() {
        start();
        assertTrue(open(FILE_URL));
        // At the default SDK no storage permission is requested, and the confirmation dialog comes
        // at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("下载文件", dialogTitle());
        // Confirming enqueues one request for the URL, titled with the file name and saved under
        // the public Download folder.
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowDownloadManager downloads = shadowOf(
                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(FILE_URL, shadowOf(request).getUri().toString());
        assertEquals("setup.apk", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/setup.apk"));
    }

    @Test
    public void downloadLinkBeforeAndroid13AsksForStorageFirst() {
        beforeAndroid13();
        start();
        assertTrue(open(FILE_URL));
        // The link waits for the permission result: a toast explains and the request is made, but
        // no dialog appears yet.
        assertEquals("需要存储权限才能下载文件", toast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(dialog());

        // Granting picks up the waiting link and shows the same confirmation dialog.
        grantStorage(PackageManager.PERMISSION_GRANTED);
        assertEquals("下载文件", dialogTitle());
    }

    @Test
    public void downloadRefusedDropsTheLink() {
        beforeAndroid13();
        start();
        open(FILE_URL);
        // Denial is reported with a toast and drops the waiting link, so a later grant has nothing
        // to show.
        grantStorage(PackageManager.PERMISSION_DENIED);
        assertEquals("存储权限被拒绝，无法下载文件", toast());

        grantStorage(PackageManager.PERMISSION_GRANTED);
        assertNull(dialog());
    }

    @Test
    public void cloudDiskAppButtonOpensTheAppWithConvertedLinks() {
        installViewer("com.baidu.netdisk", "bdnetdisk");
        installViewer("com.quark.browser", "quark");
        checkActivities();
        start();

        // The link is kept out of the WebView, and a chooser dialog offers the app on its positive
        // button.
        assertTrue(open(BAIDU_URL));
        assertEquals("选择打开方式", dialogTitle());
        assertEquals("使用百度网盘打开", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent baidu = nextStarted();
        assertEquals("com.baidu.netdisk", baidu.getPackage());
        // The intent is limited to the app's package, and the https link is wrapped in the app's
        // scheme as its link parameter.
        assertEquals("bdnetdisk://pan.baidu.com/sharelink?link=" + BAIDU_URL, baidu.getDataString());

        // For the second service only the share code after /s/ is kept, 9f8e7d, and it goes into
        // that app's shared-link path.
        open(QUARK_URL);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent quark = nextStarted();
        assertEquals("com.quark.browser", quark.getPackage());
        assertEquals("quark://app/pd/shared?s=9f8e7d", quark.getDataString());
    }

    @Test
    public void cloudDiskAppMissingOffersItsDownloadPage() {
        // Only a browser is installed, so the app intent cannot start and a second dialog offers
        // the app's home page instead.
        installBrowser(false);
        checkActivities();
        start();

        open(QUARK_URL);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("打开夸克浏览器", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.myquark.cn/", nextStarted().getDataString());
    }

    /** The dialog's browser button on a cloud-disk link. */
    private Intent browserButton(boolean customTabs) {
        // Installs a browser, opens a cloud-disk link and picks the negative button; both variants
        // check that the link is passed on unchanged.
        installBrowser(customTabs);
        start();
        open(BAIDU_URL);
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent intent = nextStarted();
        assertEquals(BAIDU_URL, intent.getDataString());
        return intent;
    }

    @Test
    public void cloudDiskBrowserButtonUsesCustomTabWhereOffered() {
        assertTrue(browserButton(true).hasExtra(CUSTOM_TAB_SESSION));
    }

    @Test
    public void cloudDiskBrowserButtonUsesBrowserWithoutCustomTabs() {
        assertFalse(browserButton(false).hasExtra(CUSTOM_TAB_SESSION));
    }

    @Test
    public void appThatDoesNotRespondIsOfferedToTheBrowserAfter5s() throws InterruptedException {
        installViewer("com.baidu.netdisk", "bdnetdisk");
        start();
        // A link already in the app's scheme goes through the same chooser.
        open("bdnetdisk://pan.baidu.com/s/1abcDEF");
        press(AlertDialog.BUTTON_POSITIVE);
        nextStarted();

        // One second of idling after the app starts still leaves the chooser as the latest dialog.
        idle(Duration.ofSeconds(1));
        assertEquals("选择打开方式", dialogTitle());
        // Both real time and looper time pass here, 5 s of sleep and then 1 s of idling, before
        // the not-responding dialog is expected.
        Thread.sleep(5000);
        idle(Duration.ofSeconds(1));
        assertEquals("百度网盘未响应", dialogTitle());
        // The neutral button copies the original link to the clipboard.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("bdnetdisk://pan.baidu.com/s/1abcDEF", clipboard());
    }

    @Test
    public void paymentLinkOpensAppByPackageOrOffersDownload() {
        installViewer("com.tencent.mm", "weixin");
        checkActivities();
        start();

        // Payment schemes also get the chooser, and the started intent is limited to that app's
        // package.
        assertTrue(open("weixin://scanqrcode"));
        assertEquals("选择打开方式", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent weixin = nextStarted();
        assertEquals("com.tencent.mm", weixin.getPackage());
        assertEquals("weixin://scanqrcode", weixin.getDataString());

        // The second payment app is not installed, so the positive button leads to a dialog
        // offering to get it.
        open("alipays://platformapi/startapp?appId=1");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("打开支付宝", dialogTitle());
    }

    @Test
    public void qqLinkGetsDialogAndStartsTheApp() {
        installViewer("com.tencent.mobileqq", "mqq");
        checkActivities();
        start();

        // This scheme shows the chooser with the app named on its positive button, and the link is
        // started unchanged.
        assertTrue(open("mqq://im/chat?chat_type=wpa&uin=1"));
        assertEquals("使用QQ打开", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("mqq://im/chat?chat_type=wpa&uin=1", nextStarted().getDataString());
    }

    @Test
    public void webAuthorisationLoadsAndItsCallbackIsLetThroughOnce() {
        start();
        // The redirect_uri points back to the portal, and the callback carries the matching state
        // value.
        String authorize = "https://api.weibo.com/oauth2/authorize?client_id=1"
                + "&redirect_uri=https%3A%2F%2Fwww.portal.example%2Flogin&state=s1";
        String callback = "https://www.portal.example/login?code=c1&state=s1";

        assertTrue(open(authorize));
        assertEquals(authorize, shadowOf(webView).getLastLoadedUrl());
        // The first time the client is asked about the callback it returns false, so the WebView
        // loads it; the second time it handles the link and loads it itself.
        assertFalse(open(callback));
        assertTrue(open(callback));
        assertEquals(callback, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherSchemeGoesToItsAppOrOffersACopy() {
        installViewer("com.taobao.taobao", "tbopen");
        checkActivities();
        start();

        // An installed app's scheme is started directly, without a dialog.
        assertTrue(open("tbopen://m.taobao.com/tbopen/index.html?h5Url=x"));
        assertEquals("tbopen://m.taobao.com/tbopen/index.html?h5Url=x", nextStarted().getDataString());

        // With activity checks on and no app for this scheme, the start fails and a dialog offers
        // a copy; its negative button copies the link.
        assertTrue(open("kwai://work?id=2"));
        assertEquals("无法打开链接", dialogTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("kwai://work?id=2", clipboard());
    }
}
