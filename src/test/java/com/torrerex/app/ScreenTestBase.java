/*
 * Shared setup for the screen tests. start() creates MainActivity from the launcher intent and
 * keeps the WebView with the client objects the activity registered, so tests can call their
 * callbacks directly. The helpers read results through Robolectric shadows: the latest dialog, the
 * latest toast, the next started intent and the clipboard. press() and idle() run the main looper
 * so that posted work happens. start() must run before any instance helper, and installs and
 * checkActivities() belong before it.
 */
package com.torrerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** MainActivity started as the launcher starts it; the test plays the WebView's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    /**
     * Set by start(); null until it runs.
     */
    MainActivity activity;
    WebView webView;
    /**
     * The client objects MainActivity registered on the WebView, read back from its shadow.
     */
    WebViewClient client;
    WebChromeClient chrome;

    void start() {
        // windowFocusChanged(true) gives the window focus, as on a device once the screen is
        // shown.
        activity = Robolectric.buildActivity(MainActivity.class, StartTest.launcherIntent())
                .setup().windowFocusChanged(true).get();
        webView = activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
        // The page loaded at start is added to the shadow's history, so history begins with that
        // one page.
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
    }

    /** A link the page opens, as the WebView asks the client about it. */
    boolean open(String url) {
        // True when the activity handled the link itself, false when the WebView should load it.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    /** A link the WebView loads: it asks the client, then the page enters its history. */
    void visit(String url) {
        open(url);
        shadowOf(webView).pushEntryToHistory(url);
    }

    /** startActivity fails for an intent that no installed activity takes, as on a device. */
    static void checkActivities() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** An installed app whose activity takes ACTION_VIEW for the scheme. */
    static void installViewer(String packageName, String scheme) {
        // Any activity name works here; resolution depends on the VIEW filter, and the DEFAULT
        // category is what implicit startActivity intents must match.
        ComponentName component = new ComponentName(packageName, packageName + ".ViewActivity");
        packages().addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages().addIntentFilterForActivity(component, filter);
    }

    static AlertDialog dialog() {
        // The latest dialog shown, or null if none was shown; earlier dialogs are not checked.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling for zero time runs whatever the click posted to the main looper that is already
        // due, before the test checks results.
        idle(Duration.ZERO);
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    Intent nextStarted() {
        // Takes the oldest started intent not yet read; null when none is queued.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns the text of the primary clip's first item.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
