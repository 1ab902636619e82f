/*
 * Shows a swipeable tutorial for creating a profile, with a page indicator. It has three pages
 * when the user is logged in and four otherwise, the last of these being a login page. The Smart
 * Lock and comments listeners are registered in onStart. They are removed in onStop, together with
 * any pending delayed callback. When a Smart Lock save ends, with or without an error, the
 * activity closes itself and opens the user profile after 500 ms. onActionClicked does the same at
 * once.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.fragments.LoginFragment;
import com.elnovik.fragments.ProfileTutorialFragment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

public class CreateUserProfileActivity extends AppCompatActivity {
	private ImageView mAvatar;
	private Toolbar mToolbar;
	private ViewPager mPager;
	private ImageView mProfileBackground;
	/**
	 * Runs on the main looper and only carries the delayed profile navigation.
	 */
	private Handler handler;
	/**
	 * Read once in onCreate. The adapter's page count and page 2 read this field, not the
	 * constructor argument.
	 */
	private boolean isLoggedIn;

	private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
		@Override public void onLoginIdentityChosen(LoginIdentity identity, boolean usingSmartLock) {
			super.onLoginIdentityChosen(identity, usingSmartLock);
		}
	};

	/**
	 * Only action 1 is handled. State 11 shows a toast but still continues to the profile. State 12
	 * stays on this screen.
	 */
	private SmartLockHelper.SmartLockListener smartLockListener = (action, state) -> {
		if (action == SmartLockHelper.ACTION_SAVE) {
			if (state == SmartLockHelper.STATE_FINISH_ERROR) {
				Toast.makeText(this, R.string.error_save_smartlock, Toast.LENGTH_LONG).show();
			}
			if (state != SmartLockHelper.STATE_PENDING_RESULT) {
				startUserProfileActivity();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_profile);

		handler = new Handler(Looper.getMainLooper());

		mToolbar = getToolbar();
		setSupportActionBar(mToolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		isLoggedIn = CommentsManager.isLoggedIn();
		mAvatar = findViewById(R.id.avatar);
		mProfileBackground = findViewById(R.id.profile_bg);
		mProfileBackground.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.OVERLAY);

		mPager = findViewById(R.id.pager);
		mPager.setAdapter(new CreateProfileAdapter(getSupportFragmentManager(), isLoggedIn));
		// In right-to-left layouts the pager starts at its last index, which getItem maps back to
		// page 0. For example, with 4 pages, index 3 gives 4 - 1 - 3 = 0.
		if(CommonUtilities.isRTL()){
			mPager.setCurrentItem(mPager.getAdapter().getCount()-1);
		}
		CirclePageIndicator indicator = findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
	}

	/**
	 * Looks up the toolbar only once and caches it.
	 */
	protected Toolbar getToolbar() {
		if (mToolbar == null) {
			mToolbar = findViewById(R.id.toolbar);
			if (mToolbar != null) {
				setSupportActionBar(mToolbar);
			}
		}
		return mToolbar;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Waits 500 ms, finishes this screen and then starts the profile. onStop drops the callback if
	 * the screen stops before then.
	 */
	public void startUserProfileActivity() {
		handler.postDelayed(() -> {
			overridePendingTransition(R.anim.slide_in_from_right_animation, R.anim.slide_out_to_right_animation);
			finish();
			startActivity(CommonUtilities.generateUserProfileIntent(this));
		}, 500);

	}

	@Override
	protected void onStart() {
		super.onStart();
		SmartLockHelper.addListener(smartLockListener);
		CommentsManager.getInstance(this).addListener(commentsListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		CommentsManager.getInstance(this).removeListener(commentsListener);
		SmartLockHelper.removeListener(smartLockListener);

		// Passing null removes every pending callback, including a queued profile navigation.
		handler.removeCallbacksAndMessages(null);
	}

	public void loadAvatar() {
		ImageLoader loader = new ImageLoader(this);
		loader.loadUserAvatar(mAvatar);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Sign-in results delivered to this activity are handed on to SocialManager.
		SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	private class CreateProfileAdapter extends FragmentPagerAdapter {

		public CreateProfileAdapter(FragmentManager fm, boolean isLoggedIn) {
			super(fm);
		}

		/**
		 * Page 3 (LoginFragment) can only be reached when logged out, because getCount is 3 when
		 * logged in. When logged in, page 2 also gets the "take me to profile" action text.
		 */
		@Override
		public Fragment getItem(int position) {

			if (CommonUtilities.isRTL()){
				position = this.getCount() - 1 - position;
			}

			switch (position) {

				case 0:

					final String title1 = getString(R.string.create_profile_tut1_title);
					final String desc1 = getString(R.string.create_profile_tut1_desc);
					final int[] icon1 = {R.drawable.notification_empty_state_icon};

					return ProfileTutorialFragment.newInstance(title1, desc1, icon1);

				case 1:

					final String title2 = getString(R.string.create_profile_tut2_title);
					final String desc2 = getString(R.string.create_profile_tut2_desc, CommonUtilities.getShortAppName(getApplicationContext()));
					final int[] icon2 = {R.drawable.reputation_activation_icon};
					return ProfileTutorialFragment.newInstance(title2, desc2, icon2);

				case 2:

					final String title3 = getString(R.string.create_profile_tut3_title);
					final String desc3 = getString(R.string.create_profile_tut3_desc);
					final int[] icon3 = {R.drawable.badges_activation_icon};
					if (isLoggedIn) {
						return ProfileTutorialFragment.newInstance(title3, desc3, getString(R.string.take_me_to_user_profile), icon3);
					}
					return ProfileTutorialFragment.newInstance(title3, desc3, icon3);

				case 3:
					return new LoginFragment();

				default:

					final String title4 = getString(R.string.create_profile_tut3_title);
					final String desc4 = getString(R.string.create_profile_tut3_desc);
					final int[] icon4 = {R.drawable.badges_activation_icon};
					return ProfileTutorialFragment.newInstance(title4, desc4, icon4);

			}
		}

		@Override
		public int getCount() {
			return isLoggedIn ? 3 : 4;
		}
	}

	/**
	 * Has the View-parameter signature used by layout click handlers. It starts the profile at
	 * once and then finishes.
	 */
	public void onActionClicked(View view) {
		startActivity(CommonUtilities.generateUserProfileIntent(this));
		overridePendingTransition(R.anim.slide_in_from_right_animation, R.anim.slide_out_to_right_animation);
		finish();
	}
}
