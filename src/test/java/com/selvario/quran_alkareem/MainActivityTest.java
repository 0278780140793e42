/*
 * Checks that MainActivity shows suras, juzs or hizbs in one ListView, switched by three buttons,
 * and that tapping a row starts SouratesActivity with sura and verse extras. row reads text from a
 * fresh adapter view, and tap returns the started intent after asserting where it goes. The
 * last-read button is tested twice: before anything is stored, and after a reader opened on a
 * verse has been paused.
 */
package com.selvario.quran_alkareem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Joins the transcription field and the translation field with "|", so a single regex can
     * assert both.
     */
    private static String row(ListView list, int i) {
        android.view.View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.transcription_sura)).getText() + "|"
                + ((TextView) v.findViewById(R.id.translation_sura)).getText();
    }

    private static Intent tap(MainActivity main, ListView list, int i) {
        shadowOf(list).performItemClick(i);
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(SouratesActivity.class.getName(), it.getComponent().getClassName());
        return it;
    }

    /**
     * The default of -1 makes a missing extra fail rather than match 0.
     */
    private static void assertOpens(Intent it, int sura, int ayat) {
        assertEquals(sura, it.getIntExtra("selectedSurah", -1));
        assertEquals(ayat, it.getIntExtra("selectedAyat", -1));
    }

    @Test
    public void listsSurasJuzsHizbsAndOpensThemAndTheLastReadPlace() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lvMain);
        assertEquals(114, list.getAdapter().getCount());
        assertTrue(row(list, 0).matches("1 - Al-Fatihah \\(.+\\)\\|The Opener"));
        assertTrue(row(list, 113).startsWith("114 - An-Nas ("));
        // Sura extras are zero-based, so row 17 opens sura index 17 at verse 0.
        assertOpens(tap(main, list, 17), 17, 0);

        main.findViewById(R.id.btnJuz).performClick();
        assertEquals(30, list.getAdapter().getCount());
        assertTrue(row(list, 0).endsWith("1:1 ⇨ 2:141"));
        assertTrue(row(list, 1).matches("(?s)Juz +- 2 - .*Sayaqūl .*2:142 ⇨ 2:252"));
        assertTrue(row(list, 29).endsWith("78:1 ⇨ 114:6"));
        // Juz 2 starts at 2:142, so its row opens sura index 1 with 142 as the verse.
        assertOpens(tap(main, list, 1), 1, 142);

        main.findViewById(R.id.btnHizb).performClick();
        assertEquals(60, list.getAdapter().getCount());
        assertTrue(row(list, 1).matches("(?s)Hizb +- 2 - .*\\|2:75 ⇨ 2:141"));
        assertTrue(row(list, 20).endsWith("|9:93 ⇨ 10:25"));
        // Hizb 21 starts at 9:93, which is sura index 8. That sura has no basmala row, so the
        // verse extra is a list position. The test resolves it through getAyat to verse 93, then
        // maps that verse back to hizb 21.
        Intent hizb21 = tap(main, list, 20);
        GlobalScope g = new GlobalScope(main);
        assertEquals(93, g.getAyat(8, hizb21.getIntExtra("selectedAyat", -1)).getAyatNumber());
        assertEquals(21, g.getHisbNumber(8, 93));

        main.findViewById(R.id.btnSuras).performClick();
        assertOpens(tap(main, list, 113), 113, 0);

        main.findViewById(R.id.btnLastRead).performClick();
        // With no stored place yet, last read opens 0,0.
        assertOpens(shadowOf(main).getNextStartedActivity(), 0, 0);
        Intent read = new Intent(main, SouratesActivity.class).putExtra("selectedSurah", 1).putExtra("selectedAyat", 5);
        // Pausing a reader that was opened at sura 1, verse 5 stores that place, which the second
        // press of last read then opens.
        Robolectric.buildActivity(SouratesActivity.class, read).setup().pause();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnLastRead).performClick();
        assertOpens(shadowOf(main).getNextStartedActivity(), 1, 5);
    }
}
