/*
 * Shows the site at BuildConfig.SITE_URL in a WebView with JavaScript and zoom enabled, and gives
 * it a home button that reloads that address. Links go through CustomWebViewClient. canGoBack and
 * goBack let the host walk the WebView history, but they read the field that onCreateView sets, so
 * the host may call them only after the view has been created.
 */
package com.pi.cfcr.home.webdisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pi.cfcr.BuildConfig;
import com.pi.cfcr.R;

public class WebsiteFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_website, container, false);

        this.webView = v.findViewById(R.id.ftw_webDisplay);
        setupWebview(this.webView);

        this.webView.loadUrl(BuildConfig.SITE_URL);

        ImageView homeButton = v.findViewById(R.id.ftw_home_button);
        homeButton.setOnClickListener(this.homeClickListener);

        return v;
    }

    /**
     * The listener is built when the fragment is constructed, but it reads webView only at click
     * time, when onCreateView has already set it.
     */
    private final View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            webView.loadUrl(BuildConfig.SITE_URL);
        }
    };

    private void setupWebview(WebView webView) {
        webView.setWebViewClient(new CustomWebViewClient(getActivity()));
        webView.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport, this opens pages zoomed out so that their full width
        // fits the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
    }

    public boolean canGoBack() {
        return this.webView.canGoBack();
    }

    public void goBack() {
        this.webView.goBack();
    }
}
