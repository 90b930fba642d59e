package com.seldarex.unrar;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.seldarex.kkdrj.R;

/**
 * Hosts SearchFragment.
 */
public class SearchActivity extends android.support.v7.app.c {
	private SearchFragment searchFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(SettingsActivity.getThemeResId(this));
		super.onCreate(savedInstanceState);
		
		/* Google Analytics Tracker */
		((SimpleUnrarApplication)getApplication()).getTracker(SimpleUnrarApplication.TrackerId.APP_TRACKER);
		
		setContentView(R.layout.fragment_search);
		// Can be null. onKeyDown checks for that before forwarding.
		searchFragment = (SearchFragment) f().a(R.id.search_fragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys go to the fragment first. Default handling runs only when the fragment does not
		// consume them.
		if (searchFragment != null && searchFragment.r()) {
			if (searchFragment.onBackKey(keyCode, event)) {
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        com.google.android.gms.analytics.d.a((Context) this).a(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        com.google.android.gms.analytics.d.a((Context) this).a(this);
    }
}
