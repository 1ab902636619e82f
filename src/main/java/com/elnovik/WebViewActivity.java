package com.elnovik;

import android.os.Bundle;

import com.elnovik.fragments.WebViewFragment;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.UIUtils;

/**
 * Shows an article's page in the app (extras uri, title and associatedSource) through
 * WebViewFragment.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        UIUtils.initToolbar(this, getToolbar(), 0, true);
        String source = getIntent().getStringExtra("associatedSource");
        setTitle(source != null ? source : getIntent().getStringExtra("title"));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.webview_container, WebViewFragment.getInstance(getIntent().getStringExtra("uri")))
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Off Wi-Fi the fragment does not load the page by itself; its view exists by now.
        if (savedInstanceState == null && !NetworkUtil.isUsingWifi(this)) {
            ((WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_container)).loadUrl();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
