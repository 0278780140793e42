/*
 * Builds the settings screen from an XML resource and adjusts it at runtime. It fills the Arabic
 * font list from two string arrays, dropping the last entry before KitKat. It restarts the screen
 * and switches the default locale when the language changes. It presets the vertical-layout
 * checkbox once from the tablet flag, and routes the privacy item to a shared helper. All of this
 * happens in onCreate, and every findPreference lookup depends on the preferences resource having
 * been loaded first.
 */
package com.selvario.quran_alkareem;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Preferences extends PreferenceActivity {

  private SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This must run before any findPreference call, since a key not yet loaded yields null and the
    // casts below would then fail on first use.
    addPreferencesFromResource(R.xml.preferences);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    PreferenceCategory prefCategory = (PreferenceCategory) findPreference("display_category");
    boolean isTablet = getResources().getBoolean(R.bool.isTablet);

    getListView().setDivider(getResources().getDrawable(R.drawable.lib_ref_list_surah));
    getListView().setCacheColorHint(Color.TRANSPARENT);

    String[] font_array = getResources().getStringArray(R.array.font_array);
    String[] font_value = getResources().getStringArray(R.array.font_value);

    // Remove the last font with API < 19 (KitKat)
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;

    // Both arrays lose their last element, so with five fonts only the first four are offered; an
    // empty array here would make the new length -1 and throw.
    if (currentapiVersion < Build.VERSION_CODES.KITKAT) {
      String[] trimmedTitles = new String[font_array.length - 1];
      for (int i = 0; i < trimmedTitles.length; i++)
        trimmedTitles[i] = font_array[i];
      font_array = trimmedTitles;

      // Values are trimmed the same way, so each entry still pairs with the value at the same
      // index.
      String[] trimmedValues = new String[font_value.length - 1];
      for (int i = 0; i < trimmedValues.length; i++)
        trimmedValues[i] = font_value[i];
      font_value = trimmedValues;
    }

    ListPreference prefArabic = (ListPreference) findPreference("arabicfont");
    prefArabic.setEntries(font_array);
    prefArabic.setEntryValues(font_value);

    ListPreference pref = (ListPreference) findPreference("lang");
    pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The screen is relaunched with its own intent so its labels are inflated again; returning
        // true lets the ListPreference store the new language value.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
        String lang = (String) newValue;
        // The stored value is used as a bare language code, so a value such as "fr" gives a locale
        // with no country part.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        return true;
      }
    });

    // On first run, set the vertical layout option according to whether the device is a tablet
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
    // The flag defaults to true, so only the very first visit seeds the checkbox; after it is
    // stored as false, later user choices are never overwritten.
    boolean firstStartup = p.getBoolean("pref_boot_startup", true);

    CheckBoxPreference prefVertical = (CheckBoxPreference) findPreference("forceVerticalLayout");
    if (firstStartup) {
      // Checking a CheckBoxPreference also persists its value, so tablets start with vertical
      // layout turned on.
      prefVertical.setChecked(isTablet);

      // Also save new settings
      SharedPreferences.Editor edit = p.edit();
      edit.putBoolean("pref_boot_startup", false);
      // commit writes synchronously, so the flag is stored before the screen finishes building.
      edit.commit();
    }

    // Open the privacy policy when clicked
    Preference prefPrivacy = findPreference("privacyPolicyKey");
    prefPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        GlobalScope.openPrivacyPolicy(Preferences.this);
        return true;
      }
    });
  }
}
