/*
 * Feed card that promotes the invite challenge. On bind it records an impression, sets its title
 * and an optional custom description from the invite manager's config, and opens the invite dialog
 * when the action view is tapped. A static flag shared by all instances lets the entrance
 * animation run on only one bind in the process. Whether the card appears is decided by canBeShown
 * from stored preferences and the session count, and the card reports a fixed feed position of 0.
 */
package com.elnovik.grow.massiveinvite;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.fragments.MassiveInviteDialog;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

public class MassiveInvitePromoter extends GrowItem {

    /**
     * Static, so it is shared by every instance and stays true for the rest of the process once
     * set. Rebinding or recycling the card never replays the animation.
     */
    private static boolean playedAnimation;

    @Override
    public int getType() {
        return MASSIVE_INVITE_PROMOTER;
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        // The cast assumes the adapter created this class's ViewHolder for this item's view type.
        ViewHolder viewHolder = (ViewHolder) holder;
        recordImpression();
        AnalyticsManager.log("Invite challenge promotion shown");
        // Side padding is 0 in collapse mode and 8 otherwise; UIUtils.setSidePadding decides how
        // that number is applied.
        int padding = UIUtils.isCollapseMode(context) ? 0 : 8;
        UIUtils.setSidePadding(viewHolder.root, padding);

        viewHolder.title.setText(context.getString(R.string.massive_promoter_title, context.getString(R.string.app_name)));

        // Config may be null. It is captured as final, so the click listener below uses the
        // snapshot taken at bind time. With no non-empty custom message, desc keeps whatever text
        // it already has.
        final MassiveInviteManager.Config config = MassiveInviteManager.getInstance(context).getConfig();
        if (config != null && !TextUtils.isEmpty(config.customMessage)) {
            viewHolder.desc.setText(config.customMessage);
        }

        viewHolder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (config != null) {
                    // Stores the config's join-by value under "mi_last_jd" before the dialog
                    // opens; this is skipped when there is no config.
                    SharedPreference.writeLong("mi_last_jd", config.allowedToJoinBy);
                }
                // The cast requires the bind context to be an AppCompatActivity. The card's key is
                // reused as the dialog's fragment tag.
                new MassiveInviteDialog().show(((AppCompatActivity) context).getSupportFragmentManager(), MassiveInvitePromoter.this.getKey());
            }
        });

        // The flag is set before the animation starts, so a rebind during the animation does not
        // start a second one.
        if (!playedAnimation) {
            playedAnimation = true;
            playAnimation(viewHolder);
        }
    }

    private void playAnimation(final ViewHolder holder) {
        ViewTreeObserver observer = holder.root.getViewTreeObserver();
        // Waits for the next pre-draw pass so the views are measured; the starting offsets below
        // depend on their heights.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first so the setup runs once; otherwise every frame
                // would reset the offsets and restart the animators.
                holder.root.getViewTreeObserver().removeOnPreDrawListener(this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Transient state keeps the row from being recycled while it animates. It is
                    // cleared by the end action of the action button's animator.
                    holder.root.setHasTransientState(true);
                }
                // Starting offsets: the illustration sits below by its own height, the logo and
                // remove-ads icon sit above by the card height, and the action button sits below
                // by the card height. For example, on a 300px card the logo starts at -300 and
                // slides to 0.
                ViewCompat.setTranslationY(holder.friendsIllustration, holder.friendsIllustration.getHeight());
                ViewCompat.setTranslationY(holder.logo, -holder.root.getHeight());
                ViewCompat.setTranslationY(holder.action, holder.root.getHeight());
                ViewCompat.setTranslationY(holder.removeAds, -holder.root.getHeight());
                holder.friendsIllustration.animate()
                        .setDuration(600)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationY(CommonUtilities.getSizeInDp(holder.root.getContext(), 10)).start();

                holder.logo.animate().setStartDelay(300).setDuration(500).translationY(0).start();
                holder.removeAds.animate().setStartDelay(400).setDuration(500).translationY(0).start();
                // The shadow fades in alongside the illustration over the same 600ms.
                ObjectAnimator.ofFloat(holder.shadow, View.ALPHA, 0.0f, 1.0f).setDuration(600).start();

                // Title and description pop in from zero scale, 200ms apart.
                holder.title.setScaleX(0);
                holder.title.setScaleY(0);
                holder.title.animate().scaleX(1).scaleY(1).setStartDelay(400).setDuration(500)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();

                holder.desc.setScaleX(0);
                holder.desc.setScaleY(0);
                holder.desc.animate().scaleX(1).scaleY(1).setStartDelay(600).setDuration(500)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();

                // The action button ends last: it starts at 800ms and finishes at 1300ms. The
                // others finish at 600 (illustration, shadow), 800 (logo), 900 (remove-ads, title)
                // and 1100 (desc), so its end action is the right place to clear transient state.
                ViewPropertyAnimator animator = holder.action.animate().setStartDelay(800).setDuration(500)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Release the transient state once the last animation ends
                    animator.withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            holder.root.setHasTransientState(false);
                        }
                    });
                }
                animator.start();
                // Returning true lets the current frame draw with the offsets just applied.
                return true;
            }
        });
    }

    @Override
    public boolean canBeShown() {
        // A millisecond timestamp compared with the current time; the default 0 means the card was
        // never hidden.
        final long hiddenUntil = SharedPreference.readLong("mi_not_interested", 0L);
        final int sessions = GrowManager.getSessionCount();
        final boolean hasEngaged = SharedPreference.readBoolean(engKey(), false);
        // All four conditions must hold. For example, on the first session (count 1) the card is
        // never shown.
        return !hasEngaged &&
                MassiveInviteManager.isSupported() &&
                sessions > 1 &&
                System.currentTimeMillis() > hiddenUntil;
    }

    @Override
    protected void logAnalyticEvent() {
        //No events
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean hasFlexiblePosition() {
        // Not flexible: the card reports feed position 0 below.
        return false;
    }

    @Override
    public int getFeedPosition() {
        return 0;
    }

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.MASSIVE_INVITE_PROMOTER;
    }

    @Override
    public String getKey() {
        // Also used as the invite dialog's fragment tag.
        return "invite_promoter";
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView friendsIllustration;
        ImageView logo;
        TextView title;
        TextView desc;
        View action;
        ImageView removeAds;
        ImageView shadow;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.title);
            desc = itemView.findViewById(R.id.desc);
            action = itemView.findViewById(R.id.action);
            logo = itemView.findViewById(R.id.logo);
            removeAds = itemView.findViewById(R.id.remove_ads_icon);
            friendsIllustration = itemView.findViewById(R.id.friends_illustration);
            shadow = itemView.findViewById(R.id.shadow);
        }
    }
}
