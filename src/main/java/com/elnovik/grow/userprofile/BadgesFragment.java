/*
 * Shows a profile's badges once the base class delivers profile data. Badges are filtered by
 * viewer, sorted with sortBadgesByLevel, grouped by type, and rendered as either a single badge
 * view or a swipeable pager with a circle indicator. Each badge image is produced by its own
 * CreateBadgeTask on the thread pool executor. The profile owner also sees descriptions, points
 * left and a subtitle chosen by the dusty count. Other viewers see only names and levels, with
 * unowned and dusty badges removed. In right-to-left layouts pager indexes are reversed.
 */
package com.elnovik.grow.userprofile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BadgesFragment extends BaseUserProfileFragment {

    private static final String ARG_PARAM1 = "displayName";
    private static final String ARG_PARAM2 = "isCurrentUser";

    private String displayName;
    private boolean isCurrentUser;
    private View emptyView;
    private LinearLayout badgesContainer;
    private TextView subtitleTextView;

    /**
     * Packs the display name and owner flag as arguments, which onCreate reads back so they
     * survive fragment recreation.
     */
    public BadgesFragment newInstance(String param1, boolean param2) {
        BadgesFragment fragment = new BadgesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putBoolean(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so state must travel
     * in the arguments.
     */
    public BadgesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments isCurrentUser stays false, so the fragment behaves as if another
        // user's profile is shown.
        if (getArguments() != null) {
            displayName = getArguments().getString(ARG_PARAM1);
            isCurrentUser = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_porfile_badges, container, false);
        emptyView = view.findViewById(R.id.empty_view);
        subtitleTextView = view.findViewById(R.id.subtitle);
        // The subtitle is only for the profile owner.
        if (!isCurrentUser) {
            subtitleTextView.setVisibility(View.GONE);
        }
        badgesContainer = view.findViewById(R.id.badge_container);
        return view;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();

        // With a null profile nothing changes, and the empty view keeps its layout visibility.
        if (userProfile != null) {
            // Filtering removes entries from userProfile.badges in place before the empty check. A
            // profile whose badges are all filtered out therefore shows the empty view.
            filterBadges();
            if (userProfile.badges.isEmpty()) {
                showEmptyView();
            } else {
                showBadges();
            }
        }
    }

    private void filterBadges() {
        // For other viewers, unowned (level 0) and dusty badges are dropped.
        if (!isCurrentUser) {
            Iterator<Badge> iterator = userProfile.badges.iterator();
            while (iterator.hasNext()) {
                Badge t = iterator.next();
                if (t.ownedLevel == 0 || t.dusty) {
                    iterator.remove();
                }
            }
        }
        // Superfan badges are dropped for every viewer when the manager disallows them for the
        // badge's subsystem.
        UserProfileManager upm = UserProfileManager.getInstance(getContext());
        Iterator<Badge> iterator = userProfile.badges.iterator();
        while (iterator.hasNext()) {
            Badge t = iterator.next();
            if (t.isSuperFan() && !upm.canShowSuperfanBadge(t.getSubsystem())) {
                iterator.remove();
            }
        }
    }

    private void showBadges() {
        emptyView.setVisibility(View.GONE);

        // Sorting comes first, so the type order collected below follows the sorted badge order.
        UserProfileManager.sortBadgesByLevel(userProfile);

        ArrayList<String> types = new ArrayList<>();
        for (Badge badge : userProfile.badges) {
            // Other viewers never see dusty rendering. For the owner, a superfan badge is dusty
            // only if it is owned and at least one non-superfan badge counts as dusty. countDusty
            // skips superfans, so this check does not depend on itself.
            if (!isCurrentUser) {
                badge.dusty = false;
            } else if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
                badge.dusty = countDusty(userProfile.badges) > 0 && badge.ownedLevel > 0;
            }

            // Types are kept in first-appearance order, and duplicates are skipped.
            if (!types.contains(badge.badgeType)) {
                types.add(badge.badgeType);
            }
        }

        // Cleared first because data can arrive more than once, from a broadcast and from state
        // restore, and views would otherwise stack up.
        badgesContainer.removeAllViews();
        for (String type : types) {
            addBadgesToContainer(UserProfileManager.groupBadgesByType(type, userProfile.badges));
        }

        // The subtitle depends on the dusty count: 0 gives the normal title with the app name,
        // equal to the badge count gives the all-dusty text, and anything else gives the partial
        // text. For example, 2 dusty out of 5 badges gives the partial text.
        int size = countDusty(userProfile.badges);
        if (size == 0) {
            subtitleTextView.setText(getString(R.string.badges_fragment_title, getString(R.string.app_name)));
        } else if (size == userProfile.badges.size()) {
            subtitleTextView.setText(R.string.badges_fragment_title_dusty_all);
        } else {
            subtitleTextView.setText(R.string.badges_fragment_title_dusty);
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Counts dusty non-superfan badges. A dusty reader badge counts only when isBadgeOfThisApp
     * accepts it.
     */
    private int countDusty(List<Badge> badges) {
        int count = 0;
        for (Badge b : badges) {
            //superfans are never counted
            if (!Badge.TYPE_SUPERFAN.equals(b.badgeType) &&
                    //other badges are counted if marked dusty, if a reading badge then from same site only
                    (b.dusty && (!Badge.TYPE_READER.equals(b.badgeType) || UserProfileManager.isBadgeOfThisApp(b)))) {
                count++;
            }
        }
        return count;
    }

    private void addBadgesToContainer(List<Badge> badges) {
        // A null or empty group adds nothing.
        if (badges == null || badges.isEmpty()) {
            return;
        }
        if (badges.size() == 1) {
            addSingleBadge(badges.get(0));
        } else {
            addBadgeGroup(badges);
        }
    }

    private void addBadgeGroup(final List<Badge> badges) {
        final ViewGroup groupView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.badges_view, badgesContainer, false);
        final ViewPager pager = groupView.findViewById(R.id.pager);
        final PagerAdapter adapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Maps pager pages to badges in reverse. With 3 badges, page 0 shows badge 2 and
                // page 2 shows badge 0.
                if (CommonUtilities.isRTL()) {
                    //if rtl view indexes should be reversed
                    position = getCount() - 1 - position;
                }
                ImageView badgeImage = new ImageView(getContext());
                final FrameLayout parent = new FrameLayout(getContext());
                FrameLayout.LayoutParams params;
                // Dusty badges span the full width and the rest wrap their content; both are
                // centred.
                if (badges.get(position).dusty) {
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                badgeImage.setLayoutParams(params);
                params.gravity = Gravity.CENTER;
                parent.addView(badgeImage);
                // Each page is wrapped in a FrameLayout that also serves as the page key, which
                // isViewFromObject matches by identity.
                container.addView(parent);
                CreateBadgeTask task = new CreateBadgeTask();
                task.init(badgeImage, userProfile, badges.get(position), isCurrentUser);
                // One task runs per instantiated page. The thread pool lets badge images render in
                // parallel instead of queuing on the serial default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return parent;
            }

            @Override
            public int getCount() {
                return badges.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        // Keeping every page alive means a swipe back does not destroy and rebuild a page and
        // start its image task again.
        pager.setOffscreenPageLimit(badges.size());
        pager.setAdapter(adapter);
        // In right-to-left layouts the pager starts on its last page, which maps to badge 0.
        if (CommonUtilities.isRTL()) {
            pager.setCurrentItem(adapter.getCount() - 1);
        }
        CirclePageIndicator indicator = groupView.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Uses the same reversal as instantiateItem, so the texts match the badge on
                // screen.
                if (CommonUtilities.isRTL()) {
                    position = adapter.getCount() - 1 - position;
                }
                initTexts(badges.get(position), groupView);
            }
        });
        // Badge 0 matches the starting page in both directions.
        initTexts(badges.get(0), groupView);
        badgesContainer.addView(groupView);
    }

    private void addSingleBadge(Badge badge) {
        View badgeView = LayoutInflater.from(getActivity()).inflate(R.layout.badge_view, badgesContainer, false);
        ImageView badgeImage = badgeView.findViewById(R.id.badge_image);
        initTexts(badge, badgeView);
        CreateBadgeTask task = new CreateBadgeTask();
        task.init(badgeImage, userProfile, badge, isCurrentUser);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        badgesContainer.addView(badgeView);
    }

    /**
     * Both badge layouts must contain badge_text1 to badge_text3; otherwise findViewById returns
     * null here.
     */
    private void initTexts(Badge badge, View view) {
        TextView title = view.findViewById(R.id.badge_text1);
        TextView desc = view.findViewById(R.id.badge_text2);
        TextView info = view.findViewById(R.id.badge_text3);
        title.setText(getBadgeTitle(badge));
        // Owners get the description and, when canShowPoints allows, a line with the points left
        // until the next update.
        if (isCurrentUser) {
            desc.setText(UserProfileManager.getBadgeDescription(getActivity(), badge));
            if (badge.canShowPoints()) {
                info.setVisibility(View.VISIBLE);
                info.setText(getString(R.string.next_update_in, badge.getTotalPointsLeft(userProfile)));
            } else {
                info.setVisibility(View.GONE);
            }
        } else {
            desc.setVisibility(View.GONE);
            info.setVisibility(View.GONE);
        }
    }

    /**
     * Superfan titles are the name alone. Other badges get the name, a space and the level text
     * for ownedLevel.
     */
    private String getBadgeTitle(Badge badge) {
        UserProfileManager manager = UserProfileManager.getInstance(getActivity());
        final String name = manager.getBadgeName(badge);
        if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
            return name;
        }
        final String level = manager.getBadgeLevel(badge.ownedLevel);
        return name.concat(" ").concat(level);
    }

}
