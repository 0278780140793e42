/*
 * Checks the numbering rules that map list rows to verses. It also checks that the juz and hizb
 * tables tile the text in order, that bookmarks survive an XML round trip and sort two ways, and
 * how old serialized bookmarks are converted when MainActivity starts. Row 0 is the basmala in
 * sura indexes 0 and 1, while in sura index 8 row i is verse i + 1. Each test builds a GlobalScope
 * on the test application, whose file paths the bookmark tests read and write directly.
 */
package com.selvario.quran_alkareem;

import static com.selvario.quran_alkareem.SouratesActivityTest.header;
import static com.selvario.quran_alkareem.SouratesActivityTest.open;
import static com.selvario.quran_alkareem.SouratesActivityTest.page;
import static com.selvario.quran_alkareem.SouratesActivityTest.text;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import com.selvario.quran_alkareem.adapters.BookmarksListAdapter;
import com.selvario.quran_alkareem.utils.AyatPart;
import com.selvario.quran_alkareem.utils.AyatPartV2;
import com.selvario.quran_alkareem.utils.Hizb;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Formats a verse as "sura:verse translation", using the object's own sura number.
     */
    private static String verse(AyatPartV2 a) {
        return a.getSurahNumber() + ":" + a.getAyatNumber() + " " + a.getTranslationPart();
    }

    @Test
    public void versesAreNumberedAroundTheBasmala() {
        GlobalScope g = new GlobalScope(app);
        String basmala = "In the name of Allah, the Entirely Merciful, the Especially Merciful";
        // Al-Fatihah's rows 0 to 6 are numbered 0 to 6, with the basmala at 0. Sura index 1 has
        // 287 rows: the basmala plus 286 verses.
        assertEquals("0:0 " + basmala, verse(g.getAyat(0, 0)));
        assertEquals("0:1 [All] praise is [due] to Allah, Lord of the worlds", verse(g.getAyat(0, 1)));
        assertTrue(verse(g.getAyat(0, 6)).startsWith("0:6 The path of those upon whom"));
        assertEquals("1:0 " + basmala, verse(g.getAyat(1, 0)));
        assertEquals("1:1 Alif, Lam, Meem", verse(g.getAyat(1, 1)));
        // In sura index 8, row 0 already carries verse number 1 and row 128 carries verse 129.
        assertTrue(verse(g.getAyat(8, 0)).startsWith("8:1 [This is a declaration of] disassociation"));
        assertTrue(verse(g.getAyat(8, 128)).startsWith("8:129 But if they turn away"));
        assertEquals(7, g.getAyats(0).size());
        assertEquals(287, g.getAyats(1).size());

        SouratesActivity a = open(8);
        assertEquals("9 - The Repentance | Number of verses: 129", header(a));
        ListView tawba = page(a, 8);
        assertEquals(129, tawba.getAdapter().getCount());
        // On screen, this sura's first row shows counter 1. Row 92 is verse 93, which starts Juz
        // 11, Hizb 21.
        assertEquals(View.VISIBLE, text(tawba, 0, R.id.counter).getVisibility());
        assertEquals("1", text(tawba, 0, R.id.counter).getText().toString());
        assertEquals("129", text(tawba, 128, R.id.counter).getText().toString());
        assertTrue(text(tawba, 128, R.id.translation).getText().toString().startsWith("But if they turn away"));
        assertEquals("Juz 11 Hizb 21", text(tawba, 92, R.id.juz).getText() + " " + text(tawba, 92, R.id.hizb).getText());
        assertEquals("Hizb 20", text(tawba, 33, R.id.hizb).getText().toString());
        // Sura index 7 has 76 rows, and its basmala row hides the counter.
        ListView anfal = page(a, 7);
        assertEquals(76, anfal.getAdapter().getCount());
        assertEquals(View.GONE, text(anfal, 0, R.id.counter).getVisibility());

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView fatiha = page(a, 0);
        assertEquals(7, fatiha.getAdapter().getCount());
        assertEquals("1", text(fatiha, 0, R.id.counter).getText().toString());
        assertEquals(basmala, text(fatiha, 0, R.id.translation).getText().toString());
        assertEquals("Juz 1 Hizb 1", text(fatiha, 0, R.id.juz).getText() + " " + text(fatiha, 0, R.id.hizb).getText());
        assertEquals("7", text(fatiha, 6, R.id.counter).getText().toString());
    }

    @Test
    public void juzAndHizbTablesCoverTheQuranInOrder() {
        GlobalScope g = new GlobalScope(app);
        ArrayList<Hizb> hizbs = g.getHizbs();
        ArrayList<Hizb> juzs = g.getJuzs();
        assertEquals(60, hizbs.size());
        assertEquals(30, juzs.size());
        // Hizb i + 1 belongs to juz i / 2 + 1; for example i = 20 gives hizb 21 in juz 11. Each
        // hizb's start maps back to its own number.
        for (int i = 0; i < 60; i++) {
            Hizb h = hizbs.get(i);
            assertEquals(i + 1, h.hizbNumber);
            assertEquals(i / 2 + 1, g.getJuzFromHisb(h.hizbNumber));
            assertEquals(h.hizbNumber, g.getHisbNumber(h.surah, h.ayat));
            if (i + 1 < 60) {
                Hizb next = hizbs.get(i + 1);
                // When a hizb ends on the last verse of its sura (getSurahLength returns a string,
                // so it is parsed), the next hizb must start at verse 1 of the following sura.
                // Otherwise it starts at the next verse.
                boolean suraEnds = h.endAyat == Integer.parseInt(g.getSurahLength(h.endSurah));
                assertEquals("after hizb " + h.hizbNumber, suraEnds ? (h.endSurah + 1) + ":1" : h.endSurah + ":" + (h.endAyat + 1),
                        next.surah + ":" + next.ayat);
            }
        }
        assertEquals("113:6", hizbs.get(59).endSurah + ":" + hizbs.get(59).endAyat);
        // Juz j spans hizbs 2j and 2j + 1: it starts where the first starts, ends where the second
        // ends and takes the first one's name.
        for (int j = 0; j < 30; j++) {
            Hizb juz = juzs.get(j), first = hizbs.get(2 * j), second = hizbs.get(2 * j + 1);
            assertEquals(j + 1, juz.hizbNumber);
            assertEquals(first.surah + ":" + first.ayat + " " + second.endSurah + ":" + second.endAyat,
                    juz.surah + ":" + juz.ayat + " " + juz.endSurah + ":" + juz.endAyat);
            assertEquals(first.translationName, juz.translationName);
        }
        // getHisbNumber returns -1 for a verse it does not match and for a sura index past the
        // end.
        assertEquals(-1, g.getHisbNumber(1, 76));
        assertEquals(-1, g.getHisbNumber(200, 1));
    }

    private static AyatPartV2 fav(int s, int a, long date, String note) {
        AyatPartV2 f = new AyatPartV2("", "", "", s, a, date);
        f.setNotes(note);
        return f;
    }

    /**
     * Notes are shown in brackets, so escaping and newlines come through visibly in the compared
     * string.
     */
    private static String list(ArrayList<AyatPartV2> favs) {
        StringBuilder b = new StringBuilder();
        for (AyatPartV2 f : favs)
            b.append(f.getSurahNumber()).append(':').append(f.getAyatNumber()).append('@').append(f.getAddedDate()).append('[').append(f.getNotes()).append(']');
        return b.toString();
    }

    @Test
    public void bookmarksRoundTripAsXmlAndSortByOrderOrDate() throws Exception {
        GlobalScope g = new GlobalScope(app);
        ArrayList<AyatPartV2> favs = new ArrayList<>();
        // The notes hold XML special characters and a newline to test escaping. Reading back
        // returns the bookmarks ordered by sura and verse, not in the order they were saved.
        favs.add(fav(17, 10, 300L, "cave <10> & \"more\""));
        favs.add(fav(1, 255, 100L, "Ayat al-Kursi"));
        favs.add(fav(0, 0, 200L, ""));
        favs.add(fav(1, 5, 100L, "line1\nline2"));
        g.saveFavorite(favs);
        ArrayList<AyatPartV2> back = g.getFavorites(false);
        assertEquals("0:0@200[]1:5@100[line1\nline2]1:255@100[Ayat al-Kursi]17:10@300[cave <10> & \"more\"]", list(back));
        BookmarksListAdapter adapter = new BookmarksListAdapter(app, back);
        // Sorting by date is ascending, and the two entries dated 100 keep their relative order.
        adapter.sortBookmarksByDate();
        assertEquals("1:5@100[line1\nline2]1:255@100[Ayat al-Kursi]0:0@200[]17:10@300[cave <10> & \"more\"]", list(back));
        adapter.sortBookmarksByOrder();
        assertEquals("0:0@200[]1:5@100[line1\nline2]1:255@100[Ayat al-Kursi]17:10@300[cave <10> & \"more\"]", list(back));

        // An empty list reads back empty, and a truncated XML file also reads as empty rather than
        // throwing.
        g.saveFavorite(new ArrayList<AyatPartV2>());
        assertEquals(0, g.getFavorites(false).size());
        try (FileOutputStream out = new FileOutputStream(g.getFavoritePathXML())) {
            out.write("<favorite><surah>2".getBytes());
        }
        assertEquals(0, g.getFavorites(false).size());
    }

    @Test
    public void oldBookmarksAreConvertedOnceAtStart() throws Exception {
        GlobalScope g = new GlobalScope(app);
        ArrayList<AyatPart> old = new ArrayList<>();
        old.add(new AyatPart("", "", "", 2, 7));
        old.get(0).setNotes("old note");
        old.add(new AyatPart("", "", "", 1, 3));
        // Old entries are saved in the serialized format. Starting MainActivity converts them,
        // giving the dates shown, in position order.
        g.saveOldFavorite(old);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("1:3@11[]2:7@1[old note]", list(g.getFavorites(false)));

        // With an XML file present, writing the old file again changes nothing at start, so only
        // the one kept bookmark remains.
        g.saveFavorite(new ArrayList<AyatPartV2>(g.getFavorites(false).subList(0, 1)));
        new File(g.getFavoritePath()).getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(g.getFavoritePath()))) {
            out.writeObject(old);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("1:3@11[]", list(g.getFavorites(false)));

        // Deleting the XML file makes the next start convert the old file again.
        new File(g.getFavoritePathXML()).delete();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("1:3@11[]2:7@1[old note]", list(g.getFavorites(false)));

        // When the old list holds an element that is not an AyatPart, conversion yields no
        // bookmarks.
        new File(g.getFavoritePathXML()).delete();
        ArrayList<Object> other = new ArrayList<Object>(old);
        other.add(new java.util.Date());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(g.getFavoritePath()))) {
            out.writeObject(other);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("", list(g.getFavorites(false)));
    }
}
