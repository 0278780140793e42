/*
 * Exercises SouratesActivity, the paged surah reader, under Robolectric. It checks page content
 * and headers, display preferences applied as rows are rebuilt, opening at a given verse, the tabs
 * kept in step with the pager, the sliding sidebar and its nine entries, and the scroll position
 * kept after preferences. open, page, text and header are static so other test classes can reuse
 * them. open builds the activity from the selectedSurah and selectedAyat extras and drains the
 * main looper so posted setup finishes. entry resets ShadowDialog before each click, so a null
 * result means that entry opened no dialog.
 */
package com.selvario.quran_alkareem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import com.selvario.quran_alkareem.utils.AnimationLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SouratesActivityTest {

    static SouratesActivity open(int sura) {
        // Granted before launch so the activity sees the permission as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent in = new Intent().putExtra("selectedSurah", sura).putExtra("selectedAyat", 0);
        SouratesActivity a = Robolectric.buildActivity(SouratesActivity.class, in).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Only pages the ViewPager has already built are its children, so the wanted page must exist;
     * otherwise an AssertionError names it. The surah number is read from each page's first row.
     */
    static ListView page(Activity a, int sura) {
        ViewPager pager = a.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView lv = pager.getChildAt(i).findViewById(R.id.listViewSura);
            if (((com.selvario.quran_alkareem.utils.AyatPartV2) lv.getAdapter().getItem(0)).getSurahNumber() == sura)
                return lv;
        }
        throw new AssertionError("no page " + sura);
    }

    /**
     * Builds a fresh row view for the position rather than reading a laid-out child.
     */
    static TextView text(ListView lv, int row, int id) {
        return lv.getAdapter().getView(row, null, lv).findViewById(id);
    }

    static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.surahTitle)).getText() + " | " + ((TextView) a.findViewById(R.id.surahLength)).getText();
    }

    @Test
    public void readsSuraPagesWithTabsTitleAndDisplayPrefs() {
        SouratesActivity a = open(1);
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(114, pager.getAdapter().getCount());
        assertEquals("2 - The Cow | Number of verses: 286", header(a));
        ListView cow = page(a, 1);
        // 287 rows for 286 verses: row 0 is an extra opening row with its counter hidden, so verse
        // n sits at row n.
        assertEquals(287, cow.getAdapter().getCount());
        SectionIndexer ix = (SectionIndexer) cow.getAdapter();
        // The fast-scroll section for row 255 is labelled "250".
        assertEquals("250", ix.getSections()[ix.getSectionForPosition(255)]);
        assertEquals(View.GONE, text(cow, 0, R.id.counter).getVisibility());
        assertTrue(text(cow, 0, R.id.arabic).getText().toString().startsWith("بِسۡمِ"));
        assertEquals("Bismi Allahi alrrahmani alrraheemi", text(cow, 0, R.id.transcription).getText().toString());
        assertEquals("1", text(cow, 1, R.id.counter).getText().toString());
        assertEquals("الٓمٓ", text(cow, 1, R.id.arabic).getText().toString());
        assertEquals("Aliflammeem", text(cow, 1, R.id.transcription).getText().toString());
        assertEquals("Alif, Lam, Meem", text(cow, 1, R.id.translation).getText().toString());
        // The juz and hizb block is hidden on row 1 and shown on rows 75 and 142 with the values
        // asserted.
        assertEquals(View.GONE, ((View) text(cow, 1, R.id.juz).getParent()).getVisibility());
        assertEquals("Juz 1 Hizb 2", text(cow, 75, R.id.juz).getText() + " " + text(cow, 75, R.id.hizb).getText());
        assertEquals("Juz 2 Hizb 3", text(cow, 142, R.id.juz).getText() + " " + text(cow, 142, R.id.hizb).getText());

        // These preferences are written after the rows were first built, and the rows fetched next
        // reflect them, so the adapter reads preferences each time it builds a row.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("transcription", false)
                .putInt("textSize", 5).putInt("prefsArabicColorKey", 0xFF123456).commit();
        assertEquals(View.GONE, text(cow, 1, R.id.transcription).getVisibility());
        assertEquals(View.VISIBLE, text(cow, 1, R.id.translation).getVisibility());
        TextView arabic = text(cow, 1, R.id.arabic);
        // textSize 5 is expected to give 37 scaled units, and dividing by scaledDensity turns the
        // pixel size back into that unit.
        assertEquals(37f, arabic.getTextSize() / a.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertEquals(0xFF123456, arabic.getCurrentTextColor());

        Intent deep = new Intent().putExtra("selectedSurah", 1).putExtra("selectedAyat", 255);
        // A second activity opened at selectedAyat 255 has that row at the top once the looper has
        // run.
        SouratesActivity d = Robolectric.buildActivity(SouratesActivity.class, deep).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(255, page(d, 1).getFirstVisiblePosition());
        // An intent with no extras moves the pager back to item 0.
        d.onNewIntent(new Intent());
        assertEquals(0, ((ViewPager) d.findViewById(R.id.pager)).getCurrentItem());

        // The tab strip's first child holds one tab per surah.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.scrolling_tabs)).getChildAt(0);
        assertEquals(114, tabs.getChildCount());
        // Selecting page 2 must update the header and the selected tab, and clicking tab 0 must
        // move the pager back.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 - Family of Imran | Number of verses: 200", header(a));
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());
        assertEquals(201, page(a, 2).getAdapter().getCount());
        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(0).isSelected());
        assertEquals("1 - The Opener | Number of verses: 7", header(a));
    }

    /**
     * Sends a full key press, down then up, and drains the main looper.
     */
    private static void menuKey(Activity a) {
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog entry(SouratesActivity a, int i) {
        ShadowDialog.reset();
        ListView menu = a.findViewById(R.id.lvLeftMenu);
        shadowOf(menu).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void sidebarOpensClosesAndItsEntriesLeadOn() {
        SouratesActivity a = open(0);
        AnimationLayout side = a.findViewById(R.id.animation_layout);
        // The content button and the menu key each toggle the sidebar.
        assertFalse(side.isOpening());
        a.findViewById(R.id.content_button).performClick();
        assertTrue(side.isOpening());
        a.findViewById(R.id.content_button).performClick();
        assertFalse(side.isOpening());
        menuKey(a);
        assertTrue(side.isOpening());
        menuKey(a);
        assertFalse(side.isOpening());
        menuKey(a);
        // Back with the sidebar open closes it instead of finishing the activity.
        a.onBackPressed();
        assertFalse(side.isOpening());
        assertFalse(a.isFinishing());

        ListView menu = a.findViewById(R.id.lvLeftMenu);
        // Entries 0, 3 and 6 start activities instead of dialogs: preferences, search with request
        // code 23, and an intent whose data uses the market scheme. The other entries open
        // dialogs, checked by their views or titles, and the audio dialog lists six items.
        assertEquals(9, menu.getAdapter().getCount());
        assertNull(entry(a, 0));
        assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(entry(a, 1).findViewById(R.id.sidebar_list));
        ListView audio = (ListView) ((ViewGroup) entry(a, 2).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, audio.getAdapter().getCount());
        assertNull(entry(a, 3));
        assertEquals(23, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertNotNull(entry(a, 4).findViewById(R.id.editSurahQA));
        entry(a, 5);
        assertEquals("Contact us", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(entry(a, 6));
        assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
        assertEquals("Al-Fatihah", ((TextView) entry(a, 7).findViewById(R.id.selected_surah_title)).getText().toString());
        entry(a, 8);
        assertEquals("Facebook", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void placeKeptAfterPreferences() {
        // For each pair of page and row, opening preferences and coming back with RESULT_CANCELED
        // must leave the list at the same first visible row.
        SouratesActivity a = open(1);
        ViewPager pager = a.findViewById(R.id.pager);
        int[][] places = {{1, 100}, {35, 12}};
        for (int[] p : places) {
            pager.setCurrentItem(p[0]);
            page(a, p[0]).setSelection(p[1]);
            shadowOf(Looper.getMainLooper()).idle();
            entry(a, 0);
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(p[1], page(a, p[0]).getFirstVisiblePosition());
        }
    }
}
