/*
 * Shows a three-step rating prompt in a RecyclerView list and sends the user to the app's store
 * page, to a feedback screen, or away. A static state is shared by every instance and kept for the
 * life of the process, and it starts at the initial step. The first tap on either button moves it
 * to the rate or feedback step and rebinds the same holder, so the title and button labels are
 * re-read from the new state. A second tap records engagement and, except when the store page
 * opens, broadcasts a request to remove this item type.
 */
package com.elnovik.grow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class RateUsItem extends GrowItem {
    /**
     * Defaults to 0, the initial step, and only the click listeners in initViews change it, so
     * every instance shows the same step.
     */
    private static int mCurrentState;

    private static int STATE_INITIAL = 0;
    private static int STATE_RATE_APP = 1;
    private static int STATE_FEEDBACK = 2;

    @Override
    public boolean canBeShown() {
        return false;
    }

    @Override
    public void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position) {
        // Each adapter bind counts an impression, but the rebinds initViews does after a state
        // change do not pass through here, so they add none.
        recordImpression();
        final ViewHolder viewHolder = (ViewHolder) holder;
        initViews(context, viewHolder);
    }

    @Override
    public void init(Context context) {
        return;
    }

    @Override
    public int getViewType(int listMode) {
        // List mode 1 gets view type 201, every other list mode 200.
        return listMode == 1 ? Constants.ViewTypes.RATE_US_COLLAPSED : Constants.ViewTypes.RATE_US;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup root;
        public TextView title;
        public TextView leftAction;
        public TextView rightAction;

        public ViewHolder(View view) {
            super(view);
            root = (ViewGroup) view;
            title = view.findViewById(R.id.title);
            leftAction = view.findViewById(R.id.left);
            rightAction = view.findViewById(R.id.right);
        }
    }

    @Override
    public String getKey() {
        return "rate_us";
    }

    @Override
    public int getType() {
        return RATE_US;
    }

    /**
     * Called again from its own listeners: it resets the text and replaces both listeners against
     * the current state, so the holder shows the next step without the adapter rebinding it.
     */
    private void initViews(final Context context, final ViewHolder holder) {
        holder.title.setText(getTitle(context));
        holder.rightAction.setText(getRightAction(context));
        holder.leftAction.setText(getLeftAction(context));

        holder.rightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the initial step the right button (very_much) leads to the rate step rather
                // than acting.
                if (mCurrentState == STATE_INITIAL) {
                    mCurrentState = STATE_RATE_APP;
                    initViews(context, holder);
                } else {
                    if (mCurrentState == STATE_RATE_APP) {
                        recordEngagement();
                        // When the store page opens the item stays in the list; it is removed only
                        // when no activity can handle the URL, after a short toast.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtilities.getAppURL(context))));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(context, "Play store not installed on this phone.", Toast.LENGTH_SHORT).show();
                            remove(context);
                        }
                    }

                    // In the feedback step the feedback screen is started and the item removed
                    // right after, so it does not come back when the user returns.
                    if (mCurrentState == STATE_FEEDBACK) {
                        recordEngagement();
                        context.startActivity(new Intent(context, SendFeedbackActivity.class));
                        remove(context);
                    }
                }

            }
        });

        holder.leftAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left in the initial step (could_be_better) leads to feedback; in either later
                // step left (no_tnx) records engagement and removes the item without opening
                // anything.
                if (mCurrentState == STATE_INITIAL) {
                    mCurrentState = STATE_FEEDBACK;
                    initViews(context, holder);
                } else {
                    recordEngagement();
                    remove(context);
                }
            }
        });
    }

    /**
     * The local broadcast reaches only receivers in this process; the grow_item_type extra tells
     * them which item to drop.
     */
    private void remove(Context context) {
        Intent intent = new Intent("event_remove_gi");
        intent.putExtra("grow_item_type", RATE_US);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * State 0 gives very_much and could_be_better; state 1 or 2 gives sure and no_tnx.
     */
    private String getRightAction(Context context) {
        return (mCurrentState == STATE_RATE_APP ||
                mCurrentState == STATE_FEEDBACK) ? context.getString(R.string.sure) : context.getString(R.string.very_much);
    }

    private String getLeftAction(Context context) {
        return (mCurrentState == STATE_RATE_APP ||
                mCurrentState == STATE_FEEDBACK) ? context.getString(R.string.no_tnx) : context.getString(R.string.could_be_better);
    }

    /**
     * State 1 asks for a rating and state 2 for feedback; state 0 fills the app name into the
     * enjoying string.
     */
    private String getTitle(Context context) {
        return (mCurrentState == STATE_RATE_APP) ? context.getString(R.string.mind_rate_us) :
                (mCurrentState == STATE_FEEDBACK) ? context.getString(R.string.care_feedback) : context.getString(R.string.enjoying, context.getString(R.string.app_name));
    }

    @Override
    protected void logAnalyticEvent() {
        // The type is read at log time, so state 2 logs Feedback and state 0 or 1 logs Rate us.
        AnalyticsManager.log("Rate us item engaged",
                new EventParameter[]{EventParameter.from("Type", mCurrentState == STATE_FEEDBACK ? "Feedback" : "Rate us")});
    }
}
