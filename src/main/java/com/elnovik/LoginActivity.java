/*
 * Shows one screen that either links the current anonymous commenting identity to Facebook,
 * Twitter or Google, or signs the user in through one of them. The mode comes from the
 * "login_activity_action_type" extra and picks a LoginDelegate that supplies every text and reacts
 * to every event. A tap on a network container goes to the delegate. If that network is already
 * logged in, the delegate calls CommentsManager at once. Otherwise it starts social.login, and
 * SocialManager's onLoggedIn callback later routes back through the delegate to CommentsManager.
 * CommentsManager results return through commentsListener to the same delegate, and all three
 * listeners registered in onCreate are removed in onDestroy.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity implements SocialManager.SocialListener,
		CommentTOSDialog.TOSDialogListener {
	/**
	 * ACTION_LINK is also the default when the intent's extras lack the action key.
	 */
	public static final int ACTION_LINK = 1, ACTION_SIGNUP = 2;
	/**
	 * Besides gating sign-in, this checkbox is the anchor view for the error and terms snackbars.
	 */
	private CheckBox TOSCheckBox;
	Toolbar mToolbar;
	ProgressBar progressBar;
	SocialManager socialManager;
	CommentsManager commentsManager;
	LoginDelegate delegate;

	/**
	 * Only action 1 is handled. State 11 shows a save-error toast and then still finishes, state 12
	 * keeps the screen open, and every other state finishes with RESULT_OK.
	 */
	private SmartLockHelper.SmartLockListener smartLockListener = new SmartLockHelper.SmartLockListener() {
		@Override
		public void onStateChanged(int action, int state) {
			if(action == SmartLockHelper.ACTION_SAVE) {
				if(state == SmartLockHelper.STATE_FINISH_ERROR)
					Toast.makeText(LoginActivity.this,R.string.error_save_smartlock,Toast.LENGTH_LONG).show();

				if(state != SmartLockHelper.STATE_PENDING_RESULT)
					doFinish();

			}
		}
	};

	/**
	 * Clears the spinner and reports RESULT_OK before closing; in this file it is reached only
	 * from the smart lock listener.
	 */
	public void doFinish(){
		progressBar.setVisibility(View.GONE);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Forwards login and link results to whichever delegate onCreate chose, so the two modes share
	 * one registered listener.
	 */
	CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
		@Override
		public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identities) {
			delegate.onLogin(isSilent, isRealLogin, identities);
		}

		@Override
		public void onIdentityLinked(String fromNetwork, String toNetwork) {
			delegate.onIdentityLinked(fromNetwork, toNetwork);
		}

		@Override
		public void onLoginIdentityChosen(LoginIdentity loginIdentity, boolean usingSmartLock) {
			super.onLoginIdentityChosen(loginIdentity, usingSmartLock);
		}

		@Override
		public void onError(int code, Object... extras) {
			super.onError(code, extras);
			Snackbar.make(TOSCheckBox, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
			// progressBar is assigned only after this listener is registered in onCreate, so an
			// early error could otherwise find it null.
			if(progressBar != null)
				progressBar.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_account);
		int act = getIntent().getExtras().getInt("login_activity_action_type", ACTION_LINK);

		// The delegate must exist before the listeners below are registered, because their
		// callbacks dereference it.
		delegate = getDelegate(act);

		commentsManager = CommentsManager.getInstance(this);
		commentsManager.addListener(commentsListener);

		SmartLockHelper.addListener(smartLockListener);

		socialManager = SocialManager.getInstance();
		socialManager.addSocialListener(this);
		progressBar = findViewById(R.id.progress);

		mToolbar = getToolbar();
		setSupportActionBar(mToolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TOSCheckBox = findViewById(R.id.checkbox);
		TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every toggle writes the "comments_tos" preference immediately; there is no
				// separate confirm step.
				SharedPreference.writeBoolean("comments_tos",isChecked);
			}
		});
		// Link mode never asks for terms, and sign-in mode hides the block once terms are
		// accepted; SignInDelegate also accepts isTOSAccepted, so the hidden checkbox cannot block
		// sign-in.
		if (act == ACTION_LINK || CommentsManager.isTOSAccepted())
			findViewById(R.id.tos_container).setVisibility(View.GONE);

		TextView tos = findViewById(R.id.tos_text);
		// OR-ing the underline flag keeps whatever paint flags the view already had.
		tos.setPaintFlags(tos.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		tos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentTOSDialog dialog = new CommentTOSDialog();
				dialog.show(getSupportFragmentManager(), "tos");
			}
		});
		((TextView) findViewById(R.id.title)).setText(delegate.getTitle());
		((TextView) findViewById(R.id.desc)).setText(delegate.getDescription());
		((TextView) findViewById(R.id.subtitle)).setText(delegate.getSubtitle());

		ViewGroup facebook = findViewById(R.id.facebook_container);
		ViewGroup twitter = findViewById(R.id.twitter_container);
		ViewGroup google = findViewById(R.id.google_container);
		// Each container carries its SocialNetwork as a tag, so the single click listener below
		// can tell which one was tapped.
		facebook.setTag(socialManager.getFacebookSocial());
		twitter.setTag(socialManager.getTwitterSocial());
		google.setTag(socialManager.getGoogleSocial());

		TextView fb = findViewById(R.id.link_facebook);
		TextView tw = findViewById(R.id.link_twitter);
		TextView g = findViewById(R.id.link_gplus);
		fb.setText(delegate.getActionStringForNetwork(socialManager.getFacebookSocial()));
		tw.setText(delegate.getActionStringForNetwork(socialManager.getTwitterSocial()));
		g.setText(delegate.getActionStringForNetwork(socialManager.getGoogleSocial()));

		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialNetwork social = (SocialNetwork) v.getTag();
				delegate.onSocialNetworkClick(social);
			}
		};
		facebook.setOnClickListener(click);
		twitter.setOnClickListener(click);
		google.setOnClickListener(click);
	}

	private LoginDelegate getDelegate(int act){
		// Any value other than ACTION_LINK, including ACTION_SIGNUP, gives the sign-in flow.
		return act == ACTION_LINK ? new LinkDelegate() : new SignInDelegate();
	}

	/**
	 * Looks the toolbar up lazily and caches it in mToolbar; it returns null if the layout has no
	 * toolbar view.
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
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands every result on to SocialManager so that a login started by social.login(this) can
		// complete and reach onLoggedIn.
		SocialManager.getInstance().onActivityResult(this,requestCode,resultCode,data);
	}

	@Override
	public void onLoggedIn(SocialNetwork socialNetwork) {
		// Called once a network login finishes, and continues the flow that onSocialNetworkClick
		// started.
		delegate.onSocialLogin(socialNetwork);
	}

	@Override
	public void onLoggedOut(SocialNetwork socialNetwork) {

	}

	@Override
	public void onError(SocialNetwork socialNetwork) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		socialManager.removeSocialListener(this);
		commentsManager.removeListener(commentsListener);
		SmartLockHelper.removeListener(smartLockListener);
	}

	@Override
	public void onDismissed() {
		// Called back when the terms dialog closes, so the checkbox matches whatever the dialog
		// recorded.
		TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
	}

	/**
	 * Strategy for the two modes: the activity delegates every mode-specific text and event to one
	 * instance chosen in onCreate.
	 */
	private abstract static class LoginDelegate {
		public abstract void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> loginIdentities);

		public abstract void onIdentityLinked(String fromNetwork, String toNetwork);

		public abstract void onSocialNetworkClick(SocialNetwork socialNetwork);

		public abstract void onSocialLogin(SocialNetwork socialNetwork);

		public abstract String getTitle();

		public abstract String getDescription();

		public abstract String getSubtitle();

		public abstract String getActionStringForNetwork(SocialNetwork socialNetwork);
	}

	/**
	 * Linking mode: success is signalled only by onIdentityLinked, and login results are ignored.
	 */
	private class LinkDelegate extends LoginDelegate {

		@Override
		public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identities) {

		}

		@Override
		public void onIdentityLinked(String fromNetwork, String toNetwork) {
			// Closes on any link reply, whatever its networks, and without setting a
			// result.
			finish();
		}

		@Override
		public void onSocialNetworkClick(SocialNetwork social) {
			// An already logged-in network links immediately; otherwise the login callback reaches
			// onSocialLogin, which links.
			if (social.isLoggedIn()) {
				progressBar.setVisibility(View.VISIBLE);
				commentsManager.linkAnonymousIdentity(social);
			} else
				social.login(LoginActivity.this);
		}

		@Override
		public void onSocialLogin(SocialNetwork socialNetwork) {
			progressBar.setVisibility(View.VISIBLE);
			commentsManager.linkAnonymousIdentity(socialNetwork);
		}

		@Override
		public String getTitle() {
			return getString(R.string.account_link_title, CommentsManager.getCurrentDisplayName());
		}

		@Override
		public String getDescription() {
			return getString(R.string.account_link_desc);
		}

		@Override
		public String getSubtitle() {
			return getString(R.string.account_link_subtitle);
		}

		@Override
		public String getActionStringForNetwork(SocialNetwork socialNetwork) {
			// For example, a network named "Twitter" gets the link_with string formatted with that
			// name, upper-cased as a whole.
			return getString(R.string.link_with, socialNetwork.getNetworkName()).toUpperCase();
		}
	}

	/**
	 * Sign-in mode: it requires terms acceptance and may ask the user to choose among several
	 * identities.
	 */
	private class SignInDelegate extends LoginDelegate {

		@Override
		public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identities) {
			// The isSilent flag is not consulted. With isRealLogin true and two identities, the
			// dialog opens and the screen stays; with isRealLogin true and an empty or null list,
			// the snackbar shows and the screen finishes.
			if (isRealLogin) {
				Snackbar.make(progressBar, R.string.logged_in, Snackbar.LENGTH_LONG).show();
			}
			progressBar.setVisibility(View.GONE);
			if (isRealLogin && identities != null && !identities.isEmpty())
				ChooseIdentityDialog.newInstance(identities).show(getSupportFragmentManager(), "choose_identity");
			else
				finish();
		}

		@Override
		public void onIdentityLinked(String fromNetwork, String toNetwork) {

		}

		@Override
		public void onSocialNetworkClick(SocialNetwork social) {
			// Blocks sign-in until either the box is ticked now or acceptance was already stored.
			if (!TOSCheckBox.isChecked() && !CommentsManager.isTOSAccepted())
				Snackbar.make(TOSCheckBox, R.string.please_agree_tos, Snackbar.LENGTH_LONG).show();

			else if (social.isLoggedIn()) {
				progressBar.setVisibility(View.VISIBLE);
				commentsManager.login(social);
			} else {
				social.login(LoginActivity.this);
			}
		}

		@Override
		public void onSocialLogin(SocialNetwork socialNetwork) {
			commentsManager.login(socialNetwork);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public String getTitle() {
			return getString(R.string.sign_in_title);
		}

		@Override
		public String getDescription() {
			return getString(R.string.sign_in_desc);
		}

		@Override
		public String getSubtitle() {
			return getString(R.string.sign_in_subtitle);
		}

		@Override
		public String getActionStringForNetwork(SocialNetwork socialNetwork) {
			// Matches exact network names; any other name, or null, falls through to the Facebook
			// label.
			if ("Google".equals(socialNetwork.getNetworkName()))
				return getString(R.string.gplus_login);
			else if ("Twitter".equals(socialNetwork.getNetworkName()))
				return getString(R.string.twitter_login);
			else
				return getString(R.string.facebook_login);
		}
	}
}
