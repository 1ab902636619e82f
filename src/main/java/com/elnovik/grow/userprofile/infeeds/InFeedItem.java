/*
 * Abstract base for profile cards shown inside a list feed. Each subclass supplies its title,
 * description, type and analytics event. This class binds the shared text, records every
 * impression and decides visibility from the stored last-shown time. The first bind of each card
 * type plays an intro animation: a pre-draw hook hides the content below the card, a scale
 * animation repeats once per entry of animationColors to sweep colours over the background, and
 * after the last colour the content slides back up. init must run before binding so the colours
 * exist, and create picks the subclass from the feed's type string.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.GrowItem;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Base class for displaying infeeds
 */

public abstract class InFeedItem extends GrowItem {

    private static final String TAG = InFeedItem.class.getCanonicalName();
    /**
     * Keyed by getType(). A type gets an entry once any item of that type starts its intro, so the
     * intro plays once per type while the class stays loaded, not once per item.
     */
    private static SparseArray<Boolean> animatedTypes = new SparseArray<>();
    /**
     * Shared by all items and rewritten by every init call. The last entry is the resting
     * background colour, which the non-animated bind path also uses.
     */
    private static int[] animationColors;
    final InFeed inFeed;
    /**
     * True from animate until the content slide-in ends or is cancelled, which stops a second
     * animate call from adding another pre-draw hook.
     */
    boolean animating;
    /**
     * Views hidden before the colour sweep and slid back after it. The base version expects image,
     * text and action at indices 0, 1 and 2.
     */
    ArrayList<View> animatedViews;
    boolean shouldAnimate;
    private LayoutInflater inflater;
    /**
     * Index into animationColors of the colour the front view is growing in. It is advanced on
     * each repeat of the sweep and reset to 0 at the start and at the end.
     */
    private int colorIndex;
    UserProfile userProfile;
    Badge badge;

    InFeedItem(UserProfile userProfile, InFeed inFeed) {
        this.userProfile = userProfile;
        this.inFeed = inFeed;
    }

    /**
     * Calls the inherited no-argument recordImpression, then sends an app-local broadcast tagged
     * with this item's type so receivers in the same process learn the card was shown.
     */
    private void recordImpression(Context context) {
        recordImpression();
        Intent intent = new Intent("event_infeed_seen");
        intent.putExtra("type", getType());

        LocalBroadcastManager.getInstance(context).
                sendBroadcast(intent);
    }

    protected int getLayoutResourceId() {
        return R.layout.list_infeed_general;
    }

    @Override
    public String getKey() {
        // Items are keyed by the feed's type string, so two items of the same type share a key.
        return inFeed.infeedType;
    }

    @Override
    public boolean canBeShown() {
        if(!UserProfileManager.isSupported()) {
            return false;
        }

        // The default of 0 when nothing is stored makes the difference huge, so a never-shown card
        // passes the 12-hour rule.
        long lastShown = SharedPreference.readLong(impKey(), 0);

        double difference = System.currentTimeMillis() - lastShown;

        double minutes = difference / 60000.0;
        double hours = difference / 3600000.0;


        // Visible if last seen at most 5 minutes ago or at least 12 hours ago. For example, 3
        // minutes ago gives true, 2 hours ago gives false and 13 hours ago gives true.
        if(minutes <= 5.0) {
            return true;
        }

        if (hours >= 12.0) {
            return true;
        }

        return false;
    }

    @Override
    public void init(Context context) {
        inflater = LayoutInflater.from(context);
        // Order matters to the sweep: indices 0 and 1 are the passing colours and index 2 is the
        // final one.
        animationColors = new int[3];
        animationColors[0] = ContextCompat.getColor(context, R.color.infeed_background_anim1);
        animationColors[1] = ContextCompat.getColor(context, R.color.infeed_background_anim2);
        animationColors[2] = ContextCompat.getColor(context, R.color.infeed_default);
    }

