/*
 * Collects feedback made of a chosen radio option plus optional free text, and hands it to an
 * email app through a chooser. Leaving by the back key or the toolbar home button logs an
 * analytics event saying nothing was sent. Sending requires text unless the "simply awesome"
 * option is chosen. The pause/stop flag lets onActivityResult close the screen only after the mail
 * app actually covered it.
 */
package com.elnovik.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.font.RadioButtonPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.tasks.SendFeedbackTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class SendFeedbackActivity extends ActionBarFragmentActivity
{
	private EditText editFeedback;
	private ElnoVikApplication mApplication;
	private RelativeLayout relFeedbackMainView;
	private RadioGroup radioGroupFeedback;
	
	/**
	 * False after onPause and true after onStop, so it is true on return only if the activity was
	 * fully hidden by the chooser or mail app.
	 */
	private boolean isMailClientOpened;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mApplication = ElnoVikApplication.getinstance();
		
		setContentView(R.layout.fragment_sendfeedback);
		
		setUpActionBarFeedback();
		initComponents();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pressing back logs that the user did not send feedback.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			sendFlurryEventUserDidNotSendFeedback();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void initComponents()
	{
		editFeedback = findViewById(R.id.edtFeedback);
		relFeedbackMainView = findViewById(R.id.relFeedbackMainView);
		radioGroupFeedback = findViewById(R.id.radioGroupFeedback);
		Button buttonSend = findViewById(R.id.btnSend);
		buttonSend.setAllCaps(true);

		buttonSend.setOnClickListener(new View.OnClickListener()
		{
		
			@Override
			public void onClick(View v)
			{
				send();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		if(id == android.R.id.home)
		{
			onBackPressed();
			// This logs the same did-not-send event as the back key, after onBackPressed has begun
			// closing the screen.
			sendFlurryEventUserDidNotSendFeedback();
		}
		// Returns true for every menu item, so no item is handed on to the superclass.
		return true;
	}
	
	private void sendFlurryEventUserDidNotSendFeedback() {
		AnalyticsManager.log("User tapped on send feedback",
				new EventParameter[]{EventParameter.from("UsersChoice", "UserDidNotSend")});
	}
	
	private void send()
	{
		RadioGroup radioGroupFeedback = findViewById(R.id.radioGroupFeedback);
		String feedback = editFeedback.getText().toString().trim();

		// Text is optional only for the "simply awesome" option. For example, another option with
		// text "   " trims to length 0 and shows the alert.
		if(radioGroupFeedback.getCheckedRadioButtonId() != R.id.chkboxSimplyAwesome
				&& feedback.length() == 0 ) 
		{
			showNoContentAlert();
		} 
		else 
		{
			InputMethodManager inputMethodManager = 
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
			// The keyboard is hidden before the mail chooser opens.
			inputMethodManager.hideSoftInputFromWindow(editFeedback.getWindowToken(), 0);
			 
			sendFeedback(feedback);
			// Logs the label of the checked radio button as the user's choice.
			AnalyticsManager.log("User tapped on send feedback", new EventParameter[]{EventParameter.from(
					"UsersChoice",((RadioButtonPlus)findViewById(radioGroupFeedback.getCheckedRadioButtonId())).getText().toString())});
		}
	}
	
	private void showNoContentAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setTitle(R.string.oopss)
				.setMessage(R.string.empty_message_alert)
				.setPositiveButton(R.string.ok, null)
				.setCancelable(true)
				.create()
				.show();
	}
	
	private void sendFeedback(String feedback)
	{
		PackageInfo packageInfo = mApplication.getPackageInfo();
		// The body is the selected option's label, then " - ", then the trimmed text. For example,
		// "Bug" and "crash" give "Bug - crash".
		String message = getFeedbackText() + " - " + feedback;

		try {
			sendReportByMail(packageInfo, message);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private String getFeedbackText() {
		return ((RadioButton) findViewById(((RadioGroup) findViewById(R.id.radioGroupFeedback))
				.getCheckedRadioButtonId())).getText().toString();
	}
	
	private void sendReportByServer(PackageInfo packageInfo, final String message)
	{
		String info = String.format(getResources().getString(R.string.send_feedback_by_server_msg), message, 
							packageInfo.packageName, packageInfo.versionName, packageInfo.versionCode,
							Build.MODEL, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.DEVICE, Build.BRAND);

		SendFeedbackTask task = new SendFeedbackTask(SendFeedbackActivity.this, new
				SendFeedbackTask.SendFeedbackResult() {
			@Override
			public void onReceiveResult(String result) {
				Toast.makeText(getApplicationContext(), 
						getResources().getString(R.string.feedback_sent), 
						Toast.LENGTH_LONG).show();
				finish();
			}

			@Override
			public void onReceiveError() {

			}
		});

		task.execute(info);
	}

	
	private void sendReportByMail(PackageInfo packageInfo, String message)
	{
		// The subject is the formatted app name and version, followed by the device's Android ID
		// in parentheses.
		String subject = String.format(getResources().getString(R.string.send_feedback_by_mail_msg), 
										getString(R.string.app_name), packageInfo.versionName).
										concat(String.format(" (%s)", CommonUtilities.getAndroidUniqueID(getApplicationContext())));

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
    	emailIntent.putExtra(Intent.EXTRA_EMAIL,  new String[]{"support@mail.example"});
    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	emailIntent.putExtra(Intent.EXTRA_TEXT, message);
    	// If no app can handle mailto, nothing is started and the user gets no message.
    	if(emailIntent.resolveActivity(getPackageManager())!= null)
		{
    		startActivityForResult(  
    				Intent.createChooser(emailIntent, getApplicationContext().getResources().getString(R.string.send_feedback_intent)), Constants.SEND_FEEDBACK_INTENT);
    	}
    }

	@Override
	protected void onPause()
	{
		isMailClientOpened = false;
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		isMailClientOpened = true;
		super.onStop();
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		
		super.onActivityResult(reqCode, resCode, data);
		// The screen closes only for the feedback request, and only if the activity was stopped
		// while the mail app was open. If the chooser was dismissed without covering the screen,
		// the user stays on the form.
		if(reqCode == Constants.SEND_FEEDBACK_INTENT)
		{
        		if(isMailClientOpened)
        		{
        			finish();
        		}
		 }
    }

	@Override
	public void onBackPressed()
	{
		hideKeyboard();
		super.onBackPressed();
	}
	
	/**
	 * Besides hiding the keyboard, this also empties the feedback text and clears its focus.
	 */
	private void hideKeyboard()
	{
		editFeedback.clearFocus();
		editFeedback.setText("");
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(editFeedback.getWindowToken(), 0);
	}
}
