/*
 * Promotes the invite challenge and tracks it. MassiveInviteManager supplies the cached status and
 * config. If either is missing, updateUI starts a fetch task with this dialog as listener, and
 * onSuccess rereads both and redraws. With pending invites, the post-invite view runs a countdown
 * to entryDate plus daysGivenToComplete. Otherwise the pre-invite view shows the join deadline and
 * a not-interested button. The dismissed flag records how the user left, and it is logged by the
 * dismiss override or on the back key.
 */
package com.elnovik.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.tasks.EmptyTaskListener;
import com.elnovik.tasks.GetMassiveInviteStatusTask;
import com.elnovik.utilities.SharedPreference;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MassiveInviteDialog extends DialogFragment implements EmptyTaskListener
{
    public static final String TAG = MassiveInviteDialog.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        @SuppressLint("InflateParams")
        final View v = inflater.inflate(R.layout.dialog_massive_invite, null);

        // Either value may be null if not yet loaded; updateUI then fetches instead of drawing.
        status = MassiveInviteManager.getInstance(getContext()).getStatus();
        config = MassiveInviteManager.getInstance(getContext()).getConfig();

        title = v.findViewById(R.id.title);
        desc = v.findViewById(R.id.description);
        action = v.findViewById(R.id.action);
        remember = v.findViewById(R.id.remember);
        endDate = v.findViewById(R.id.end_date);
        notInterested = v.findViewById(R.id.not_interested);
        chronometer = v.findViewById(R.id.chronometer);
        close = v.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss() so the analytics call in the dismiss override logs true.
                dismissed = true;
                dismiss();
            }
        });

        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open after inviting; dismissed is reset to false so a later
                // back-key log shows an engaged user.
                MassiveInviteManager.getInstance(getActivity()).sendInvite(getActivity());
                dismissed = false;
                recordPromoterEngagement();
            }
        });

        updateUI();
        builder.setView(v);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // A back press cancels the Dialog itself without calling this fragment's dismiss
                // override, so it is logged here. Checking ACTION_UP logs one event per press, and
                // returning false lets the back key still close the dialog.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    AnalyticsManager.log("Invite challenge popup shown", EventParameter.from("Dismissed", dismissed));
                }
                return false;
            }
        });

        return builder.create();
    }

    /**
     * A new promoter is made on each call, so it holds nothing between engagements.
     */
    private void recordPromoterEngagement() {
        MassiveInvitePromoter promoter = new MassiveInvitePromoter();
        promoter.recordEngagement();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on each resume, which also restarts the countdown that onPause stopped, or
        // retries the fetch if data is still missing.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        chronometer.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a fetch that is still running so its listener does not act on a destroyed
        // dialog.
        if (task != null) {
            task.cancel(true);
        }
    }

    private void updateUI()
    {
        if (config != null && status != null) {
            // For example, numPendingInvites 0 gives the pre-invite view and 3 gives the
            // post-invite view; the count shows in the post-invite title.
            boolean hasPendingInvites = status.numPendingInvites > 0;
            if (hasPendingInvites) {
                updatePostInvite();
            } else {
                updateBeforeInvite();
            }
        } else {
            // Any earlier fetch is cancelled before a new one starts, so onDestroy cancels the only one left.
            if (task != null) {
                task.cancel(true);
            }
            task = MassiveInviteManager.getInstance(getContext()).fetchConfigAndStatus(this);
        }
    }

    private void updateBeforeInvite()
    {
        title.setText(getString(R.string.massive_dialog_title, getString(R.string.app_name)));
        // The format arguments, in order, are required installs, app name and days given to
        // complete.
        desc.setText(getString(R.string.massive_dialog_description, config.requiredInstalls, getString(R.string.app_name), config.daysGivenToComplete));
        remember.setVisibility(View.GONE);
        endDate.setVisibility(View.VISIBLE);

        // A short date style in the app's chosen locale, not the device default.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, (LocaleManager.getInstance().getAppLocale()));
        Date date = Calendar.getInstance().getTime();
        // The current time from Calendar is overwritten, so only config.allowedToJoinBy, in epoch
        // milliseconds, is shown.
        date.setTime(config.allowedToJoinBy);
        String formattedDate = format.format(date);
        endDate.setText(getString(R.string.massive_dialog_end_date, formattedDate));
        action.setBackgroundResource(R.drawable.round_rect_red);
        notInterested.setBackgroundResource(R.drawable.round_rect_red_stroke);
        notInterested.setVisibility(View.VISIBLE);
        notInterested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordPromoterEngagement();
                // Stores the join deadline under "mi_not_interested". The local "event_remove_gi"
                // broadcast names the promoter grow item type so receivers can remove that item.
                SharedPreference.writeLong("mi_not_interested", config.allowedToJoinBy);
                Intent i = new Intent("event_remove_gi");
                i.putExtra("grow_item_type", GrowItem.MASSIVE_INVITE_PROMOTER);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                dismissed = true;
                dismiss();
            }
        });
    }

    private void updatePostInvite()
    {
        action.setBackgroundResource(R.drawable.round_rect_red_stroke);
        notInterested.setVisibility(View.GONE);
        remember.setVisibility(View.VISIBLE);

        title.setText(getString(R.string.massive_dialog_title_post_invite, status.numPendingInvites, getString(R.string.app_name)));
        desc.setText(getString(R.string.massive_dialog_description_post_invite, config.requiredInstalls));
        action.setBackgroundResource(R.drawable.round_rect_red_stroke);
        action.setText(R.string.invite_more_friends);
        action.setTextColor(getResources().getColor(R.color.red));

        // A zero entry date is replaced with now in the status object held here, so the countdown
        // starts from this first display.
        if (status.entryDate == 0) {
            status.entryDate = System.currentTimeMillis();
        }

        // The base is a wall-clock deadline, not the elapsedRealtime value Chronometer uses
        // itself. updateChronometer replaces the text on each tick. For example, 7 days adds
        // 604800000 ms to entryDate.
        chronometer.setBase(status.entryDate + TimeUnit.DAYS.toMillis(config.daysGivenToComplete));
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                updateChronometer(chronometer);
            }
        });
        // The tick listener overrides the default text from the first tick, so the widget's own
        // elapsed format is not shown after that.
        chronometer.start();
        chronometer.setVisibility(View.VISIBLE);
    }

    public void updateChronometer(Chronometer chronometer) {
        // Despite the names, this is the time remaining: deadline minus now. For example, 90061000
        // ms is 1 day, 1 h, 1 min and 1 s. After the deadline the value is held at zero, so every
        // part shows zero.
        long elapsedMillis = Math.max(0, chronometer.getBase() - System.currentTimeMillis());

        // 24*60*60*1000 is 86400000, well within int range before it is widened to long. Each step
        // divides out one unit and keeps the remainder for the next.
        long elapsedDays = elapsedMillis / (24 * 60 * 60 * 1000);
        elapsedMillis = elapsedMillis % (24 * 60 * 60 * 1000);
        long elapsedHours = elapsedMillis / (60 * 60 * 1000);
        elapsedMillis = elapsedMillis % (60 * 60 * 1000);
        long elapsedMinutes = elapsedMillis / (60 * 1000);
        elapsedMillis = elapsedMillis % (60 * 1000);
        long elapsedSeconds = elapsedMillis / 1000;

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // Each number is appended at normal size. Each unit label is shrunk to 40% by a span
        // covering exactly that label, and the EXCLUSIVE_EXCLUSIVE flags keep later appends out of
        // the span.
        String dayisplay = String.format("%d", elapsedDays);
        stringBuilder.append(dayisplay);
        int startIndex = stringBuilder.length();
        stringBuilder.append(getString(R.string.dayAgo, " "));
        stringBuilder.setSpan(new RelativeSizeSpan(0.4f), startIndex, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The leading space separates the groups; only the day group has none.
        String hourDisplay = String.format(" %d", elapsedHours);

        stringBuilder.append(hourDisplay);
        startIndex = stringBuilder.length();
        stringBuilder.append(getString(R.string.hrAgo, " "));
        stringBuilder.setSpan(new RelativeSizeSpan(0.4f), startIndex, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String minisplay = String.format(" %d", elapsedMinutes);
        stringBuilder.append(minisplay);
        startIndex = stringBuilder.length();
        stringBuilder.append(getString(R.string.minAgo, " "));
        stringBuilder.setSpan(new RelativeSizeSpan(0.4f), startIndex, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String secondDisplay = String.format(" %d", elapsedSeconds);
        stringBuilder.append(secondDisplay);
        startIndex = stringBuilder.length();
        stringBuilder.append(getString(R.string.secAgo, " "));
        stringBuilder.setSpan(new RelativeSizeSpan(0.4f), startIndex, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Writes to the field; the tick listener is set on that same widget, so it matches the
        // parameter.
        this.chronometer.setText(stringBuilder);
    }

    MassiveInviteManager.Status status;
    MassiveInviteManager.Config config;

    private Chronometer chronometer;
    private TextView title;
    private TextView desc;
    private TextView action;
    private TextView remember;
    private TextView endDate;
    private TextView notInterested;

    private View close;
    /**
     * Kept so a later updateUI or onDestroy can cancel the fetch.
     */
    GetMassiveInviteStatusTask task;
    /**
     * Starts false; closing or not-interested sets it true, and sending an invite sets it false.
     */
    private boolean dismissed;

    @Override
    public void onSuccess() {
        // Rereads both values after the fetch; if either is still null, updateUI starts another
        // fetch.
        status = MassiveInviteManager.getInstance(getContext()).getStatus();
        config = MassiveInviteManager.getInstance(getContext()).getConfig();
        updateUI();
    }

    @Override
    public void onError() {

    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Logged after dismissing, for every path that goes through this method, using the flag's
        // value at that moment.
        AnalyticsManager.log("Invite challenge popup shown", EventParameter.from("Dismissed", dismissed));
    }
}
