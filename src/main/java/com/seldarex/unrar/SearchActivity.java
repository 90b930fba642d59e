/*
 * Hosts the search fragment and routes key presses to it first, so Back can move from the results
 * list to the search form before the activity handles the key. It fetches the application's
 * analytics tracker on creation and calls Google Analytics in onStart and onStop.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.seldarex.kkdrj.R;

public class SearchActivity extends AppCompatActivity {
	private SearchFragment searchFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(SettingsActivity.getThemeResId(this));
		super.onCreate(savedInstanceState);
		
		/* Google Analytics Tracker */
		((SimpleUnrarApplication)getApplication()).getTracker(SimpleUnrarApplication.TrackerId.APP_TRACKER);
		
		setContentView(R.layout.fragment_search);
		searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment gets the key only while visible; if it declines the key, the default
		// handling runs.
		if (searchFragment != null && searchFragment.isVisible()) {
			if (searchFragment.onBackKey(keyCode, event)) {
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
}
