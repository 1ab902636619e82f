/*
 * Shows the general settings tab, with two switches stored in SharedPreference, links that open
 * the source and language screens, tooltip popups, and a form that sends a source suggestion by
 * email. onCreateView builds the views and sets each switch from its stored flag, and only then
 * attaches the listeners that write the flags back. Three ImageViews share one PopupWindow and one
 * click listener, and each carries its tooltip text in its view tag. The form fields are cleared
 * when the email chooser returns, but only if the fragment was stopped while the chooser was open.
 */
package com.elnovik.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.elnovik.ManageLocaleActivity;
import com.elnovik.ManageSourceActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

public class GeneralSettingsFragment extends Fragment
{
	SwitchCompat toggleSwitchSkipToSite;
	SwitchCompat toggleSwitchExternalBrowswer;

	private TextView manageSources;
	private TextView changeLanguage;
	private TextView ccpaMessage;

	private EditText edtSourceUrl;
	private EditText edtRssUrl;
	private EditText edtWhySource;
	private Button buttonSend;
	
	private PopupWindow popup;
	private Animation extra_zoom_in_animation;
	private final String MAIL_TO = "mailto:support@mail.example";

	/**
	 * Set false in onPause and true in onStop, so it is true only when this fragment was fully
	 * hidden after its last pause, which is the case while the mail chooser covers it.
	 */
	private boolean isMailClientOpened;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_tab_general, null);
		// initViews must run first: it calls setChecked before any listener exists, so loading the
		// stored state does not write it back or send analytics.
		initViews(v);
		setToggleSwitchListeners();
		return (v);
	}
	
	private void initViews(View v)
	{
		manageSources = v.findViewById(R.id.manage_sources);
		changeLanguage = v.findViewById(R.id.change_lang);
		ccpaMessage = v.findViewById(R.id.ccpa_text);
		toggleSwitchSkipToSite = v.findViewById(R.id.toggleSwitchSkipToSite);
		toggleSwitchExternalBrowswer = v.findViewById(R.id.toggleSwitchExternalBrowser);

		// Lets links inside the CCPA text respond to taps.
		ccpaMessage.setMovementMethod(LinkMovementMethod.getInstance());

		edtSourceUrl = v.findViewById(R.id.edtSourceUrl);
		Typeface openSans = Typeface
		          .createFromAsset(getResources().getAssets(),
				  getResources().getString(R.string.font_open_sans_regular));
		edtRssUrl = v.findViewById(R.id.edtRssUrl);
		edtRssUrl.setTypeface(openSans);
		edtWhySource = v.findViewById(R.id.edtWhySource);
		edtWhySource.setTypeface(openSans);
		buttonSend = v.findViewById(R.id.buttonSend);
		buttonSend.setAllCaps(true);
		
		// A missing key reads as false, so both switches start off on a fresh install.
		if(SharedPreference.readBoolean("skipToSiteEnabled", false)){
			toggleSwitchSkipToSite.setChecked(true);
		} else {
			toggleSwitchSkipToSite.setChecked(false);
		}

		if(SharedPreference.readBoolean("externalBrowserEnabled", false)){
			toggleSwitchExternalBrowswer.setChecked(true);
		} else {
			toggleSwitchExternalBrowswer.setChecked(false);
		}
		
		// One popup is reused for every tooltip, so at most one tooltip can be shown at a time.
		popup = new PopupWindow(getActivity());
		extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);
		
		ImageView imgSkipToSite = v.findViewById(R.id.ImgPopupSkipToSite);
		String skipToSiteinfo = getActivity().getResources().getString(R.string.always_skip_to_site_info);
		// The tag holds the tooltip text, and tooltipListener casts it back to a String.
		imgSkipToSite.setTag(skipToSiteinfo);
		imgSkipToSite.setOnClickListener(tooltipListener);
		
		ImageView imgExternalBrowser = v.findViewById(R.id.ImgPopupExternalBrowser);
		String externalBrowserInfo = getActivity().getResources().getString(R.string.external_browser_info);
		imgExternalBrowser.setTag(externalBrowserInfo);
		imgExternalBrowser.setOnClickListener(tooltipListener);
		
		ImageView imgSuggestSource=v.findViewById(R.id.ImgPopupSuggestSource);
		String suggestSourceInfo = getActivity().getResources().getString(R.string.suggest_source_tooltip);
		imgSuggestSource.setTag(suggestSourceInfo);
		imgSuggestSource.setOnClickListener(tooltipListener);

		manageSources.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), ManageSourceActivity.class));
			}
		});


		// The language entry shows only when LocaleManager reports at least one available locale.
		if (LocaleManager.getInstance().getAvailableLocales().isEmpty()){
			changeLanguage.setVisibility(View.GONE);
		} else {
			changeLanguage.setVisibility(View.VISIBLE);
		}

		changeLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), ManageLocaleActivity.class));
			}
		});

	}
	
	private void setToggleSwitchListeners()
	{
		toggleSwitchSkipToSite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		   {	
			   @Override
			   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			   {
				   SharedPreference.writeBoolean("skipToSiteEnabled", isChecked);
				   AnalyticsManager.setUserProperty("Skip to site enabled", isChecked);
			   }
		   });
		
		toggleSwitchExternalBrowswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
			{
				SharedPreference.writeBoolean("externalBrowserEnabled", isChecked);
			}
		});  

		buttonSend.setOnClickListener(sendButtonClickListener);
	}
	
	/**
	 * Sends the suggestion if any one of the three fields has text; only when all three are empty
	 * does it show the enterSourceEmpty toast instead.
	 */
	private View.OnClickListener sendButtonClickListener = new  View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String sourceUrl = edtSourceUrl.getText().toString();
			String rssUrl = edtRssUrl.getText().toString();
			String whySource = edtWhySource.getText().toString();
			
			if(!sourceUrl.equals("") || !rssUrl.equals("") || !whySource.equals(""))
			{
				shareByMail(sourceUrl,rssUrl,whySource);
			}
			else
			{
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enterSourceEmpty), Toast.LENGTH_SHORT).show();
			}
			
		}
	};
	
	/**
	 * Builds a message of three labelled lines, each "label: value" and separated by blank lines;
	 * fields the user left empty keep their label with nothing after the colon.
	 */
	public void shareByMail(String sourceUrl, String rssUrl, String whySource)
	{   
		Resources resource = getActivity().getResources();
		String subject = resource.getString(R.string.app_name);
		String message = resource.getString(R.string.suggest_a_source) + ": " + sourceUrl + "\n\n" + 
						resource.getString(R.string.rss_url) + ": " + rssUrl + "\n\n" +
						resource.getString(R.string.why_this_source) + ": " + whySource;
			
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_TEXT,  message);
	    	// The mailto data sets the recipient, so ACTION_SENDTO offers only email apps in the
	    	// chooser.
	    	emailIntent.setData(Uri.parse(MAIL_TO));
	    	// The request code is not checked in onActivityResult, which instead relies on
	    	// isMailClientOpened.
	    	startActivityForResult(  
				Intent.createChooser(  
						emailIntent, getActivity().getString(R.string.suggest_a_source)), Constants.SUGGEST_SOURCE_INTENT);
	    	AnalyticsManager.log("User will send mail for source");
	    	// Keeps the soft keyboard hidden when the user returns from the mail app.
	    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}   

	/**
	 * Acts as a toggle: a tap while any tooltip is open only closes it, so switching to another
	 * icon's tooltip takes a second tap.
	 */
	private View.OnClickListener tooltipListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (popup.isShowing()) {
				popup.dismiss();
			} else {
				showPopupWindow((ImageView)v, (String)v.getTag());
			}
		}
	};
	
	/**
	 * The anchor is the icon's position in its window, shifted up 34 px, or 62 px (28 + 34) for
	 * the skip-to-site icon. For example, that icon at (100, 500) gives (100, 438), and the
	 * getSizeInDp offsets are then added to both coordinates.
	 */
	protected void showPopupWindow(ImageView img, String info)
	{
		int[] location = new int[2];
		img.getLocationInWindow(location);
		Point p = new Point();
	    if (img.getId() == R.id.ImgPopupSkipToSite)
	    {
		p.x = location[0];
		p.y = location[1] - 28 - 34;	    	
	    }
	    else
	    {
		p.x = location[0] ;
		p.y = location[1] - 34; 
	    }
	    
	    LayoutInflater inflater = LayoutInflater.from(getActivity());
	    View layout = inflater.inflate(R.layout.tooltip_layout,null);
	    TextView txtTip = layout.findViewById(R.id.txtTooltip);
	    txtTip.setText(info);
	    // A tap on the tooltip text also closes it.
	    txtTip.setOnClickListener(new View.OnClickListener()
	    {

		@Override
		public void onClick(View v)
		{
		    if (popup.isShowing())
		    {
			popup.dismiss();
		    }
		}
	    });
	    popup.setContentView(layout);
	    popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Makes the popup focusable so it takes input while it is shown.
	    popup.setFocusable(true);
		int OFFSET_X;
		// The Hebrew build uses a very large negative x offset, while other builds shift slightly
		// to the right.
		if (ElnoVikApplication.isHebrewApp()) {
			OFFSET_X = CommonUtilities.getSizeInDp(getActivity(), -1000);
		} else {
			OFFSET_X = CommonUtilities.getSizeInDp(getActivity(), 5);
		}

	    int OFFSET_Y = CommonUtilities.getSizeInDp(getActivity(), -80);
	    // The popup is given an empty background drawable.
	    popup.setBackgroundDrawable(new BitmapDrawable());
	    popup.showAtLocation(layout, Gravity.TOP, p.x + OFFSET_X, p.y + OFFSET_Y);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clears the form only if the fragment was stopped after its last pause, as happens while
		// the chooser or mail app is in front.
		if(isMailClientOpened) {
			edtRssUrl.setText("");
			edtSourceUrl.setText("");
			edtWhySource.setText("");
		}
	}

	@Override
	public void onPause() {
		isMailClientOpened = false;
		super.onPause();
	}

	@Override
	public void onStop() {
		isMailClientOpened = true;
		super.onStop();
	}
}
