/*
 * Shows an about screen with the app name and the installed version name. It takes theme and
 * language from SettingsActivity and reports the activity start to Google Analytics when the
 * screen becomes visible.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.seldarex.kkdrj.R;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the window and the layout inflated by
        // setContentView both use it.
        setTheme(SettingsActivity.getThemeResId(this));
        super.onCreate(savedInstanceState);
        SettingsActivity.applyLanguage(this);
        setContentView(R.layout.activity_about);
        setTitle(R.string.menu_about);

        String versionName = "";
        String appName = getString(R.string.app_name);

        // Obtain the shared Tracker instance.
        SimpleUnrarApplication application = (SimpleUnrarApplication) getApplication();
        application.getTracker(SimpleUnrarApplication.TrackerId.APP_TRACKER);

        // The version comes from this app's own package info. If the lookup fails, versionName
        // stays empty and the label shows the app name followed by just " v".
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.app_name_version)).setText(appName + " v" + versionName);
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
