/*
 * Reading-streak card that adds a Sunday-to-Saturday row of day icons to the base card. The icons
 * for the streak's days, ending today, are enabled and numbered in order, and the day labels come
 * from the app locale. Its intro replaces the base slide-in: the text and the day table rise in
 * turn, then the numbered icons flip in while their text fades from transparent to black.
 * initIcons fills rotateAnimViews during bind, after super has only registered the pre-draw hook,
 * so the list is ready when the hook reads it.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Infeed that informs the user about the reading streak progress
 */

public class ReadingStreakInFeed extends InFeedItem {

    /**
     * Sunday-first, matching Calendar's DAY_OF_WEEK order (1 is Sunday) and the getShortWeekdays
     * indices shifted by one.
     */
    private static final int[] textsResourceIds = new int[]{R.id.sundayTxt,
            R.id.mondayTxt,
            R.id.tuesdayTxt,
            R.id.wednesdayTxt,
            R.id.thursdayTxt,
            R.id.fridayTxt,
            R.id.saturdayTxt,
    };
    /**
     * Same Sunday-first order as textsResourceIds. initIcons indexes the icons by day of week
     * minus one.
     */
    private static final int[] iconsResourceIds = new int[]{R.id.sunday,
            R.id.monday,
            R.id.tuesday,
            R.id.wednesday,
            R.id.thursday,
            R.id.friday,
            R.id.saturday,
    };
    /**
     * Icons enabled for the streak, in streak order. The list is rebuilt on every bind and read by
     * both intro-animation hooks.
     */
    private List<View> rotateAnimViews;

    private void initIcons(ViewHolder viewHolder) {
        Calendar calendar = Calendar.getInstance();

        int nextDay = calendar.get(Calendar.DAY_OF_WEEK) + 1;

        // Counts back daysSoFar days from tomorrow; for example Tuesday (3) with 4 days so far
        // gives 0, which becomes 7 (Saturday) after the wrap.
        int firstDay = nextDay - inFeed.details.daysSoFar;

        // A loop rather than a single addition, so streaks longer than a week still wrap into 1 to
        // 7. For example, Tuesday with 10 days gives -6, then 1 (Sunday).
        while (firstDay <= 0) {
            firstDay = firstDay + 7;
        }

        //day is index based 0, Sunday - Saturday
        firstDay = firstDay - 1;

        // Clears all seven icons first, because a recycled holder can still show a previous bind's
        // streak.
        for (int i = 0; i < textsResourceIds.length; i++) {
            viewHolder.icons[i].setEnabled(false);
            viewHolder.icons[i].setText("");
        }

        rotateAnimViews = new ArrayList<>();

        // Marks daysSoFar consecutive days from firstDay, wrapping with j % 7 and capped at seven
        // icons. For example, firstDay 6 with 4 days marks indices 6, 0, 1 and 2, labelled 1 to 4.
        // With 0 days nothing is enabled.
        for (int i = 1, j = firstDay; i <= 7 && j < firstDay + inFeed.details.daysSoFar; i++, j++) {
            int index = j % 7;

            TextView view = viewHolder.icons[index];
            view.setEnabled(true);

            rotateAnimViews.add(view);

            view.setText("" + i);
        }
    }

    /**
     * initializes the day names
     */
    private void initDaysTexts(ViewHolder viewHolder) {
        //get day names
        Locale locale = LocaleManager.getInstance().getAppLocale();

        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        // getShortWeekdays returns eight entries: index 0 is unused and 1 to 7 run Sunday to
        // Saturday, hence i + 1.
        String[] days = symbols.getShortWeekdays();

        for (int i = 0; i < textsResourceIds.length; i++) {
            TextView textView = viewHolder.texts[i];
            textView.setText(days[i + 1]);
        }
    }

