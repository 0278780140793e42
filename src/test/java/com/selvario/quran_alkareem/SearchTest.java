/*
 * Drives SearchActivity and GlobalScope.getAyatSearched under Robolectric to check verse search
 * over Arabic, transliterated and translated text, the highlighting of matched words, the result
 * handed back to the reader, and what a new search screen restores. The search helper sets the
 * spinner and query box, presses the search button and waits until the result list holds a new
 * adapter. text, marked and refs then read row fields, coloured spans and verse references.
 * GlobalScope.translation is static and shared across tests, so reset() clears it after each test,
 * and the French test clears it again after changing the language preference.
 */
package com.selvario.quran_alkareem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvario.quran_alkareem.utils.AyatPart;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void reset() {
        // Without this, a translation loaded under the French preference would carry into the next
        // test.
        GlobalScope.translation = null;
    }

    /**
     * type is the spinner position, and the tests pair it with the query language: 0 with Arabic
     * words, 1 with transliterated words, 2 with translation words. Completion is detected only by
     * the adapter object changing, so each search must install a new adapter. Polling gives up
     * after 1200 rounds of 50 ms, about 60 seconds, and returns without failing, which leaves a
     * timeout for the assertions to catch.
     */
    static SearchActivity search(ActivityController<SearchActivity> c, int type, String words) throws Exception {
        SearchActivity s = c.get();
        ((Spinner) s.findViewById(R.id.langSearch)).setSelection(type);
        ((EditText) s.findViewById(R.id.inputSearch)).setText(words);
        ListView lv = s.findViewById(R.id.lvSearch);
        Object before = lv.getAdapter();
        s.findViewById(R.id.okSearch).performClick();
        // The sleep lets background search work progress, and the idle call between checks lets
        // main-thread work run.
        for (int t = 0; t < 1200 && lv.getAdapter() == before; t++) {
            Thread.sleep(50);
            ReaderActionsTest.idle();
        }
        return s;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Collects the text under each ForegroundColorSpan, lower-cased, in the order getSpans returns
     * them, so a repeated word appears once per occurrence. The cast needs the TextView to hold
     * spanned text.
     */
    static List<String> marked(View row, int id) {
        Spanned t = (Spanned) ((TextView) row.findViewById(id)).getText();
        List<String> l = new ArrayList<>();
        for (ForegroundColorSpan sp : t.getSpans(0, t.length(), ForegroundColorSpan.class))
            l.add(t.subSequence(t.getSpanStart(sp), t.getSpanEnd(sp)).toString().toLowerCase());
        return l;
    }

    /**
     * Joins each part's surah and ayat numbers as stored, e.g. "0:2", so an ayat number of zero
     * shows as a ":0" suffix.
     */
    static List<String> refs(List<AyatPart> parts) {
        List<String> l = new ArrayList<>();
        for (AyatPart p : parts)
            l.add(p.getSurahNumber() + ":" + p.getAyatNumber());
        return l;
    }

    @Test
    public void searchFromReaderReturnsVerse() throws Exception {
        // Opens the reader at surah 0 and triggers sidebar entry 3, which is expected to start
        // SearchActivity for a result with request code 23.
        SouratesActivity a = SouratesActivityTest.open(0);
        ReaderActionsTest.sidebar(a, 3);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(23, r.requestCode);
        assertEquals(SearchActivity.class.getName(), r.intent.getComponent().getClassName());
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, r.intent).setup();
        // The double space and mixed case in the query must not matter, and two verses are
        // expected.
        SearchActivity s = search(c, 2, "Unseen  PRAYER");
        assertEquals("2 verses", text(s.getWindow().getDecorView(), R.id.foundTxt));
        ListView lv = s.findViewById(R.id.lvSearch);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("2:3", text(row, R.id.search_ref));
        // Both query words are highlighted in the first row's translation, lower-cased by marked.
        assertEquals("[unseen, prayer]", marked(row, R.id.search_translation).toString());
        assertEquals("35:18", text(lv.getAdapter().getView(1, null, lv), R.id.search_ref));
        // Because this search was opened for a result, picking a row finishes it with RESULT_OK
        // instead of opening the reader.
        lv.performItemClick(row, 0, 0);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent data = shadowOf(s).getResultIntent();
        // The search activity is torn down before its result reaches the reader, as happens after
        // it finishes.
        c.pause().stop().destroy();
        // The result should move the reader's pager to item 1 and select row 3, matching reference
        // 2:3.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(3, SouratesActivityTest.page(a, 1).getSelectedItemPosition());

        // A new SearchActivity built with no intent restores the last query, the spinner position
        // and the result count without searching again.
        s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals("Unseen  PRAYER", text(s.getWindow().getDecorView(), R.id.inputSearch));
        assertEquals(2, ((Spinner) s.findViewById(R.id.langSearch)).getSelectedItemPosition());
        assertEquals("2 verses", text(s.getWindow().getDecorView(), R.id.foundTxt));
        lv = s.findViewById(R.id.lvSearch);
        row = lv.getAdapter().getView(1, null, lv);
        assertEquals("35:18", text(row, R.id.search_ref));
        // Opened without a result request, a row click starts SouratesActivity instead, and row
        // "35:18" becomes selectedSurah 34 and selectedAyat 18.
        lv.performItemClick(row, 1, 1);
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(SouratesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(34, open.getIntExtra("selectedSurah", -1));
        assertEquals(18, open.getIntExtra("selectedAyat", -1));
    }

    @Test
    public void searchIgnoresTashkeelAccentsAndCaseAndNeedsEveryWord() throws Exception {
        // GlobalScope is used directly here so that result lists can be compared without the UI.
        GlobalScope g = new GlobalScope(RuntimeEnvironment.getApplication());
        List<String> ar = refs(g.getAyatSearched("ٱلرَّحۡمَٰنِ ٱلرَّحِيمِ", 0));
        // Arabic with and without tashkeel must give the same references.
        assertEquals(ar, refs(g.getAyatSearched("ٱلرحمن ٱلرحيم", 0)));
        List<String> basmala = new ArrayList<>();
        // References ending in ":0" are gathered as basmala rows: 113 are expected, and surah 8
        // has none.
        for (String ref : ar)
            if (ref.endsWith(":0"))
                basmala.add(ref);
        assertEquals(113, basmala.size());
        assertFalse(basmala.contains("8:0"));
        // Once those are removed, exactly five references remain.
        ar.removeAll(basmala);
        assertEquals("[0:2, 1:163, 26:30, 40:2, 58:22]", ar.toString());
        List<String> tr = refs(g.getAyatSearched("ALRRAHMANI alrraheemi", 1));
        // Transliteration is matched regardless of case. removeAll returns true only if at least
        // one basmala row was also found, and three other references remain.
        assertTrue(tr.removeAll(basmala));
        assertEquals("[0:2, 26:30, 40:2]", tr.toString());
        // A word that matches nothing empties the result, so every query word must be present.
        assertTrue(g.getAyatSearched("alrrahmani zzz", 1).isEmpty());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", "fr").commit();
        // Clearing the static translation makes the next search load the text for the French
        // preference just committed.
        GlobalScope.translation = null;
        // all counts the verses that contain only the single word, for comparison with the
        // two-word search below.
        int all = g.getAyatSearched("misericordieux", 2).size();
        // Accents and case must not change the result.
        assertEquals(refs(g.getAyatSearched("Très Miséricordieux", 2)), refs(g.getAyatSearched("tres misericordieux", 2)));
        SearchActivity s = search(Robolectric.buildActivity(SearchActivity.class).setup(), 2, "tres MISERICORDIEUX");
        // The UI search for both words expects 157 verses, written as 113 plus 44. The next line
        // shows this is fewer than the one-word count.
        assertEquals((113 + 44) + " verses", text(s.getWindow().getDecorView(), R.id.foundTxt));
        assertTrue(all > 113 + 44);
        ListView lv = s.findViewById(R.id.lvSearch);
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("1:3", text(row, R.id.search_ref));
        // Every occurrence of either word in the row is highlighted, so misericordieux appears
        // twice.
        assertEquals("[misericordieux, tres, misericordieux]", marked(row, R.id.search_translation).toString());
        assertEquals("9:102", text(lv.getAdapter().getView(14, null, lv), R.id.search_ref));
    }

    @Test
    public void arabicResultsHighlightTheMatchedWords() throws Exception {
        // Spinner position 0 searches the Arabic text, and the match is highlighted in the
        // search_arabic view.
        SearchActivity s = search(Robolectric.buildActivity(SearchActivity.class).setup(), 0, "صمد");
        ListView lv = s.findViewById(R.id.lvSearch);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("112:2", text(row, R.id.search_ref));
        assertEquals("[صمد]", marked(row, R.id.search_arabic).toString());
        s = search(Robolectric.buildActivity(SearchActivity.class).setup(), 0, "هو أحد");
        lv = s.findViewById(R.id.lvSearch);
        row = lv.getAdapter().getView(lv.getCount() - 1, null, lv);
        assertEquals("112:1", text(row, R.id.search_ref));
        // The highlighted text differs from the typed second word in its first letter, so Arabic
        // matching and highlighting tolerate that difference.
        assertEquals("[هو, احد]", marked(row, R.id.search_arabic).toString());
    }

    @Test
    public void severalResultsSavedAndRestored() throws Exception {
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
        // The two translations are kept so they can be compared after the activity is recreated.
        SearchActivity s = search(c, 2, "disassociation");
        assertEquals("2 verses", text(s.getWindow().getDecorView(), R.id.foundTxt));
        ListView lv = s.findViewById(R.id.lvSearch);
        String tawba = text(lv.getAdapter().getView(0, null, lv), R.id.search_translation);
        String qasas = text(lv.getAdapter().getView(1, null, lv), R.id.search_translation);
        assertTrue(tawba, tawba.startsWith("[This is a declaration of] disassociation, from Allah"));
        // Destroying the activity must persist the results for the next instance.
        c.pause().stop().destroy();

        // The new instance restores the count and both row texts without running a search.
        c = Robolectric.buildActivity(SearchActivity.class).setup();
        s = c.get();
        lv = s.findViewById(R.id.lvSearch);
        assertEquals("2 verses", text(s.getWindow().getDecorView(), R.id.foundTxt));
        assertEquals(tawba, text(lv.getAdapter().getView(0, null, lv), R.id.search_translation));
        assertEquals(qasas, text(lv.getAdapter().getView(1, null, lv), R.id.search_translation));
        ((EditText) s.findViewById(R.id.inputSearch)).setText("   ");
        // The query box held only blanks when this instance was destroyed, yet the next instance
        // still shows the earlier query, so a blank query is not saved over it.
        c.pause().stop().destroy();

        s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals("disassociation", text(s.getWindow().getDecorView(), R.id.inputSearch));
        lv = s.findViewById(R.id.lvSearch);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("9:1", text(row, R.id.search_ref));
        lv.performItemClick(row, 0, 0);
        Intent open = shadowOf(s).getNextStartedActivity();
        // Row "9:1" opens surah extra 8 at ayat extra 0.
        assertEquals(8, open.getIntExtra("selectedSurah", -1));
        assertEquals(0, open.getIntExtra("selectedAyat", -1));
    }
}
