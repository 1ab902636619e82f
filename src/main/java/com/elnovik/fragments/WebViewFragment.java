/*
 * Hosts a WebView that loads a given URL with an extra Referer header, reports load progress in a
 * toast, and drives previous, next, refresh and share menu items. The instance is retained across
 * configuration changes, so onCreateView destroys any WebView left from an earlier view before
 * binding the new one. The first load happens only on Wi-Fi, unless saved state is restored. A
 * later loadUrl() call blanks the view and sets clearHistory; the chrome client clears history
 * once progress reaches 100 and resets the flag. Until then setImageAlpha keeps both navigation
 * arrows disabled, and it ignores menu items that are still null.
 */
package com.elnovik.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.RelatedItems;
import com.elnovik.share.ShareLogic;
import com.elnovik.utilities.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends Fragment {

    Map<String, String> extraHeaders;
    private WebView mWebView;
    private Toast toast;
    private String progress;
    private String source;
    private String url;
    private String title;
    private RelatedItems item;
    private boolean clearHistory;

    int enabledAlpha = 255;
    int disabledAlpha = 100;

    private MenuItem previous, next, refresh, share;

    public static WebViewFragment getInstance(String url) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle extras = new Bundle();
        extras.putString("item_url", url);
        webViewFragment.setArguments(extras);
        return webViewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        url = getArguments().getString("item_url");
        extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "http://www.portal.example/");
        // progress is still unset at this point; the single Toast is reused and its text is
        // replaced on each progress callback.
        toast = Toast.makeText(getActivity(), progress, Toast.LENGTH_SHORT);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        // Because of setRetainInstance the field can still point to the WebView of a destroyed
        // view, which must be released before the new one is bound.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = view.findViewById(R.id.webView);
        setUpWebView();
        // Restoring saved state takes precedence; otherwise nothing loads off Wi-Fi, and the page
        // stays blank until loadUrl() is called.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            if (!TextUtils.isEmpty(url)) {
                if (NetworkUtil.isUsingWifi(getActivity())) {
                    mWebView.loadUrl(url, extraHeaders);
                }
            }
        }
        return view;
    }

    private void setUpWebView() {
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Passing true clears the disk cache too, so every new view starts without cached
        // resources.
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(true);
        // Every navigation is reissued with extraHeaders so the Referer also follows links, and
        // returning true tells the WebView the load was already handled.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url, extraHeaders);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Navigation state changes when a page starts and finishes, so the arrow icons are
                // refreshed at both points.
                setImageAlpha();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setImageAlpha();
                super.onPageFinished(view, url);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Destruction is postponed by the zoom-controls timeout plus one second, and the Handler
        // posts to the looper of the thread that calls onDestroy. The runnable nulls the field, so
        // later calls find no WebView.
        long duration = ViewConfiguration.getZoomControlsTimeout();
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.destroy();
                    mWebView = null;
                }
            }
        }, duration + 1000);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The toast is nulled here and is created only in onCreate, so no progress toasts appear
        // after a stop unless the fragment is created again.
        cancelToast();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the bundle that onCreateView later passes to
        // restoreState.
        mWebView.saveState(outState);
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // A hidden fragment shows no toast; a progress of 42, for example, is shown as "42%".
            if (toast != null && !isHidden()) {
                progress = newProgress + "%";
                toast.setText(progress);
                toast.show();
            }
            setImageAlpha();
            // Clears history only after the new page finishes, so the back list starts at that
            // page and the blank page loaded by clearWebView is not kept.
            if (newProgress == 100 && clearHistory) {
                mWebView.clearHistory();
                clearHistory = false;
            }
        }
    }

    /**
     * Dims the icon for 300 ms as press feedback, then restores full alpha on the main thread.
     */
    private void showPressedState(final MenuItem item) {
        item.getIcon().setAlpha(disabledAlpha);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                item.getIcon().setAlpha(enabledAlpha);
            }
        }, 300);

    }

    /**
     * Only stores the address; nothing is fetched until loadUrl() runs.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A null item is ignored and the previous url, title and source stay in place; title is what
     * the share action sends.
     */
    public void setItem(RelatedItems item) {
        if (item != null) {
            this.item = item;
            this.url = item.getUri();
            this.title = item.getTitle();
            this.source = item.getAssociatedSource();
        }
    }

    public RelatedItems getItem() {
        return item;
    }

    /**
     * Skips reloading when the current entry already holds url.
     */
    public void loadUrl() {
        if (mWebView != null && !getLastLoadedUrl().equals(url)) {
            // Stops the current load and blanks the view before setting the flag, so the arrows
            // stay disabled until the new page completes.
            mWebView.stopLoading();
            clearWebView();
            clearHistory = true;
            mWebView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * An arrow is enabled only when the WebView can move that way and no history clear is pending,
     * for example canGoBack true with clearHistory true still leaves previous disabled.
     */
    public void setImageAlpha() {
        if (mWebView != null) {
            if (previous != null) {
                if (mWebView.canGoBack() && !clearHistory) {
                    previous.setEnabled(true);
                    previous.getIcon().setAlpha(enabledAlpha);
                } else {
                    previous.setEnabled(false);
                    previous.getIcon().setAlpha(disabledAlpha);
                }
            }
            if (next != null) {
                if (mWebView.canGoForward() && !clearHistory) {
                    next.setEnabled(true);
                    next.getIcon().setAlpha(enabledAlpha);
                } else {
                    next.setEnabled(false);
                    next.getIcon().setAlpha(disabledAlpha);
                }
            }
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_webview_activity, menu);
        previous = menu.findItem(R.id.actionPrevious);
        next = menu.findItem(R.id.actionNext);
        refresh = menu.findItem(R.id.actionRefresh);
        share = menu.findItem(R.id.actionShare);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Previous and Next log and move only when the WebView can go that way, but the menu event
        // is consumed either way.
        int i = item.getItemId();
        if (i == R.id.actionPrevious) {
            if (mWebView.canGoBack()) {
                AnalyticsManager.log("Back button pressed in webview");
                mWebView.goBack();
            }
            return true;
        } else if (i == R.id.actionNext) {
            if (mWebView.canGoForward()) {
                AnalyticsManager.log("Forward button pressed in webview");
                mWebView.goForward();
            }
            return true;
        } else if (i == R.id.actionRefresh) {
            showPressedState(refresh);
            mWebView.reload();
            return true;
        } else if (i == R.id.actionShare) {
            showPressedState(share);
            EventParameter fromParam = EventParameter.from("Shared from", "WebView");
            EventParameter typeParam = EventParameter.from("Item type", "Article");
            EventParameter networkParam = EventParameter
                    .from("Social Network", "By Share List(Uncertain)");
            // Shares the current url and the title last set by setItem, passing the menu item id
            // along with three analytics parameters.
            new ShareLogic(getActivity(), url, title, i).share(fromParam, typeParam,
                    networkParam);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void clearWebView() {
        if (mWebView == null) {
            return;
        }
        // Below API 18 the deprecated clearView blanks the page; newer levels load about:blank
        // instead.
        if (Build.VERSION.SDK_INT < 18) {
            //noinspection deprecation
            mWebView.clearView();
        } else {
            mWebView.loadUrl("about:blank");
        }
        mWebView.clearHistory();
        mWebView.stopLoading();
        // false clears only the in-memory cache and leaves disk files, unlike the full clear done
        // in setUpWebView.
        mWebView.clearCache(false);
    }

    /**
     * Returns the URL at the current history index, or "" when there is no history.
     */
    private String getLastLoadedUrl() {
        String finalUrl = "";
        if (mWebView != null && mWebView.copyBackForwardList() != null) {
            WebBackForwardList mBackForwardList = mWebView.copyBackForwardList();
            if (mBackForwardList.getSize() > 0) {
                // The current index is where back and forward moves have left the list, for
                // example 1 after one step back in a three-entry list.
                int currentIndex = mBackForwardList.getCurrentIndex();
                // If getItemAtIndex returns null the method returns "".
                int goBackToHere = currentIndex;
                WebHistoryItem item = mBackForwardList.getItemAtIndex(goBackToHere);
                if (item != null && item.getUrl() != null) {
                    finalUrl = item.getUrl();
                }
            }
        }
        return finalUrl;
    }

}
