/*
 * Tests reader actions: the share and copy items in a verse's long-press popup, the quick-access
 * dialog that jumps the pager and selection, and the sura info dialog. The static helpers are also
 * used by other tests. idle drains the main looper, sidebar opens the drawer and taps an entry,
 * and action scrolls a row into view, long-presses it and clicks one popup child. Pages are
 * zero-based sura positions, reached through SouratesActivityTest.open and page.
 */
package com.selvario.quran_alkareem;

import static com.selvario.quran_alkareem.SouratesActivityTest.open;
import static com.selvario.quran_alkareem.SouratesActivityTest.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderActionsTest {

    /**
     * Many UI effects are posted to the main looper, so tests drain it before asserting.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sidebar(SouratesActivity a, int entry) {
        // The drawer is opened before its entry is tapped. The ListView itself is passed as the
        // clicked view.
        a.findViewById(R.id.content_button).performClick();
        ListView menu = a.findViewById(R.id.lvLeftMenu);
        menu.performItemClick(menu, entry, entry);
        idle();
    }

    static void action(ListView lv, int pos, int item) {
        // Selecting and then idling lays the row out as a child. A ListView only holds its visible
        // rows, so the child index is the position minus the first visible position.
        lv.setSelection(pos);
        idle();
        View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        // The listener is called directly instead of simulating a touch.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        ((ViewGroup) w.getContentView()).getChildAt(item).performClick();
        idle();
    }

    @Test
    public void shareAndCopyVerse() {
        SouratesActivity a = open(1);
        ListView lv = page(a, 1);
        // On page 1, row 0 is the basmala, so row 2 is verse 2:2. The subject uses one-based
        // numbers.
        action(lv, 2, 1);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("ذَٰلِكَ ٱلۡكِتَٰبُ"));
        assertTrue(text, text.contains("Thalika alkitabu"));
        assertTrue(text, text.endsWith("This is the Book about which there is no doubt, a guidance for those conscious of Allah"));
        assertEquals("Sura 2 (Al-Baqarah) Verse 2", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Row 3 is verse 2:3. The copied text starts with a title and blank lines, then the
        // transliteration, and ends with the translation.
        action(lv, 3, 4);
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String clip = cb.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.startsWith("The Noble Quran 2:3\n\n"));
        assertTrue(clip, clip.contains("\n\nAllatheena yuminoona bialghaybi"));
        assertTrue(clip, clip.endsWith("Who believe in the unseen, establish prayer, and spend out of what We have provided for them"));
    }

    @Test
    public void quickAccessJumpsToChosenVerse() {
        SouratesActivity a = open(1);
        sidebar(a, 4);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView sura = d.findViewById(R.id.editSurahQA), ayat = d.findViewById(R.id.editAyatQA);
        TextView name = d.findViewById(R.id.txtSurahNameQA), len = d.findViewById(R.id.txtAyatNameQA);
        SeekBar sbSura = d.findViewById(R.id.seekBarSurahQA), sbAyat = d.findViewById(R.id.seekBarAyatQA);
        assertEquals("2", sura.getText().toString());
        // The dialog opens on the current sura, 2. Plus, plus, minus leaves 3, whose name and
        // verse count then update, while the sura seekbar's progress is zero-based.
        d.findViewById(R.id.btnPlusSurahQA).performClick();
        d.findViewById(R.id.btnPlusSurahQA).performClick();
        d.findViewById(R.id.btnMinusSurahQA).performClick();
        assertEquals("3", sura.getText().toString());
        assertEquals("Ali 'Imran", name.getText().toString());
        assertEquals("Number of verses: 200", len.getText().toString());
        assertEquals(2, sbSura.getProgress());
        d.findViewById(R.id.btnMinusAyatQA).performClick();
        assertEquals("1", ayat.getText().toString());
        // Verse progress is the verse minus one: progress 9 shows 10, and plus then gives 11.
        sbAyat.setProgress(9);
        d.findViewById(R.id.btnPlusAyatQA).performClick();
        assertEquals("11", ayat.getText().toString());
        // OK moves the pager to item 2 (sura 3) and selects row 11, which is verse 11 because row
        // 0 is the basmala.
        d.findViewById(R.id.btnOkQA).performClick();
        idle();
        ViewPager p = a.findViewById(R.id.pager);
        assertEquals(2, p.getCurrentItem());
        assertFalse(d.isShowing());
        ListView lv = page(a, 2);
        assertEquals(11, lv.getSelectedItemPosition());

        sidebar(a, 4);
        d = ShadowDialog.getLatestDialog();
        ayat = d.findViewById(R.id.editAyatQA);
        ((SeekBar) d.findViewById(R.id.seekBarAyatQA)).setProgress(150);
        ((SeekBar) d.findViewById(R.id.seekBarSurahQA)).setProgress(107);
        assertEquals("108", ((TextView) d.findViewById(R.id.editSurahQA)).getText().toString());
        assertEquals("3", ayat.getText().toString());
        // Plus cannot go past the cap, and switching to sura 2 keeps 3, since 3 is within range
        // there.
        d.findViewById(R.id.btnPlusAyatQA).performClick();
        assertEquals("3", ayat.getText().toString());
        ((SeekBar) d.findViewById(R.id.seekBarSurahQA)).setProgress(1);
        assertEquals("3", ayat.getText().toString());
        d.findViewById(R.id.btnOkQA).performClick();
        idle();
        assertEquals(1, p.getCurrentItem());
        assertEquals(3, page(a, 1).getSelectedItemPosition());

        // From the last page the dialog shows sura 114, and OK leaves the pager on item 113.
        p.setCurrentItem(113);
        idle();
        sidebar(a, 4);
        d = ShadowDialog.getLatestDialog();
        assertEquals("114 An-Nas", ((TextView) d.findViewById(R.id.editSurahQA)).getText() + " "
                + ((TextView) d.findViewById(R.id.txtSurahNameQA)).getText());
        d.findViewById(R.id.btnOkQA).performClick();
        idle();
        assertEquals(113, p.getCurrentItem());
    }

    @Test
    public void suraInfoDialog() {
        SouratesActivity a = open(1);
        // Sidebar entry 7 opens the info dialog for the current sura, and its button closes the
        // dialog.
        sidebar(a, 7);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Al-Baqarah", ((TextView) d.findViewById(R.id.selected_surah_title)).getText().toString());
        assertEquals("Position: 2\nSura: Al-Baqarah (The Cow)\nNumber of verses: 286\nType: Medinan\nRevelation order: 87",
                ((TextView) d.findViewById(R.id.selected_surah_info)).getText().toString());
        d.findViewById(R.id.selected_surah_button).performClick();
        assertFalse(d.isShowing());

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        // The info button on page 0 shows Al-Fatihah's details.
        a.findViewById(R.id.info_button).performClick();
        d = ShadowDialog.getLatestDialog();
        String info = ((TextView) d.findViewById(R.id.selected_surah_info)).getText().toString();
        assertTrue(info, info.contains("Number of verses: 7\nType: Meccan\nRevelation order: 5"));
    }
}
