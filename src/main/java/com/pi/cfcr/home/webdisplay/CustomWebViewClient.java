/*
 * Sends mailto and tel links to the device's mail or dialer app, and loads every other link in the
 * same WebView. The request-based callback lets navigations inside a sub-frame go ahead on their
 * own, except for mail and phone links. The older string-based callback gives every URL to
 * parseUrl. The hosting Activity is held weakly, so once it is gone, mail and phone links are
 * ignored.
 */
package com.pi.cfcr.home.webdisplay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class CustomWebViewClient extends WebViewClient {

    public static final String MAIL_TO = "mailto:";
    public static final String TEL = "tel:";

    /**
     * Held weakly so that the client does not keep a finished Activity alive;
     * startActivityWithAction checks for null before using it.
     */
    private final WeakReference<Activity> mActivityRef;

    public CustomWebViewClient(Activity activity) {
        super();
        mActivityRef = new WeakReference<>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // A frame of the page navigates inside itself; only its mailto and tel links are taken.
        if (!request.isForMainFrame() && !url.startsWith(MAIL_TO) && !url.startsWith(TEL)) {
            return false;
        }
        // Returning true cancels the WebView's own load. parseUrl then either hands the URI to
        // another app or starts the same load again through loadUrl.
        parseUrl(view, request.getUrl());
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This callback carries no frame information, so each URL is handled as a main-frame
        // navigation.
        parseUrl(view, Uri.parse(url));
        return true;
    }

    private void parseUrl(WebView view, Uri uri) {
        String url = uri.toString();
        if (url.startsWith(MAIL_TO)) {
            startActivityWithAction(uri, Intent.ACTION_SENDTO);
        } else if (url.startsWith(TEL)) {
            startActivityWithAction(uri, Intent.ACTION_DIAL);
        } else {
            view.loadUrl(url);
        }
    }

    private void startActivityWithAction(Uri uri, String action) {
        Activity activity = mActivityRef.get();
        if (activity != null) {
            try {
                activity.startActivity(new Intent(action, uri));
            } catch (ActivityNotFoundException e) {
                // With no mail or dialer app on the device, the link is dropped.
            }
        }
    }
}
