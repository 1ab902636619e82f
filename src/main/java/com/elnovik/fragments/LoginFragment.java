/*
 * Shows the comments login screen and lets the user sign in through one of three social networks,
 * but only after the terms of service are accepted. A click either starts that network's own login
 * or, if the user is already signed in there, hands the network straight to CommentsManager to log
 * into comments. A finished network login comes back through onLoggedIn, which makes the same
 * hand-off. CommentsManager then reports through commentsListener, which hides the spinner and may
 * offer an identity choice or show an error. Both singleton listeners are added in onCreate and
 * removed in onDestroy, together with any pending Handler callbacks.
 */
package com.elnovik.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.CreateUserProfileActivity;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class LoginFragment extends Fragment implements View.OnClickListener, SocialManager.SocialListener, CommentTOSDialog.TOSDialogListener {


	/**
	 * Its checked state is written to the "comments_tos" preference on every change, and
	 * onDismissed sets it back to CommentsManager.isTOSAccepted().
	 */
	private CheckBox TOSCheckBox;
	private TextView TOSText;
	private View loginFacebook, loginTwitter, loginGoogle;
	private ProgressBar progressBar;
	private TextView descriptionText;
	private CommentsManager mCommentManager;
	private SocialManager mSocialManager;
	/**
	 * Created in onCreate with no explicit Looper, so it posts to the looper of the thread running
	 * onCreate; onDestroy clears it.
	 */
	private Handler handler;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both listeners are added here and not in onCreateView, so they live for the whole
		// fragment rather than only its view; onDestroy removes them.
		mCommentManager = CommentsManager.getInstance(getActivity());
		mCommentManager.addListener(commentsListener);
		mSocialManager = SocialManager.getInstance();
		mSocialManager.addSocialListener(this);
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		
		progressBar = v.findViewById(R.id.progress);
		progressBar.setVisibility(View.GONE);
		
		descriptionText = v.findViewById(R.id.desc);
		
		TOSCheckBox = v.findViewById(R.id.checkbox);
		TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores false as well as true, so unticking the box clears the stored value.
				SharedPreference.writeBoolean("comments_tos", isChecked);	
			}
		});

		TOSText = v.findViewById(R.id.tos_text);
		TOSText.setPaintFlags(TOSText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		TOSText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommentTOSDialog dialog = new CommentTOSDialog();
				// This fragment becomes the dialog's target fragment and implements
				// CommentTOSDialog.TOSDialogListener through onDismissed.
				dialog.setTargetFragment(LoginFragment.this, 0);
				dialog.show(getActivity().getSupportFragmentManager(), "tos");
			}
		});
		
		loginFacebook = v.findViewById(R.id.login_facebook_container);
		loginTwitter = v.findViewById(R.id.login_twitter_container);
		loginGoogle = v.findViewById(R.id.login_google_container);
		loginFacebook.setOnClickListener(this);
		loginTwitter.setOnClickListener(this);
		loginGoogle.setOnClickListener(this);
		
		descriptionText.setText(getString(R.string.login_fragment_desc));
		return v;
	}

	@Override
	public void onClick(View v) {
		// Login goes ahead if the box is ticked now or the terms were accepted earlier. For
		// example, an unticked box with stored acceptance still passes; only when both are false
		// does the Snackbar show and the click end.
		if (!TOSCheckBox.isChecked() && !CommentsManager.isTOSAccepted()) {
			Snackbar.make(TOSCheckBox, R.string.please_agree_tos,
					Snackbar.LENGTH_LONG).show();
			return;
		}
		
		// Each network follows the same pattern: when not yet signed in, the network's login
		// starts and its result comes back in onLoggedIn; when already signed in, the comments
		// login starts at once and the spinner shows until commentsListener answers.
		if (v.getId() == R.id.login_facebook_container) {
			if (!mSocialManager.isFacebookLoggedIn()) {
				final SocialNetwork fb = mSocialManager.getFacebookSocial();
				fb.login(getActivity());
			} else {
				SocialNetwork fb = mSocialManager.getFacebookSocial();
				mCommentManager.login(fb);
				progressBar.setVisibility(View.VISIBLE);
			}
		} else if (v.getId() == R.id.login_twitter_container) {
			if (!mSocialManager.isTwitterLoggedInIn()) {
				SocialNetwork tw = mSocialManager.getTwitterSocial();
				tw.login(getActivity());
			} else {
				SocialNetwork tw = mSocialManager.getTwitterSocial();
				mCommentManager.login(tw);
				progressBar.setVisibility(View.VISIBLE);
			}
		} else if (v.getId() == R.id.login_google_container) {
			if (!mSocialManager.isGoogleLoggedIn()) {
				SocialNetwork tw = mSocialManager.getGoogleSocial();
				tw.login(getActivity());
			} else {
				SocialNetwork tw = mSocialManager.getGoogleSocial();
				mCommentManager.login(tw);
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoggedIn(SocialNetwork networkInfo) {
		// The spinner stays visible until commentsListener.onLogin runs or onError gets code -1.
		mCommentManager.login(networkInfo);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoggedOut(SocialNetwork networkInfo) {}

	@Override
	public void onError(SocialNetwork networkInfo) {
		// Anchored to the first network's button, whichever network failed.
		Snackbar.make(loginFacebook, R.string.unknown_error,
				Snackbar.LENGTH_LONG).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSocialManager.removeSocialListener(this);
		mCommentManager.removeListener(commentsListener);
		// Passing null drops every pending callback, including the delayed runnable from
		// startUserProfileActivity, so it cannot run after the fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Built when the field initializer runs at construction, so it is already set when onCreate
	 * registers it.
	 */
	private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
		@Override
		public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identities) {
			if (isRealLogin)
				Snackbar.make(loginFacebook, R.string.logged_in,
						Snackbar.LENGTH_LONG).show();
			// The spinner is hidden whether or not the login was real.
			progressBar.setVisibility(View.GONE);
			// Only CreateUserProfileActivity reloads its avatar; other hosts skip this.
			if (getActivity() instanceof CreateUserProfileActivity) {
				((CreateUserProfileActivity)getActivity()).loadAvatar();
			}
			
			// Show dialog to let user select identity if necessary.
			if (isRealLogin && identities != null && !identities.isEmpty()) {
				ChooseIdentityDialog
					.newInstance(identities)
					.show(getActivity().getSupportFragmentManager(), "choose_identity");
			}
		}
		@Override
		public void onError(int errorCode, Object... extra) {
			// Codes handled: 4 opens the terms dialog, 2 opens the comment login dialog, 5 with a
			// Long in extra[0] shows the ban time, and -1 shows a generic error and hides the
			// spinner. Any other code leaves the screen unchanged.
			if (errorCode == 4) {
				CommentTOSDialog dialog = new CommentTOSDialog();
				dialog.show(getFragmentManager(), "tos");
			} else if (errorCode == 2) {
				CommentLoginDialog loginDialog = new CommentLoginDialog();
				loginDialog.show(getFragmentManager(), "CommentLogin");
			} else if (errorCode == 5 && extra[0] != null && extra[0] instanceof Long) {
				// The Long from extra[0] is passed to DateTimeUtil.getBanTime, and the resulting
				// text is placed into the banned string.
				String durationInSeconds = DateTimeUtil.getBanTime((Long)extra[0]);
				Snackbar.make(descriptionText, getString(R.string.banned, durationInSeconds),
						Snackbar.LENGTH_LONG).show();
			}
			if(errorCode == -1) {
				Snackbar.make(descriptionText, R.string.error_try_again_later,
						Snackbar.LENGTH_LONG).show();
				// progressBar is set only after onCreateView has run, and this listener is
				// registered before that.
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}
	};
	
	/**
	 * Waits 500 ms, then sets the slide animation, finishes the host activity and starts the
	 * profile activity from CommonUtilities. If the fragment is destroyed first, onDestroy cancels
	 * the runnable.
	 */
	public void startUserProfileActivity() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getActivity().overridePendingTransition(R.anim.slide_in_from_right_animation, R.anim.slide_out_to_right_animation);
				getActivity().finish();
				startActivity(CommonUtilities.generateUserProfileIntent(getActivity()));
			}
		}, 500);
	}

	@Override
	public void onDismissed() {
		// setChecked fires the checkbox listener when the state changes, so this also writes the
		// accepted value back to "comments_tos".
		TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
	}
}
