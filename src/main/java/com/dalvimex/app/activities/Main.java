/*
 * Hosts the main screen: three action-bar tabs kept in step with a ViewPager, plus a bottom banner
 * ad whose display depends on settings fetched from a server in the background. onCreate builds
 * the tabs, counts launches in private preferences and may start the tutorial. onPause saves the
 * selected tab into the static screen field, and onResume selects that tab again, so the choice
 * survives the activity being paused or recreated within the same process. onStart and onStop
 * report to analytics and trigger the rate prompt.
 */
package com.dalvimex.app.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalvimex.app.App;
import com.dalvimex.app.R;
import com.dalvimex.app.RateThisApp;
import com.dalvimex.app.Screen;
import com.dalvimex.app.Utils;
import com.dalvimex.utils.Constants;
import com.dalvimex.app.adapter.ViewPagerAdapter;
import com.dalvimex.utils.HttpUtils;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Calendar;

import org.json.JSONObject;

public class Main extends SherlockFragmentActivity {
	
	SharedPreferences preferences;
	ActionBar mActionBar;
	ViewPager mPager;
	/**
	 * Static, so it outlives this activity instance; it stays null until the first onPause, and
	 * then onResume selects no tab.
	 */
	public static Screen screen;
	ActionBar.Tab gamesTab, emulatorsTab, favoritesTab;
	int launches = 0;
	/**
	 * Launch counter key: incremented in each onCreate and set back to 0 when the rating dialog is
	 * cancelled or dismissed.
	 */
	String KEY_LAUNCHES = "launches";
	String KEY_RATED = "rated";
	String rateChoice = "";
	private AdView adView;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		adView = (AdView)this.findViewById(R.id.adView);
		// adView must be assigned first, because the task's onPostExecute passes it to
		// Utils.showAd.
		getAdRequest();
		getSupportActionBar().setTitle(Utils.getTitle(this));

		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mPager = (ViewPager) findViewById(R.id.pager);

		FragmentManager fm = getSupportFragmentManager();