    public ReadingStreakInFeed(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    public int getType() {
        return INFEED_READING_STREAK;
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_reading_title, inFeed.details.daysSoFar);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(R.string.infeed_reading_desc,
                inFeed.details.totalDaysToCompleteStreak,
                inFeed.details.streakBonusPoints);
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown", EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Days so far", inFeed.details.daysSoFar),
                EventParameter.from("Items read today", inFeed.details.itemsReadToday),
                EventParameter.from("Days so far", inFeed.details.daysSoFar),
                EventParameter.from("Items per day required for streak", inFeed.details.itemsPerDayRequiredForStreak),
                EventParameter.from("Total days to complete streak", inFeed.details.totalDaysToCompleteStreak));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.list_infeed_reading_streak;
    }

    @Override
    protected void onBackgroundAnimationAboutToStart(View rootView) {
        // Here only the text and the day table slide, so onBackgroundAnimationEnd reads two
        // entries. The streak icons are turned away at -180 degrees with transparent text so they
        // can flip into view.
        animatedViews = new ArrayList<>();
        animatedViews.add(rootView.findViewById(R.id.text));
        animatedViews.add(rootView.findViewById(R.id.table));

        for (View view : animatedViews) {
            if (view != null) {
                ViewCompat.setTranslationY(view, rootView.getHeight());
            }
        }

        for(View view : rotateAnimViews) {
            if(view != null) {
                ViewCompat.setRotationY(view, -180);

                if(view instanceof TextView) {
                    ((TextView) view).setTextColor(Color.TRANSPARENT);
                }
            }
        }
    }

    @Override
    protected void onBackgroundAnimationEnd(View backView) {
        AnimatorSet animator = new AnimatorSet();

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(animatedViews.get(0), "translationY", 0).
                setDuration(500);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(animatedViews.get(1), "translationY", 0).
                setDuration(500);

        // The builder stays anchored on anim1, so the table and every icon animator start when
        // anim1 ends, each after its own delay.
        AnimatorSet.Builder builder = animator.play(anim1).before(anim2);

        // anim1's start delay is the default 0, so minStartDelay is 500 and startDelay is 0. Each
        // icon flips for 800 ms starting 500 ms after the text lands, as the table finishes, and
        // its text fades to black starting 800 ms after the text lands, 300 ms into the flip. All
        // icons share these delays and move together.
        long minStartDelay = anim1.getStartDelay() + anim1.getDuration();

        long startDelay = anim1.getStartDelay();

        long duration = 800;

        for(View view : rotateAnimViews) {
            if(view == null) {
                continue;
            }
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(view, "RotationY", -180, 0).
                    setDuration(duration);
            anim3.setStartDelay(minStartDelay + startDelay);

            ObjectAnimator anim4 = ObjectAnimator.ofObject(view, "textColor",
                    new ArgbEvaluator(), Color.TRANSPARENT, Color.BLACK).
                    setDuration(duration);
            anim4.setStartDelay(startDelay + duration);

            builder.before(anim4).before(anim3);
        }

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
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

        animator.start();
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int i) {
        super.onBindViewHolder(context, holder, i);
        ViewHolder viewHolder = (ViewHolder) holder;
        initIcons(viewHolder);
        initDaysTexts(viewHolder);
    }

    @Override
    public boolean canBeShown() {
        long lastShown = SharedPreference.readLong(impKey(), 0);

        // A card that was never shown is shown now. This rule replaces the base one, so the
        // support check and the 12-hour window do not apply here.
        if(lastShown == 0) {
            return true;
        }

        long currentTime = System.currentTimeMillis();

        double difference = currentTime - lastShown;

        double minutes = difference / 60000.0;

        // Otherwise shown once per calendar day, decided by comparing the date of the last
        // impression with today's.
        if(minutes <= 5.0) {
            return true;
        }

        // Dates are compared in the default time zone, so 23:50 and 00:10 the next day count as
        // different days although only 20 minutes apart. The year check separates equal
        // day-of-year numbers in different years.
        Date d1 = new Date(lastShown);
        Date dNow  = new Date(currentTime);

        Calendar now = Calendar.getInstance();

        //show it again if it was last shown on another day
        now.setTime(d1);
        int lastShownDayOfYear = now.get(Calendar.DAY_OF_YEAR);
        int lastShownYear = now.get(Calendar.YEAR);

        //current day
        now.setTime(dNow);
        int currentDayOfYear = now.get(Calendar.DAY_OF_YEAR);
        int currentYear = now.get(Calendar.YEAR);

        return lastShownDayOfYear != currentDayOfYear || lastShownYear != currentYear;
    }

    @Override
    public int getViewType(int listMode) {
        // A view type of its own keeps these rows in a separate RecyclerView recycling pool from
        // the general in-feed rows.
        return Constants.ViewTypes.IN_FEED_GENERAL_READING_STREAK;
    }

    public static class ViewHolder extends BaseInFeedViewHolder {
        /**
         * Both arrays follow the Sunday-first id arrays, so index 0 is Sunday.
         */
        TextView[] texts = new TextView[7];
        TextView[] icons = new TextView[7];

        public ViewHolder(View itemView) {
            super(itemView);

            for (int i = 0; i < 7; i++) {
                icons[i] = itemView.findViewById(iconsResourceIds[i]);
                texts[i] = itemView.findViewById(textsResourceIds[i]);
            }
        }
    }

}
