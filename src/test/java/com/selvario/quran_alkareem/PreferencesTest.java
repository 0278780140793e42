/*
 * Tests the Preferences screen, both when opened from the reader's sidebar and on its own. Helpers
 * find a preference's adapter row by key, click it, and pick an entry in the list dialog that a
 * list preference shows. The first test changes the language and follows it back into the reader.
 * The second walks every row, flipping each checkbox and choosing the last value of each list,
 * then pins the set of keys. It also checks which language codes return a translation for the
 * first verse.
 */
package com.selvario.quran_alkareem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvario.quran_alkareem.translations.Translation;
import com.selvario.quran_alkareem.utils.IntListPreference;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * GlobalScope's statics outlive a single test in this JVM, so they are nulled after each test
     * to keep them from reaching the next one.
     */
    @After
    public void reset() {
        GlobalScope.translation = null;
        GlobalScope.SURAS = null;
    }

    /**
     * Returns the adapter position of the preference with this key, or -1. Positions count
     * category rows too, so the lookup goes through the adapter rather than a fixed index.
     */
    static int row(Preferences p, String key) {
        ListAdapter ad = p.getListView().getAdapter();
        for (int i = 0; i < ad.getCount(); i++)
            if (key.equals(((Preference) ad.getItem(i)).getKey()))
                return i;
        return -1;
    }

    static void click(Preferences p, int row) {
        p.getListView().performItemClick(null, row, row);
        ReaderActionsTest.idle();
    }

    /**
     * item is the index of the entry in the dialog that the preference opens.
     */
    static void choose(Preferences p, String key, int item) {
        click(p, row(p, key));
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(null, item, item);
        ReaderActionsTest.idle();
    }

    @Test
    public void languageChangeShowsTranslationAndPrivacyOpens() {
        GlobalScope.translation = null; // a static kept from an earlier test holds that test's context
        SouratesActivity a = SouratesActivityTest.open(1);
        // Sidebar entry 0 opens the settings for a result, which the test later feeds back by
        // hand.
        ReaderActionsTest.sidebar(a, 0);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Preferences.class.getName(), r.intent.getComponent().getClassName());
        Preferences p = Robolectric.buildActivity(Preferences.class, r.intent).setup().get();

        click(p, row(p, "privacyPolicyKey"));
        Intent web = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("/privacy_policies/"));

        // Item 7 stores the code "in". Choosing a language finishes this screen and starts a new
        // Preferences.
        choose(p, "lang", 7);
        assertEquals("in", PreferenceManager.getDefaultSharedPreferences(p).getString("lang", null));
        assertTrue(p.isFinishing());
        assertEquals(Preferences.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        // The result carries no data, yet the reader still shows Indonesian, so the reader reads
        // the saved "lang" preference.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        ReaderActionsTest.idle();
        assertEquals("in", PreferenceManager.getDefaultSharedPreferences(a).getString("lang", null));
        ListView lv = SouratesActivityTest.page(a, 1);
        TextView tr = lv.getChildAt(0).findViewById(R.id.translation);
        assertEquals("Dengan nama Allah Yang Maha Pengasih, Maha Penyayang", tr.getText().toString());
        assertEquals("Indonesian", a.getTitle().toString());
    }

    @Test
    public void everyKeyReadCanBeSet() {
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(p);
        ListAdapter ad = p.getListView().getAdapter();
        TreeSet<String> keys = new TreeSet<>();
        for (int i = 0; i < ad.getCount(); i++) {
            Preference pref = (Preference) ad.getItem(i);
            String key = pref.getKey();
            if (pref instanceof CheckBoxPreference) {
                boolean was = ((CheckBoxPreference) pref).isChecked();
                click(p, i);
                // Passing the old value as the default makes a key that was never written fail the
                // check.
                assertEquals(key, !was, sp.getBoolean(key, was));
            } else if (pref instanceof ListPreference && !key.equals("lang")) {
                CharSequence[] values = ((ListPreference) pref).getEntryValues();
                choose(p, key, values.length - 1);
                String last = values[values.length - 1].toString();
                // IntListPreference stores its value as an int, so the string entry value is
                // parsed before comparing.
                if (pref instanceof IntListPreference)
                    assertEquals(key, Integer.parseInt(last), sp.getInt(key, 0));
                else
                    assertEquals(key, last, sp.getString(key, null));
            } else if (key == null || key.equals("display_category")) {
                continue;
            }
            keys.add(key);
        }
        // The sorted set's string pins the exact set of keys the screen exposes.
        assertEquals("[arabic, arabicTextSpacing, arabicfont, audiobackground, autorotation, forceVerticalLayout, lang, "
                + "playFromAyatOnClick, prefsArabicColorKey, prefsTranscriptColorKey, prefsTranslationColorKey, privacyPolicyKey, "
                + "reciters, show_push_notif, textSize, topPanel, transcription, translation]", keys.toString());
        assertEquals("Pak_Nastaleeq.ttf", sp.getString("arabicfont", null));

        String[] codes = p.getResources().getStringArray(R.array.langvalues);
        // The langvalues resource must list the same codes, in the same order, as
        // GlobalScope.LANGUAGES.
        assertEquals(Arrays.asList(GlobalScope.LANGUAGES), Arrays.asList(codes));
        Translation t = new Translation(p);
        StringBuilder served = new StringBuilder();
        // For each code, the test saves it, reloads the translation and records the first eight
        // characters of verse 1:1 when non-empty. A code missing from the expected string returns
        // an empty verse.
        for (String code : codes) {
            sp.edit().putString("lang", code).commit();
            t.updateLang();
            if (!t.getVerse(1, 1).isEmpty())
                served.append(code).append(' ').append(t.getVerse(1, 1), 0, 8).append('|');
        }
        assertEquals("en This is |es Este es |fr C'est le|in Kitab (A|ru Это Писа|tr Bu, doğr|ur یہ اللہ |sv DENNA Sk|zh 这部经，其中毫无|bn এ সেই কি|",
                served.toString());
    }
}
