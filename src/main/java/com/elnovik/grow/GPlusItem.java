/*
 * Feed promotion card that shows a +1 button for the app's store page and a close icon. Both a
 * close click and a +1 click broadcast a local removal event carrying G_PLUS; a +1 click also
 * records engagement and starts the +1 intent for a result with PLUS_ONE_REQUEST_CODE. canBeShown
 * decides visibility from the stored impression and engagement data of this card and of the
 * rate-us card, plus the session count.
 */
package com.elnovik.grow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.plus.PlusOneButton;
import com.elnovik.R;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

public class GPlusItem extends GrowItem {

    public static final int PLUS_ONE_REQUEST_CODE = 5;

    @Override
    public void init(final Context context) {
    }

    @Override
    public int getType() {
        return G_PLUS;
    }

    @Override
    public int getViewType(int listMode) {
        if (listMode == 0)
            return Constants.ViewTypes.GPLUS;
        return Constants.ViewTypes.GPLUS_COLLAPSED;
    }

    @Override
    public void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position) {
        final ViewHolder gPlusHolder = (ViewHolder) holder;
        gPlusHolder.closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(context);
            }
        });
        gPlusHolder.plusOne.setSize(3);
        gPlusHolder.plusOne.initialize(getURL(context), new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent) {
                // Engagement is stored before the Activity is launched, so canBeShown turns false
                // even if no result comes back. The context must be an Activity, or the cast
                // fails.
                recordEngagement();
                ((Activity) context).startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
                remove(context);
            }
        });
        init(context);
    }

    private void remove(Context context) {
        Intent intent = new Intent("event_remove_gi");
        intent.putExtra("grow_item_type", G_PLUS);
        LocalBroadcastManager.getInstance(context).sendBroadcast((intent));
    }

    @Override
    public String getKey() {
        return "grow_gplus";
    }

    @Override
    public boolean canBeShown() {
        long impressionTime = SharedPreference.readLong(impKey(), 0);
        boolean hasEngaged = SharedPreference.readBoolean(engKey(), false);
        long currentTime = System.currentTimeMillis();

        // Both operands are integral, so this is whole days rounded down: 7.9 days gives 7, so the
        // > 7 test below needs at least 8 full days. With no stored impression the default 0 makes
        // the value very large.
        double daysSinceImpression = (currentTime - impressionTime) / (1000 * 60 * 60 * 24);

        GrowItem rateUsItem = new RateUsItem();
        boolean rateUsHasEngaged = SharedPreference.readBoolean(rateUsItem.engKey(), false);
        long rateUsImpressionTime = SharedPreference.readLong(rateUsItem.impKey(), 0);
        // Computed in doubles, so 7.5 days stays 7.5 and passes the > 7 test.
        double daysSinceRateUsShown = ((double) currentTime - (double) rateUsImpressionTime) / (1000.0 * 60 * 60 * 24);

        // The card shows only if the rate-us card was engaged, both cards were last shown over a
        // week ago, this card was never engaged, and at least GROW_ITEM_FREQUENCY sessions have
        // been counted.
        return (rateUsHasEngaged &&
                daysSinceRateUsShown > 7 &&
                daysSinceImpression > 7 &&
                !hasEngaged
                && GrowManager.getSessionCount() >= GrowManager.GROW_ITEM_FREQUENCY);
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("Google plus item engaged");
    }

    private String getURL(Context context) {
        return String.format("https://market.android.com/details?id=%1$s", context.getPackageName());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup root;
        public View closeIcon;
        public PlusOneButton plusOne;

        public ViewHolder(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView;
            plusOne = itemView.findViewById(R.id.plus_one_button);
            closeIcon = itemView.findViewById(R.id.close);
        }
    }
}
