/*
 * Loads the URL from the launching intent in a WebView that fills the activity. When
 * CommonUtilities finds a YouTube id in it, the embed URL for that id with autoplay is loaded
 * instead.
 */
package com.elnovik.video;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.utilities.CommonUtilities;

/**
 * Plays a video item's page (extra VIDEO_URL) in a full-screen WebView; a YouTube watch link is
 * opened as its embedded player.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("VIDEO_URL");
        String youtubeId = CommonUtilities.extractYoutubeVideoID(url);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the autoplay request start playback without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps followed links inside this WebView rather than handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(TextUtils.isEmpty(youtubeId) ? url : "https://www.youtube.com/embed/" + youtubeId + "?autoplay=1");
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView and its page before the activity finishes tearing down.
        webView.destroy();
        super.onDestroy();
    }
}
