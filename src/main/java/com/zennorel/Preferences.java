/*
 * Shows the settings screen from R.xml.preferences and applies the screenOrientation preference to
 * this activity on creation and on each change, until onDestroy unregisters the listener.
 */
package com.zennorel;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Toast.makeText(this,"downloads.example", Toast.LENGTH_LONG).show();
		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);
		// The orientation is applied immediately because the listener reports only later changes.
		this.onSharedPreferenceChanged(pref, "screenOrientation");
		this.addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// respond to preference changes
		if(key.equals("screenOrientation")) {
			// Values other than portrait or landscape, such as the default auto, leave orientation
			// unspecified.
			final String value = sharedPreferences.getString(key, "auto");
			if(value.equals("portrait"))
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if(value.equals("landscape"))
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);			
		} 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.unregisterOnSharedPreferenceChangeListener(this);
	}
}
