/*
 * Shows the app's settings screen and offers static helpers that other activities use to read the
 * stored home path, language and theme from the default shared preferences. One change listener
 * keeps each preference's summary current and writes the home path and language values itself. The
 * theme is applied before super.onCreate, and the language is applied in onPostCreate before the
 * preference screen is built, so the setup methods run under the chosen locale. A file picker
 * returns the home path through onActivityResult with request code 1, and the language dialog
 * relaunches the main activity after a choice.
 */
package com.seldarex.unrar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.seldarex.kkdrj.R;

import java.util.Locale;

/**
 * Activity that shows the app's preferences
 */
public class SettingsActivity extends PreferenceActivity
{
    /**
     * This listener is also called directly by the init methods, the language dialog and the
     * picker result, not only by the framework. It returns true so the framework stores values for
     * preferences it changes itself. Direct calls bypass that storage, which is why the home path
     * and language branches commit explicitly. The theme branch only updates the summary.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            String stringValue = value.toString();
            CharSequence summary = stringValue;

            if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // findIndexOfValue returns -1 for a value that is not among the entry values. An
                // example is the empty string initThemePreference passes when no theme is stored.
                // The summary then becomes null rather than showing the raw value.
                summary = (index >= 0 ? listPreference.getEntries()[index] : null);
            }
            else if (preference.getKey().equals("default_home_path"))
            {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
                // commit writes synchronously, so getDefaultHomePath sees the new path as soon as
                // this returns.
                editor.putString(preference.getKey(), stringValue).commit();
            }
            else if (preference.getKey().equals("default_language"))
            {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
                editor.putString(preference.getKey(), stringValue).commit();

                // "default" is not a language code, so it gets a fixed label instead of a locale
                // display name.
                if (stringValue.equals("default"))
                {
                    summary = "Default";
                }
                else
                {
                    Locale locale = new Locale(stringValue);
                    // Naming the locale in its own language shows each choice in its own script.
                    // For example, "de" gives "Deutsch" whatever the current language is.
                    summary = locale.getDisplayName(locale);
                }
            }

            preference.setSummary(summary);
            return true;
        }
    };

    public static String getDefaultHomePath(Context context)
    {
        // The fallback is the external storage root, the same default setupHomePathPreference uses
        // for the summary.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("default_home_path", Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    private void initPreferences()
    {
        addPreferencesFromResource(R.xml.pref_general);

        setupHomePathPreference(findPreference("default_home_path"));
        initLanguagePreference(findPreference("default_language"));
        initThemePreference(findPreference("simple_unrar_theme"));

        setupAboutPreference(findPreference("about_this_app"));
        setupRateAppPreference(findPreference("rate_this_app"));
        setupSharePreference(findPreference("share_this_app"));
        setupOtherAppsPreference(findPreference("other_app"));
    }

    /**
     * "pt" is widened to Brazilian Portuguese, while other codes become language-only locales. The
     * base context's resource configuration is changed in place, so only resources loaded after
     * this call use the new locale. Callers must therefore run it before inflating or building
     * their UI.
     */
    public static void applyLanguage(Activity activity)
    {
        String lang = getDefaultLanguage(activity);
        Locale locale;
        if (lang.equals("default"))
        {
            locale = Locale.getDefault();
        }
        else if (lang.equals("pt"))
        {
            locale = new Locale("pt", "BR");
        }
        else
        {
            locale = new Locale(lang);
        }

        Resources resources = activity.getBaseContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static String getDefaultLanguage(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("default_language", "default");
    }

    /**
     * The share text is formatted from share_text with a web link and a market link built from the
     * package name. Any exception is only printed, so a failure leaves the screen unchanged.
     */
    private void shareApp()
    {
        try
        {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.share_text, "https://play.google.com/store/apps/details?id=" + getPackageName(),
                            "market://details?id=" + getPackageName()));
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.app_share_txt)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * List preferences store strings, so the value is parsed here. "0" to "4" select a style, for
     * example "3" gives AppThemeDark. Any other number keeps the initial top style, and a
     * non-numeric value throws NumberFormatException.
     */
    public static int getThemeResId(Context context)
    {
        int themeId = R.style.CustomActionBarThemeTop;

        String theme = PreferenceManager.getDefaultSharedPreferences(context).getString("simple_unrar_theme", "0");
        switch (Integer.parseInt(theme))
        {
            case 0:
                themeId = R.style.CustomActionBarThemeTop;
                break;

            case 1:
                themeId = R.style.CustomActionBarThemeMid;
                break;

            case 2:
                themeId = R.style.CustomActionBarThemeBot;
                break;

            case 3:
                themeId = R.style.AppThemeDark;
                break;

            case 4:
                themeId = R.style.AppThemeLight;
                break;
        }

        return themeId;
    }

