/*
 * Hosts the main screen as two tabs, a local file chooser and a remote file chooser, under an
 * editable title bar and an optional ad banner. onCreate runs only when Login.FTP is set and the
 * activity is not being restored; otherwise it finishes at once. Text typed into the title bar, or
 * a tap on its icon, goes to every registered TitlebarListener. Child activities push their titles
 * back into the bar through onChildTitleChanged. The ad banner is shown in trial mode only when
 * the display passes isLargeEnough, and its hosting views are swapped by the AdListener callbacks.
 */
package com.zennorel;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class Main extends TabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AdListener {
	
	/**
	 * Created at most once, so later visibility checks never start a second ad load.
	 */
	private AdRequest adRequest;
	private AdView adView;
	/**
	 * Shown in place of the banner when an ad fails to load; tapping it opens the app's market
	 * page.
	 */
	private TextView admobReplText;
	
	private TextView titleBar;
	/**
	 * Receives each title submitted from the title bar, in the order added; it is cleared in
	 * onDestroy.
	 */
	private List<TitlebarListener> titleListeners = new ArrayList<TitlebarListener>();
	
	/**
	 * Set to the most recently created instance, even one that finishes immediately below.
	 */
	public static Activity INSTANCE;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		INSTANCE = this;
		
		// FTP is not initialized or the activity is being restored
		if(Login.FTP == null || savedInstanceState != null) {
			finish();
			
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.registerOnSharedPreferenceChangeListener(this);
			// Applies the stored orientation now, since the listener only fires on later changes.
			this.onSharedPreferenceChanged(pref, "screenOrientation");
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.main);
			
			titleBar = (TextView) findViewById(R.id.titleBar);
			titleBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean result = false;
					// Only the Go action submits; returning false for other actions leaves them to
					// default handling.
					if(actionId==EditorInfo.IME_ACTION_GO) {
						alertTitleChanged(v.getText().toString());
						result =  true;
					}
					return result;
				}
			});	
			
			ImageView titleIcon = (ImageView) findViewById(R.id.titleIcon);
			titleIcon.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					alertTitleChanged(titleBar.getText().toString());
				}
			});
			
			TabHost mTabHost = getTabHost();
		    
		    Intent localIntent = new Intent(this, LocalFileChooser.class);
		    // Extras from the launching intent are copied to both tabs, so each chooser sees the
		    // same fileToSend or other inputs.
		    if (getIntent().getExtras() != null) {
		        localIntent.putExtras(getIntent().getExtras());
		    }
		    TabHost.TabSpec localTabSpec = mTabHost.newTabSpec("local");
		    localTabSpec.setIndicator(getString(R.string.main_tab_local), getResources().getDrawable(R.drawable.tab_home));
		    localTabSpec.setContent(localIntent);
		    mTabHost.addTab(localTabSpec);
		    
		    // Any failure while resizing the tab, such as the tab widget child not being a
		    // RelativeLayout, is swallowed and the tab keeps its default layout.
		    try {
			    RelativeLayout localTabView = (RelativeLayout)mTabHost.getTabWidget().getChildAt(0);
			    hackTabLayout(localTabView);
		    } catch(Throwable t) {
		    	
		    }
		  		 
		    Intent remoteIntent = new Intent(this, RemoteFileChooser.class);
		    if (getIntent().getExtras() != null) {
		    	remoteIntent.putExtras(getIntent().getExtras());
		    }
		    TabHost.TabSpec remoteTabSpec = mTabHost.newTabSpec("remote");
		    remoteTabSpec.setIndicator(getString(R.string.main_tab_remote), getResources().getDrawable(R.drawable.tab_remote));
		    remoteTabSpec.setContent(remoteIntent);
		    mTabHost.addTab(remoteTabSpec);
		    
		    try {
			    RelativeLayout remoteTabView = (RelativeLayout)mTabHost.getTabWidget().getChildAt(1);
			    hackTabLayout(remoteTabView);
		    } catch(Throwable t) {
		    	
		    }
		    		    
		    // A file to send opens the local tab (index 0); otherwise the remote tab (index 1) is
		    // shown first.
		    if(this.getIntent().getStringExtra("fileToSend") != null)
		    	mTabHost.setCurrentTab(0);
		    else
		    	mTabHost.setCurrentTab(1);
		    
		    adView = (AdView) findViewById(R.id.adView);
			admobReplText = (TextView) findViewById(R.id.admobReplText);
			admobReplText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("market://details?id=com.zennorel");
					Intent marketIntent  = new Intent (Intent.ACTION_VIEW, uri);
					startActivity(marketIntent);
				}
			});
			if(Login.TRIAL && isLargeEnough()) {
				 if (adRequest == null) {
					adRequest = new AdRequest();
					adRequest.setTesting(BuildConfig.DEBUG);
					adView.setAdListener(this);
					adView.loadAd(adRequest); 
				 }
				 adView.setVisibility(View.VISIBLE);
			}  else {
				adView.setVisibility(View.GONE);
			}
			    
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	    
	}
	
	/**
	 * Forces the tab to 48dp tall, e.g. 72px at density 1.5, with the icon centred horizontally
	 * and the label right of it. It assumes child 0 is an ImageView and child 1 a TextView.
	 */
	private void hackTabLayout(RelativeLayout tab) {
		final float scale = this.getResources().getDisplayMetrics().density;
		tab.getLayoutParams().height = (int) ((48 * scale));
		tab.setGravity(Gravity.CENTER);
		
		ImageView icon = (ImageView)tab.getChildAt(0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		icon.setLayoutParams(params);
		
		TextView label = (TextView)tab.getChildAt(1);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		label.setLayoutParams(params2);
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rechecks after a configuration change because isLargeEnough depends on the current
		// display width and height, which swap on rotation.
		if(Login.TRIAL && isLargeEnough()) {
			 if (adRequest == null) {
				adRequest = new AdRequest();
				adRequest.setTesting(BuildConfig.DEBUG);
				adView.setAdListener(this);
				adView.loadAd(adRequest); 
			 }
			 adView.setVisibility(View.VISIBLE);
		}  else {
			adView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Portrait needs a height of at least 320px and landscape a height above 480px. For example,
	 * 480x800 passes, 800x480 fails because 480 is not above 480, and a square display always
	 * fails.
	 */
	private boolean isLargeEnough() {
		Display display = this.getWindowManager().getDefaultDisplay(); 
		return ( display.getWidth() < display.getHeight() && display.getHeight() >= 320)	
				|| (display.getWidth() > display.getHeight() && display.getHeight() > 480)
		;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// respond to preference changes
		if(key.equals("screenOrientation")) {
			// Any stored value other than portrait or landscape, including the default auto,
			// leaves orientation to the system.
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
	protected void onChildTitleChanged (Activity childActivity, CharSequence title) {
		// A null title becomes an empty string so the bar is cleared rather than failing.
		final String s = (title == null) ? "" :  title.toString();
		titleBar.setText(s);
	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistering here stops the preference manager from calling back into a destroyed
		// activity.
		pref.unregisterOnSharedPreferenceChangeListener(this);
		this.titleListeners.clear();		
	}

	public void addTitlebarListener(TitlebarListener t) {
		this.titleListeners.add(t);
		
	}
	
	/**
	 * The keyboard is hidden first, then each listener is notified with the same title.
	 */
	private void alertTitleChanged(String title) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(titleBar.getWindowToken(), 0);
		for(TitlebarListener t : this.titleListeners)
			t.titleChanged(title);
	}
	
	interface TitlebarListener {
		public void titleChanged(String newTitle);
	}
	
	
	// AdMob listener callbacks
	@Override
	public void onReceiveAd(Ad arg0) {
		adView.setVisibility(View.VISIBLE);
		admobReplText.setVisibility(View.GONE);
	}
	@Override
	public void onDismissScreen(Ad arg0) {}
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// The replacement text becomes visible so the space still offers the market link.
		adView.setVisibility(View.GONE);
		admobReplText.setVisibility(View.VISIBLE);
	}
	@Override
	public void onLeaveApplication(Ad arg0) {}
	@Override
	public void onPresentScreen(Ad arg0) {}
}
