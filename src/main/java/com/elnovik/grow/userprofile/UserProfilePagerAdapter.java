/*
 * Supplies the three profile tabs, reputation, badges and posts, to a ViewPager. In right-to-left
 * layouts both the title array and the mapping from position to fragment are reversed, so each
 * title stays paired with its own page.
 */
package com.elnovik.grow.userprofile;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

public class UserProfilePagerAdapter extends FragmentPagerAdapter {

    private final CharSequence[] titles;
    private boolean isCurrentUser;
    private String displayName;

    public UserProfilePagerAdapter(Context context, FragmentManager fm, String displayName, boolean isCurrentUser) {
        super(fm);
        // The titles are built in left-to-right order and then passed through
        // CommonUtilities.reverse when isRTL is true.
        this.titles = new String[]{context.getResources().getString(R.string.reputation),
                context.getResources().getString(R.string.badges),
                context.getResources().getString(R.string.posts)};

        if (CommonUtilities.isRTL()) {
            CommonUtilities.reverse(titles);
        }
        this.isCurrentUser = isCurrentUser;
        this.displayName = displayName;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {

        // This must mirror the title order. In RTL, position 0 has the posts title and returns
        // UserPostsFragment, and position 2 has the reputation title and returns
        // PointsBreakDownFragment. Only the badges page receives displayName and isCurrentUser.
        if (CommonUtilities.isRTL()) {
            if (position == 0) {
                return new UserPostsFragment();
            } else if (position == 1) {
                return new BadgesFragment().newInstance(displayName, isCurrentUser);
            } else {
                return new PointsBreakDownFragment();
            }

        } else {
            if (position == 0) {
                return new PointsBreakDownFragment();
            } else if (position == 1) {
                return new BadgesFragment().newInstance(displayName, isCurrentUser);
            } else {
                return new UserPostsFragment();
            }
        }
    }

    @Override
    public int getCount() {
        // Matches the length of titles. Adding a tab means changing the array, both branches of
        // getItem and this count.
        return 3;
    }
}
