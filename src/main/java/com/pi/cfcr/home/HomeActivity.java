package com.pi.cfcr.home;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.pi.cfcr.R;
import com.pi.cfcr.home.webdisplay.WebsiteFragment;

/**
 * The app's start: shows the player controls above the station's website.
 */
public class HomeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }

    /**
     * Walks back the site's history while it has one, and only then leaves the app.
     */
    @Override
    public void onBackPressed() {
        // The fragment lookup can give null, so a missing or detached website falls through to the
        // normal back behaviour instead of throwing.
        WebsiteFragment website = (WebsiteFragment) getSupportFragmentManager().findFragmentById(R.id.home_website);
        if (website != null && website.canGoBack()) {
            website.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