    private void initThemePreference(Preference preference)
    {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // The default is an empty string rather than "0", so an unset theme shows no summary even
        // though getThemeResId treats it as the top style.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        String value = prefs.getString(preference.getKey(), "");
        // Called directly only to fill in the summary on screen creation. The list branch writes
        // nothing back.
        preferenceChangeListener.onPreferenceChange(preference, value);
    }

    public void initLanguagePreference(final Preference languagePreference)
    {
        languagePreference.setOnPreferenceChangeListener(preferenceChangeListener);

        String value = PreferenceManager.getDefaultSharedPreferences(this).getString("default_language", "default");
        preferenceChangeListener.onPreferenceChange(languagePreference, value);

        // The click opens the custom locale dialog, and returning true marks the click as handled.
        languagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                showLanguageDialog(languagePreference);
                return true;
            }
        });
    }

    public void showLanguageDialog(final Preference languagePreference)
    {
        // Index 0 must stay "default", since strings[0] and the position check depend on it. The
        // order here is the order shown in the dialog.
        final String[] locales = {"default", "de", "en", "es", "fr", "el", "it", "lv", "nl", "pl", "sk", "pt", "sv", "ru", "tr", "uk", "zh"};
        final String[] strings = new String[locales.length];
        strings[0] = "Default";

        // If the stored language is not in the list, the position stays -1 and no item is
        // pre-checked.
        int position = -1;

        String lang = getDefaultLanguage(this);

        if (lang.equals("default"))
        {
            position = 0;
        }

        for (int i = 1; i < locales.length; i++)
        {
            if (position == -1 && lang.equals(locales[i]))
            {
                position = i;
            }

            Locale locale = new Locale(locales[i]);
            strings[i] = locale.getDisplayName(locale);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.pref_title_default_language)
                .setSingleChoiceItems(strings, position, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int position)
                    {
                        // The choice goes through the listener so it is both committed and
                        // summarised. The main activity is then started with CLEAR_TOP, which
                        // clears the activities above it, so it is rebuilt and its onCreate
                        // applies the new language.
                        preferenceChangeListener.onPreferenceChange(languagePreference, locales[position]);
                        dialog.dismiss();

                        Intent intent = new Intent(SettingsActivity.this, SimpleUnrarActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }).show();
    }

    public void setupOtherAppsPreference(Preference preference)
    {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                try
                {
                    // The market scheme needs a store app. When none handles it,
                    // ActivityNotFoundException triggers the web search URL instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Studio")));
                }
                catch (ActivityNotFoundException e)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Example Studio")));
                }

                return true;
            }
        });
    }

    public void setupRateAppPreference(Preference preference)
    {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                String packageName = getPackageName();

                try
                {
                    // Same fallback as the other-apps item: the store app is tried first, then the
                    // web page for this package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                }
                catch (ActivityNotFoundException e)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }

                return true;
            }
        });
    }

    public void setupSharePreference(Preference preference)
    {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                shareApp();
                return true;
            }
        });
    }

    public void setupAboutPreference(Preference preference)
    {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
                return true;
            }
        });
    }

    public void setupHomePathPreference(Preference preference)
    {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // Same default as getDefaultHomePath, so the summary matches the path the rest of the app
        // uses.
        String value = prefs.getString(preference.getKey(), Environment.getExternalStorageDirectory().getAbsolutePath());
        preferenceChangeListener.onPreferenceChange(preference, value);

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The picker opens at the current home path, and pick_directory set to 1 asks for
                // a folder. Request code 1 ties the reply to the branch in onActivityResult.
                Intent pickerIntent = new Intent(SettingsActivity.this, FilePickerActivity.class);
                pickerIntent.putExtra("file_path", getDefaultHomePath(SettingsActivity.this));
                pickerIntent.putExtra("pick_directory", 1);
                startActivityForResult(pickerIntent, 1);

                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed picks leave the stored path and summary unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {
                String outputPath = data.getStringExtra("file_path");
                Preference preference = findPreference("default_home_path");
                // Routing through the listener both commits the picked path and refreshes the
                // summary.
                preferenceChangeListener.onPreferenceChange(preference, outputPath);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setTheme has to come before super.onCreate for the theme to take effect on the window.
        int themeId = getThemeResId(this);
        setTheme(themeId);

        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_settings);

        // Get tracker.
        ((SimpleUnrarApplication) getApplication()).getTracker(SimpleUnrarApplication.TrackerId.APP_TRACKER);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The language must be set before initPreferences, because addPreferencesFromResource
        // loads titles from resources at that point.
        applyLanguage(this);
        initPreferences();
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
