/*
 * Launches a fresh HomeActivity before each test and finds its WebView. The tests then check the
 * start state, how the WebViewClient handles mailto, tel and web links through both overloads, the
 * home button, and how back walks the page history. Each getNextStartedActivity call consumes the
 * next recorded intent, so every assertion reads the intent that the link just before it produced.
 */
package com.pi.cfcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bugsnag.android.Bugsnag;
import com.pi.cfcr.home.HomeActivity;
import com.pi.cfcr.logging.BugsnagTree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import timber.log.Timber;

/**
 * The app's start and the station's website, from HomeActivity as the host launches it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * A page other than the start page, so a navigation to it can be told apart from the home URL.
     */
    private static final String NEWS = "https://station.example/news";

    private HomeActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        webView = activity.findViewById(R.id.ftw_webDisplay);
    }

    @Test
    public void startShowsThePlayerAndTheWebsite() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fp_playControl).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fp_pauseControl).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fp_volumeControl).getVisibility());
        assertEquals(BuildConfig.SITE_URL, webView.getUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // By the time the activity is created, the application instance is set, Bugsnag has
        // started and the last planted Timber tree is a BugsnagTree.
        assertSame(RuntimeEnvironment.getApplication(), CFCRApplication.getInstance());
        assertTrue(Bugsnag.isStarted());
        assertTrue(Timber.forest().get(Timber.treeCount() - 1) instanceof BugsnagTree);
    }

    @Test
    public void linksOpenMailAndPhoneAppsOrLoadInTheWebView() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // True means the client handled the link itself by starting an activity instead of loading
        // it; the next line shows that activity was sent with ACTION_SENDTO.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:studio@station.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // The return value is not checked for a web link; the test only requires the web view to
        // end up on it.
        client.shouldOverrideUrlLoading(webView, NEWS);
        assertEquals(NEWS, webView.getUrl());

        // Pressing the home button takes the web view from NEWS back to SITE_URL.
        activity.findViewById(R.id.ftw_home_button).performClick();
        assertEquals(BuildConfig.SITE_URL, webView.getUrl());

        // A web link from a subframe returns false and leaves the main page on SITE_URL, while a
        // tel link from a frame is still handed to the dialer.
        assertFalse(client.shouldOverrideUrlLoading(webView, frameRequest(NEWS)));
        assertEquals(BuildConfig.SITE_URL, webView.getUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, frameRequest("tel:5550100")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // No app resolves from here on, as on a device without a mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Even when no activity resolves, a mailto link still returns true and the failed start
        // does not escape the client, so the link is never loaded in the web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:studio@station.example"));
    }

    /** A navigation inside a frame of the page, such as an embedded widget. */
    private static WebResourceRequest frameRequest(String url) {
        // Because isForMainFrame returns false, the client treats the request as coming from a
        // subframe.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void backWalksTheSiteHistoryThenLeaves() {
        // Robolectric's WebView keeps no history of its own loads: the test gives it two pages.
        shadowOf(webView).pushEntryToHistory(BuildConfig.SITE_URL);
        shadowOf(webView).pushEntryToHistory(NEWS);

        // The first back press pops NEWS and lands on SITE_URL without finishing the activity. The
        // second finds no earlier page, so HomeActivity falls back to the default behavior, which
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(BuildConfig.SITE_URL, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
