/*
 * Hosts the three settings tabs (social, notifications, general) in a ViewPager tied to a
 * TabLayout. In right-to-left layouts the adapter reverses positions, so the social tab sits
 * rightmost, and the pager starts on the last position so that tab shows first. Both the back key
 * and the toolbar home button finish the activity.
 */
package com.elnovik.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

public class SettingsFragmentActivity extends ActionBarFragmentActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_tab_fragment);
        setUpActionBarSeettings();
        initViews();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.white_alpha),
                ContextCompat.getColor(this, R.color.white));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));
        viewPager.setAdapter(new SettingsTabsPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // 1 is TabLayout.MODE_FIXED, so the three tabs share the width instead of scrolling.
        tabLayout.setTabMode(1);
        ViewCompat.setElevation(tabLayout,
                getResources().getDimension(R.dimen.default_elevation));
        ViewCompat.setElevation(getToolbar(),
                getResources().getDimension(R.dimen.default_elevation));

        if (CommonUtilities.isRTL()) {
            // In RTL mode the last position maps back to index 0, so the social tab is the one
            // shown first.
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the superclass back handling, so the activity always closes.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    private class SettingsTabsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are stored in left-to-right order, and their length sets the page count of 3.
         */
        private final String[] titles = new String[3];

        public SettingsTabsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            titles[0] = getString(R.string.settingsSocial);
            titles[1] = getString(R.string.settingsNotification);
            titles[2] = getString(R.string.settingsGeneral);
        }

        @Override
        public Fragment getItem(int position) {
            // Mirrors the position for RTL. For example, position 0 becomes 3 - 1 - 0 = 2, giving
            // GeneralSettingsFragment as the leftmost page.
            if (CommonUtilities.isRTL()) position = this.getCount() - 1 - position;
            switch(position){
                case 0 :
                    return new SocialSettingsFragment();

                case 1 :
                    return new NotificationSettingsFragment();

                case 2 :
                    return new GeneralSettingsFragment();

                // Any position outside 0 to 2 also gets the general tab.
                default: return new GeneralSettingsFragment();

            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same mirroring as getItem so each title stays matched to its fragment.
            if (CommonUtilities.isRTL()) position = this.getCount()-1-position;
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

    }
}