    protected void animate(final View view) {
        if(!animating) {
            animating = true;

            final View frontView = view.findViewById(R.id.container);

            // Runs the setup on the next draw, after layout, when rootView.getHeight() is known
            // for pushing content off the card. The listener removes itself so the setup runs
            // once, and returning true lets that frame draw.
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);

                    colorIndex = 0;

                    // Collapses the front layer so the first scale run grows it from nothing.
                    frontView.setScaleY(0);

                    onBackgroundAnimationAboutToStart(view);

                    getBackgroundAnimator(view, frontView).start();

                    return true;
                }
            });
        }
    }

    private ValueAnimator getBackgroundAnimator(final View backView, final View frontView) {
        ValueAnimator animator = ObjectAnimator.ofFloat(frontView, "scaleY", 0, 1).
                setDuration(500);

        animator.setStartDelay(500);
        // With three colours the repeat count is 2, so the 500 ms scale-up runs three times after
        // a 500 ms start delay.
        animator.setRepeatCount(animationColors.length - 1);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after a cancel. The index check means the content
                // slide-in only follows a sweep that reached the last colour.
                if(colorIndex == animationColors.length - 1) {
                    colorIndex = 0;
                    backView.setBackgroundDrawable(null);
                    onBackgroundAnimationEnd(backView);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Each repeat moves the previous front colour to the back and restarts the front
                // scale-up in the next colour. Repeat one paints the back in colour 0 and the
                // front in colour 1; repeat two paints the back in colour 1 and the front in
                // colour 2. The clamp keeps the index in range if repeats outnumber colours.
                ColorDrawable backDrawable = new ColorDrawable();

                backDrawable.setColor(animationColors[colorIndex]);

                backView.setBackgroundDrawable(backDrawable);

                colorIndex++;

                if(colorIndex >= animationColors.length) {
                    colorIndex = animationColors.length - 1;
                }

                ColorDrawable frontDrawable = new ColorDrawable();
                frontDrawable.setColor(animationColors[colorIndex]);

                frontView.setBackgroundDrawable(frontDrawable);
            }
        });

        return animator;
    }

    protected void onBackgroundAnimationAboutToStart(View rootView) {
        animatedViews = new ArrayList<>();
        // onBackgroundAnimationEnd reads indices 0, 1 and 2 as image, text and action, so this
        // order must match. Each view is moved down by the root's height, placing it below the
        // visible card, and views the layout lacks are skipped here.
        animatedViews.add(rootView.findViewById(R.id.image));
        animatedViews.add(rootView.findViewById(R.id.text));
        animatedViews.add(rootView.findViewById(R.id.action));

        for(View view : animatedViews) {
            if(view != null) {
                ViewCompat.setTranslationY(view, rootView.getHeight());
            }
        }
    }

    protected void onBackgroundAnimationEnd(View backView) {
        AnimatorSet animator = new AnimatorSet();

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(animatedViews.get(0), "translationY", 0).
                setDuration(300);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(animatedViews.get(1), "translationY", 0).
                setDuration(300);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(animatedViews.get(2), "translationY", 0).
                setDuration(300);

        // Image, text and action rise back to their laid-out place one after another, 900 ms in
        // total, under the set's interpolator.
        animator.playSequentially(anim1, anim2, anim3);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the flag lets a later animate call on this item run again.
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.start();
    }

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.IN_FEED_GENERAL;
    }

    /**
     * return the next badge to be unlocked
     */
    public static Badge getNextUpdateBadge(final UserProfile userProfile) {
        // Works on a copy so the profile's badge list is untouched. Returns null when there are no
        // badges or when none of them can show points.
        if(userProfile.badges == null || userProfile.badges.isEmpty()) {
            return null;
        }

        ArrayList<Badge> list = new ArrayList<>(userProfile.badges);

        Iterator<Badge> it = list.iterator();

        while(it.hasNext()) {
            if(!it.next().canShowPoints()) {
                it.remove();
            }
        }

        if(list.isEmpty()) {
            return null;
        }

        // Sorts by ascending getProgress and returns the first, which is the badge with the
        // smallest progress; for progresses 0.8, 0.2 and 0.5 the 0.2 badge is returned. The
        // comparator returns the sign of the float difference, because casting it to int would
        // turn a gap such as 0.2 into 0.
        Collections.sort(list, new Comparator<Badge>() {
            @Override
            public int compare(Badge badge, Badge badge2) {
                float p1 = badge.getProgress(userProfile);
                float p2 = badge2.getProgress(userProfile);

                float diff = p1 - p2;

                if(diff == 0) {
                    return 0;
                }

                if(diff < 0) {
                    return -1;
                }

                return 1;
            }
        });

        return list.get(0);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int i) {
        BaseInFeedViewHolder viewHolder = (BaseInFeedViewHolder) holder;

        // Every bind records an impression and logs the analytics event, not just the first bind.
        recordImpression(context);

        // A missing entry means this type has not animated yet. The type is marked before
        // animating, so later binds, including rebinds of the same row, take the static path.
        shouldAnimate = animatedTypes.get(getType()) == null;

        if(shouldAnimate) {
            animatedTypes.put(getType(), false);

            animate(viewHolder.root);
        } else {
            // Without the intro, the card appears directly in its final background colour.
            viewHolder.container.setBackgroundColor(animationColors[animationColors.length - 1]);
        }

        logAnalyticEvent();

        viewHolder.text.setText(UIUtils.getTitleSubtitleSpannable(getTitle(context), getDescription(context),
                true, 1.5f));
    }

    abstract String getTitle(Context context);
    abstract String getDescription(Context context);

    /**
     * factory method to create an infeeditem based on inFeed type
     */
    public static InFeedItem create(UserProfile userProfile, InFeed inFeed) {
        // Maps each known type string to its subclass and returns null for any other string, so
        // callers must check the result. NextBadgeInFeedItem is not built here; it has its own
        // three-argument constructor that takes a badge.
        if(InFeed.TYPE_TOTAL_POINTS.equals(inFeed.infeedType)) {
            return new TotalPointInFeedItem(userProfile, inFeed);
        }
        if(InFeed.TYPE_TAGGING.equals(inFeed.infeedType)) {
            return new TaggingInFeedItem(userProfile, inFeed);
        }
        if(InFeed.TYPE_READING_IN_PROGRESS.equals(inFeed.infeedType)) {
            return new ReadingStreakInFeed(userProfile, inFeed);
        }
        if(InFeed.TYPE_UPVOTES.equals(inFeed.infeedType)) {
            return new UpvotesInFeedItem(userProfile, inFeed);
        }
        if(InFeed.TYPE_READING_COMPLETE.equals(inFeed.infeedType)) {
            return new ReadingStreakCompleteFeedItem(userProfile, inFeed);
        }
        return null;
    }

    public static class BaseInFeedViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup root;
        public TextView text;
        public TextView action;
        public ImageView image;
        public ViewGroup container;


        public BaseInFeedViewHolder(View itemView) {
            super(itemView);
            // The item view itself must be a ViewGroup. The other fields are looked up by id and
            // stay null where a layout lacks that id.
            root = (ViewGroup) itemView;
            container = itemView.findViewById(R.id.container);
            action = itemView.findViewById(R.id.action);
            text = itemView.findViewById(R.id.text);
            image = itemView.findViewById(R.id.image);
        }
    }

}