		/** Defining a listener for pageChange */
		ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// A swipe in the pager selects the matching tab; onTabSelected below handles the
				// reverse direction.
				mActionBar.setSelectedNavigationItem(position);
			}
		};
		 
		mPager.setOnPageChangeListener(pageChangeListener);
		
		/** Setting the pager adapter to the pager object */
		ViewPagerAdapter viewpageradapter = new ViewPagerAdapter(fm);
		mPager.setAdapter(viewpageradapter);
		

		/** Defining tab listener */
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabReselected(ActionBar.Tab tab,
					FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab,
					FragmentTransaction ft) {
				mPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab,
					FragmentTransaction ft) {
			}
		};
		// Tabs are added in this order, so their navigation indexes are emulators 0, games 1,
		// favorites 2, which the switch in onPause depends on.
		emulatorsTab = mActionBar.newTab().setText(getString(R.string.emulators)).setTabListener(tabListener);
		mActionBar.addTab(emulatorsTab);

		gamesTab = mActionBar.newTab().setText(getString(R.string.games)).setTabListener(tabListener);
		mActionBar.addTab(gamesTab);
		mActionBar.selectTab(gamesTab); // Select games tab first	
		// Index 1 is the games tab, which is selected before favorites is added.
		mActionBar.setSelectedNavigationItem(1);

		favoritesTab = mActionBar.newTab().setText(getString(R.string.favorites)).setTabListener(tabListener);
		mActionBar.addTab(favoritesTab);	

		preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Incremented on every run of onCreate, including when the activity is recreated.
		preferences.edit().putInt(KEY_LAUNCHES, preferences.getInt(KEY_LAUNCHES, 0) + 1).commit();

		showTutorialIfNeeded();
		
		((App) getApplication())
				.getTracker(App.TrackerName.APP_TRACKER);
		
	}

	private void showTutorialIfNeeded() {
		boolean tutorial_done = preferences.getBoolean("tutorial_done", false);
		// Starts the tutorial only while tutorial_done is unset and a connection is available;
		// this method never sets the flag.
		if (!tutorial_done)
			if (Utils.hasInternet(this))
				startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
	}
	
	private void openPlayStore() {
		String appPackageName = getPackageName();
		try {
			// Tries the market: scheme first and falls back to the web store page when no activity
			// handles it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}	
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
		
		// Selects the tab stored by onPause; the null checks cover the case where onCreate did not
		// set up the tabs.
		if (screen == Screen.GAMES) {
			if (mActionBar != null)
				if (gamesTab != null)
					mActionBar.selectTab(gamesTab);
		}
		else if (screen == Screen.EMULATORS) {
			if (mActionBar != null)
				if (emulatorsTab != null)
					mActionBar.selectTab(emulatorsTab);
		}
		else if (screen == Screen.FAVORITES)
			if (mActionBar != null)
				if (favoritesTab != null)
					mActionBar.selectTab(favoritesTab);
	}

	@SuppressWarnings("deprecation")
	private void askToRate() {
		launches = preferences.getInt(KEY_LAUNCHES, 1);
		// Falls back to today's day of year when no date is stored, which makes days 0; the stored
		// date is then replaced with today before the comparison below.
		long lastOpenedDate = preferences.getLong("date", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		preferences.edit().putLong("date", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();

		final String rate_items[] = getResources().getStringArray(R.array.rate_dialog_items);
		AlertDialog askToRateDialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.what_do_you_think))
		.setSingleChoiceItems(rate_items, 0,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// rateChoice changes only when an item is tapped; showing item 0 as preselected
				// does not set it.
				rateChoice = rate_items[which];
			}
		})
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The first two choices open the store; the next two mark the app as rated so the
				// prompt is skipped later; anything else just closes the dialog.
				if (rateChoice.equals(rate_items[0]))
					openPlayStore();
				else if (rateChoice.equals(rate_items[1]))
					openPlayStore();
				else if (rateChoice.equals(rate_items[2]))
					preferences.edit().putBoolean(KEY_RATED, true).commit();
				else if (rateChoice.equals(rate_items[3]))
					preferences.edit().putBoolean(KEY_RATED, true).commit();
				else
					dialog.dismiss();
			}
		})
		.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				// Declining restarts the launch count from 0 and clears the rated flag.
				preferences.edit().putInt(KEY_LAUNCHES, 0).commit();
				preferences.edit().putBoolean(KEY_RATED, false).commit();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				preferences.edit().putInt(KEY_LAUNCHES, 0).commit();
				preferences.edit().putBoolean(KEY_RATED, false).commit();
			}
		})
		.create();
		// Difference in day of year, e.g. stored 100 and today 104 gives 4, which falls within the
		// 7-day window.
		long days = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - lastOpenedDate;
		if (!preferences.getBoolean(KEY_RATED, false)) {
			// The prompt needs all three conditions: not yet rated, exactly the third launch, and
			// a last visit within 7 days.
			if (launches == 3) {//This is third launches
				if (days <= 7) //This is a week
					askToRateDialog.show();
			}
		}
	}

	public static void setScreen(Screen screen) {
		Main.screen = screen;
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance(this).activityStart(this);
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    RateThisApp.onStart(this);
	    RateThisApp.showRateDialogIfNeeded(this);

	    
	}

	@Override
	public void onStop() {
	  super.onStop();
	  GoogleAnalytics.getInstance(this).reportActivityStop(this);
	  EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause() {	
		// The ad is paused before super.onPause, and onDestroy likewise destroys it before
		// super.onDestroy.
		adView.pause();
		super.onPause();
		if(mActionBar != null)
			switch (mActionBar.getSelectedNavigationIndex()) {
			case 0:
				setScreen(Screen.EMULATORS);
				break;
			case 1:
				setScreen(Screen.GAMES);
				break;
			case 2: 
				setScreen(Screen.FAVORITES);
				break;
			default:
				setScreen(Screen.GAMES);
				break;
			}
		}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}
	
	private void getAdRequest() {
	    // The network call and JSON parsing run in doInBackground, away from the UI thread;
	    // onPostExecute runs on the UI thread and reads the stored flag.
	    new AsyncTask<String, String, String>() {

	        private String response;
	        private JSONObject jo;
			
			@Override
			protected String doInBackground(String... arg0) {
				response = HttpUtils.getResponse(Constants.getServerUrl("http://romsite.example/api/ads/settings.php"));
	        	// An empty response leaves earlier stored settings as they are; a parse error or
	        	// missing key is caught, and only the flags written before the failing key are
	        	// stored.
	        	if(!TextUtils.isEmpty(response)){
	        		try {
						jo = new JSONObject(response);
		            	Utils.setAds(Main.this, "key_bottom", jo.getBoolean("bottom"));
		            	Utils.setAds(Main.this, "key_interestitial", jo.getBoolean("interstitial"));
		            	Utils.setAds(Main.this, "key_rectangle", jo.getBoolean("rectangle"));
					} catch (Exception e) {
						e.printStackTrace();
					} 
	        	}
				return null;
			}
    		@Override
    		protected void onPostExecute(String result) {
    			// Shows the banner only when the stored key_bottom flag reports ads on, whether it
    			// was written by this fetch or an earlier one.
    			if(Utils.isAds(Main.this , "key_bottom" , false)){
    				Utils.showAd(adView, Main.this);
    			}	
    		}
	    }.execute();
	    
	}

}
