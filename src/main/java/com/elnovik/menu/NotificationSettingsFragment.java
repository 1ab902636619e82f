/*
 * Shows the notification settings tab, with two switches bound to the notificationsEnabled and
 * notificationsVibrateEnabled flags in SharedPreference. Unlike the general tab, both flags count
 * as enabled when they have never been stored. The stored values are applied before the listeners
 * are attached, so opening the tab writes nothing.
 */
package com.elnovik.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.utilities.SharedPreference;

public class NotificationSettingsFragment extends Fragment
{
	private SwitchCompat toggleSwitchPushNotification; 
	private SwitchCompat switchVibration;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_tab_notifications, null);
		initViews(v);
		setToggleSwitchListener();
		return (v);
	}
	
	private void initViews(View v)
	{
		toggleSwitchPushNotification = v.findViewById(R.id.toggleSwitchPushNotification);
		switchVibration = v.findViewById(R.id.toggleSwitchVibration);

		// The default of true means push and vibration both show as on until the user turns them
		// off.
		toggleSwitchPushNotification.setChecked(SharedPreference.readBoolean("notificationsEnabled", true));
		switchVibration.setChecked(SharedPreference.readBoolean("notificationsVibrateEnabled", true));
	}

	private void setToggleSwitchListener()
	{
		toggleSwitchPushNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		   {
			   @Override
			   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			   {
				   // Saves each change at once, and also records the push setting as an analytics
				   // user property.
				   SharedPreference.writeBoolean("notificationsEnabled", isChecked);
				   AnalyticsManager.setUserProperty("Push notifications enabled", isChecked);
			   }
		   });

		switchVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreference.writeBoolean("notificationsVibrateEnabled", isChecked);
			}
		});
	}
}
