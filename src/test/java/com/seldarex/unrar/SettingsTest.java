/*
 * Before each test, opens SettingsActivity with the intent the main screen's settings menu starts.
 * Each test then checks that a choice is stored under its key in the default shared preferences,
 * shown as the summary, and read back by SettingsActivity's static getters. The last two tests
 * check the intents the link preferences send and the about screen's heading. click drives a
 * preference as a tap would, and stored reads back what was written.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.seldarex.kkdrj.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The settings screen opened from the main screen's menu, and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SettingsActivity settings;

    /**
     * Runs before every test, so each test gets a newly built settings screen.
     */
    @Before
    public void openSettings() {
        SimpleUnrarActivity main = AppHost.openMainScreen();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * performClick with the preference screen runs the preference's own click handling without a
     * touch event.
     */
    private Preference click(String key) {
        Preference preference = settings.findPreference(key);
        preference.performClick(settings.getPreferenceScreen());
        return preference;
    }

    /**
     * Reads the default shared preferences; null means the key was never written.
     */
    private String stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(settings).getString(key, null);
    }

    @Test
    public void homeFolderIsPickedAndStored() throws Exception {
        File home = temp.newFolder("home");
        Preference preference = click("default_home_path");
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Adding file_path starts the picker at the temporary folder, so pressing OK returns that
        // folder.
        started.intent.putExtra("file_path", home.getPath());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started.intent).setup().get();
        picker.findViewById(R.id.dialogButtonOK).performClick();
        // Delivers the picker's result to settings as the system would; the three asserts below
        // expect this to store the path and set the summary.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(home.getPath(), stored("default_home_path"));
        assertEquals(home.getPath(), preference.getSummary().toString());
        assertEquals(home.getPath(), SettingsActivity.getDefaultHomePath(settings));
    }

    @Test
    public void languageIsStoredAndApplied() {
        Preference preference = click("default_language");
        // Item 1 of the language dialog must be German: stored as "de" with the summary "Deutsch".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals("de", stored("default_language"));
        assertEquals("Deutsch", preference.getSummary().toString());
        // A language change restarts SimpleUnrarActivity, and any activity created afterwards must
        // carry the de locale in its base context.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SimpleUnrarActivity.class.getName(), restart.getComponent().getClassName());
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("de", about.getBaseContext().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void themeIsStoredAndApplied() {
        // The change listener has to accept "3" before setValue writes it, which mirrors how the
        // list's dialog only stores values the listener allows.
        Preference preference = settings.findPreference("simple_unrar_theme");
        // What the list's own dialog does when "Dark" is chosen
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, "3"))
            ((ListPreference) preference).setValue("3");

        assertEquals("3", stored("simple_unrar_theme"));
        assertEquals("Dark", preference.getSummary().toString());
        // Value "3" must resolve to AppThemeDark both in the static getter and in a newly started
        // AboutActivity.
        assertEquals(R.style.AppThemeDark, SettingsActivity.getThemeResId(settings));
        assertEquals(R.style.AppThemeDark, Robolectric.setupActivity(AboutActivity.class).getThemeResId());
    }

    @Test
    public void linksSendTheirIntents() {
        // Each click starts exactly one intent, read back in order with getNextStartedActivity.
        click("about_this_app");
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click("rate_this_app");
        assertEquals("market://details?id=com.example.unrar", shadowOf(settings).getNextStartedActivity().getDataString());
        click("other_app");
        assertEquals("market://search?q=pub:Example Studio", shadowOf(settings).getNextStartedActivity().getDataString());
        click("share_this_app");
        // Sharing goes through a chooser, so the ACTION_SEND intent sits inside the chooser's
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Extract RAR and ZIP archives: https://play.google.com/store/apps/details?id=com.example.unrar"
                + " (market://details?id=com.example.unrar)", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The heading joins the app name and the version as "name vversion".
        assertEquals("Simple Unrar v1.0", AppHost.text(about, R.id.app_name_version));
    }
}
