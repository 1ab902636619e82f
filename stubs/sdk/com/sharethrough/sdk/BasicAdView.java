// Stand-in for the Sharethrough SDK, which Maven Central does not serve: the view a creative is
// shown in, laid out from the app's layout and view ids.
package com.sharethrough.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BasicAdView extends FrameLayout {
    private int titleViewId;
    private int advertiserViewId;

    public BasicAdView(Context context) {
        super(context);
    }

    public BasicAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareWithResourceIds(int layoutResourceId, int titleViewId, int descriptionViewId,
                                       int advertiserViewId, int thumbnailViewId, int optoutViewId,
                                       int brandLogoViewId, int slugViewId) {
        this.titleViewId = titleViewId;
        this.advertiserViewId = advertiserViewId;
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResourceId, this, true);
    }

    void showCreative(String title, String advertiser) {
        TextView titleView = findViewById(titleViewId);
        if (titleView != null) titleView.setText(title);
        TextView advertiserView = findViewById(advertiserViewId);
        if (advertiserView != null) advertiserView.setText(advertiser);
    }
}
