/*
 * Shows the user's invite challenge progress as a feed item: installs obtained, installs still
 * needed, a countdown to the end of the user's window, and an invite button. Config and status are
 * reread from the shared MassiveInviteManager on each check and bind, so the item reflects the
 * latest fetch. canBeShown limits it to a supported locale and a challenge that is joined, not won
 * and not expired. Tapping the button opens the invite flow and broadcasts a request to remove
 * this item type from the feed.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowItem;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

import java.util.concurrent.TimeUnit;

public class MassiveInviteProgress extends GrowItem {

    private final MassiveInviteManager mgr;
    private MassiveInviteManager.Config config;
    private MassiveInviteManager.Status status;

    public MassiveInviteProgress(Context context) {
        mgr = MassiveInviteManager.getInstance(context);
    }

    @Override
    public void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position) {
        // The impression is recorded before the null check, so a bind without config or status
        // still counts one.
        recordImpression();
        status = mgr.getStatus();
        config = mgr.getConfig();
        if (config == null || status == null) return;

        // Remaining is requiredInstalls minus installs obtained: 5 required and 2 obtained logs 3.
        // The value is not clamped, so it goes negative once the target is passed.
        AnalyticsManager.log("Invite challenge progress shown",
                EventParameter.from("Friends already installed", status.numInstallsObtained),

                EventParameter.from("Friends remaining to win",
                        config.requiredInstalls - status.numInstallsObtained)

        );

        updateUI(context, (ViewHolder) holder);
    }

    /**
     * Shown only when the locale is supported, the user has joined (entryDate > 0), has not won,
     * and the time window has not run out.
     */
    @Override
    public boolean canBeShown() {
        if (!MassiveInviteManager.isSupported()) return false;
        status = mgr.getStatus();
        config = mgr.getConfig();
        return status != null && status.entryDate > 0
                && !mgr.hasWonChallenge() && !mgr.hasTimeExpired();
    }

    @Override
    protected void logAnalyticEvent() {

    }

    @Override
    public int getType() {
        return MASSIVE_INVITE_PROGRESS;
    }

    @Override
    public String getKey() {
        return "invite_progress";
    }

    @Override
    public void init(Context context) {

    }

    private void updateUI(final Context context, ViewHolder viewHolder) {

        // No side padding in collapse mode, 8 otherwise.
        int collapsePadding = UIUtils.isCollapseMode(context) ? 0 : 8;
        UIUtils.setSidePadding(viewHolder.root, collapsePadding);

        // The listener is set before the null check below, so the button works even with no data
        // loaded. The context must be an Activity because sendInvite starts an activity for
        // result.
        viewHolder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mgr.sendInvite((Activity) context);

                Intent intent = new Intent("event_remove_gi");
                intent.putExtra("grow_item_type", MASSIVE_INVITE_PROGRESS);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        if (status == null || config == null) return;
        viewHolder.title.setText(
                context.getString(R.string.massive_progress_dialog_title, status.numInstallsObtained
                        , (config.requiredInstalls - status.numInstallsObtained)
                ));
        // A zero entry date is set to now on the same status object the manager holds, so the
        // countdown starts from a full window.
        if (status.entryDate == 0) status.entryDate = System.currentTimeMillis();
        // Example: 7 days adds 604,800,000 ms to the entry date. The tick listener reads this base
        // back as a wall-clock end time.
        long endTime = status.entryDate + TimeUnit.DAYS.toMillis(config.daysGivenToComplete);
        viewHolder.chronometer.setBase(endTime);
        viewHolder.chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener
                () {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Splits the remaining milliseconds into days, hours, minutes and seconds by
                // repeated division and remainder. Example: 90,061,000 ms gives 1 day, 1 h, 1 min,
                // 1 s. Once the end time passes, delta is negative and the parts show as zero or
                // negative values.
                long delta = chronometer.getBase() - System.currentTimeMillis();

                long days = delta / TimeUnit.DAYS.toMillis(1);

                long temp = delta % TimeUnit.DAYS.toMillis(1);

                long hrs = temp / TimeUnit.HOURS.toMillis(1);

                temp = temp % TimeUnit.HOURS.toMillis(1);

                long min = temp / TimeUnit.MINUTES.toMillis(1);

                temp = temp % TimeUnit.MINUTES.toMillis(1);

                long sec = temp / TimeUnit.SECONDS.toMillis(1);

                SpannableStringBuilder builder = new SpannableStringBuilder();

                // remaining time, with smaller unit labels
                builder.append(String.format("%d", days));
                int start = builder.length();
                builder.append(context.getString(R.string.dayAgo, " "));
                // Each unit label shrinks to 40% of the text size while the numbers keep full
                // size; the span covers only the label appended since start.
                builder.setSpan(new RelativeSizeSpan(0.4f), start, builder.length(), Spanned
                        .SPAN_EXCLUSIVE_EXCLUSIVE);

                builder.append(String.format(" %d", hrs));
                start = builder.length();
                builder.append(context.getString(R.string.hrAgo, " "));
                builder.setSpan(new RelativeSizeSpan(0.4f), start, builder.length(), Spanned
                        .SPAN_EXCLUSIVE_EXCLUSIVE);

                builder.append(String.format(" %d", min));
                start = builder.length();
                builder.append(context.getString(R.string.minAgo, " "));
                builder.setSpan(new RelativeSizeSpan(0.4f), start, builder.length(), Spanned
                        .SPAN_EXCLUSIVE_EXCLUSIVE);

                builder.append(String.format(" %d", sec));
                start = builder.length();
                builder.append(context.getString(R.string.secAgo, " "));
                builder.setSpan(new RelativeSizeSpan(0.4f), start, builder.length(), Spanned
                        .SPAN_EXCLUSIVE_EXCLUSIVE);

                // On every tick this countdown replaces the chronometer's own elapsed-time text.
                viewHolder.chronometer.setText(builder);

            }
        });

        viewHolder.chronometer.start();
    }


    /**
     * Caches the layout's title, countdown, action button and root view so binding does not look
     * them up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        Chronometer chronometer;
        View action;
        View root;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            chronometer = itemView.findViewById(R.id.chronometer);
            title = itemView.findViewById(R.id.title);
            action = itemView.findViewById(R.id.action);
        }
    }

    /**
     * Pinned at feed position 0, with no flexible placement.
     */
    @Override
    public int getFeedPosition() {
        return 0;
    }

    @Override
    public boolean hasFlexiblePosition() {
        return false;
    }


    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.MASSIVE_INVITE_PROGRESS;
    }
}
