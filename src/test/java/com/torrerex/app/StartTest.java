/*
 * Checks how MainActivity starts. From the launcher it loads the home page with the top bar hidden
 * and enables JavaScript and DOM storage with an interface named Android. Its lifecycle pauses and
 * destroys the WebView along with the activity, and a load_url extra loads that page instead of
 * the home page. launcherIntent() is also what ScreenTestBase.start() uses.
 */
package com.torrerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Intent launcherIntent() {
        // MAIN with the LAUNCHER category, as the home screen sends it.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void launcherStartLoadsHomePageWithTopBarHidden() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);

        assertEquals("https://www.portal.example", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.topBar).getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        // setup() runs up to resume, so the WebView's onResume is expected to have run already.
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // Taking the lifecycle down to destroy checks that the WebView is paused and destroyed
        // together with the activity.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void loadUrlExtraLoadsThatPage() {
        // The same extra the top bar's back button puts on its restart intent.
        Intent intent = launcherIntent().putExtra("load_url", "https://www.portal.example/888-2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);

        assertEquals("https://www.portal.example/888-2", shadowOf(webView).getLastLoadedUrl());
    }
}
