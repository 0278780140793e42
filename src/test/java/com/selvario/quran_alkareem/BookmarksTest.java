/*
 * Drives one Robolectric scenario through the reader's bookmarks. It adds bookmarks by long press
 * and popup, then opens the bookmarks dialog from the left menu to sort, edit, share, delete and
 * open them. Helpers run the main looper forward so dialogs and toasts appear. State is checked
 * three ways: toast text, the rows the adapter renders and the favorites read back through
 * GlobalScope. The steps depend on each other, since each assertion expects the bookmarks left by
 * the steps before it.
 */
package com.selvario.quran_alkareem;

import static com.selvario.quran_alkareem.SouratesActivityTest.open;
import static com.selvario.quran_alkareem.SouratesActivityTest.page;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.selvario.quran_alkareem.adapters.BookmarksListAdapter;
import com.selvario.quran_alkareem.utils.AyatPartV2;
import com.selvario.quran_alkareem.utils.SavedState;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private static void idle() {
        // Two seconds of looper time let posted and delayed UI work run, such as a dialog shown
        // after a popup click, before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void addBookmark(ListView lv, int row, String note) {
        // The long-press listener is called directly, with the row passed as both position and id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, row);
        ((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        // The popup's first entry has just been clicked; idling lets the note question appear.
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add a note to this bookmark?", shadowOf(ask).getMessage().toString());
        // A null note picks the negative button; any note picks the positive one, which leads to
        // the notes dialog filled and saved below.
        ask.getButton(note == null ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        if (note != null) {
            Dialog notes = ShadowDialog.getLatestDialog();
            ((EditText) notes.findViewById(R.id.notes_text)).setText(note);
            notes.findViewById(R.id.notes_save).performClick();
            idle();
        }
    }

    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row from its data, so rows need not
            // be on screen.
            View v = list.getAdapter().getView(i, null, list);
            // Each row reads as sura, verse and note text joined by spaces and ended by ';'.
            b.append(((TextView) v.findViewById(R.id.bookmarks_sura)).getText()).append(' ')
                    .append(((TextView) v.findViewById(R.id.bookmarks_ayat)).getText()).append(' ')
                    .append(((TextView) v.findViewById(R.id.marqueeText)).getText()).append(';');
        }
        return b.toString();
    }

    private static String saved(SouratesActivity a) {
        StringBuilder b = new StringBuilder();
        // A fresh GlobalScope reads the stored favorites, giving 'surah:ayat note;' per entry with
        // the numbers as stored.
        for (AyatPartV2 f : new GlobalScope(a).getFavorites(false))
            b.append(f.getSurahNumber()).append(':').append(f.getAyatNumber()).append(' ').append(f.getNotes()).append(';');
        return b.toString();
    }

    @Test
    public void addListSortOpenEditShareAndDeleteBookmarks() {
        SouratesActivity a = open(1);
        ViewPager pager = a.findViewById(R.id.pager);
        addBookmark(page(a, 1), 1, "first");
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        pager.setCurrentItem(0);
        idle();
        // Row 1 of page 0, saved with no note, is later stored as 0:1 and listed as Al-Fatihah
        // Verse 2.
        addBookmark(page(a, 0), 1, null);
        pager.setCurrentItem(1);
        idle();
        addBookmark(page(a, 1), 1, "second");
        // Adding the same verse again shows this toast and keeps one entry, whose note ends up as
        // 'second' instead of 'first'.
        assertEquals("This verse is already in your bookmarks", ShadowToast.getTextOfLatestToast());
        // Bookmarks are written to this XML file under external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "the_noble_quran/thenoblequran_bookmarks.xml").isFile());
        assertEquals("0:1 ;1:1 second;", saved(a));
        pager.setCurrentItem(2);
        idle();

        // Reset so that getLatestDialog returns the bookmarks dialog opened by left-menu item 1.
        ShadowDialog.reset();
        shadowOf((ListView) a.findViewById(R.id.lvLeftMenu)).performItemClick(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.sidebar_list);
        // The default order is by sura; the date sort turns the two rows round and the number sort
        // restores them.
        assertEquals("1 * Al-Fatihah Verse 2 ;2 * Al-Baqarah Verse 1 second;", rows(list));
        dialog.findViewById(R.id.sortDateBookmark).performClick();
        assertEquals("2 * Al-Baqarah Verse 1 second;1 * Al-Fatihah Verse 2 ;", rows(list));
        dialog.findViewById(R.id.sortNumberBookmark).performClick();
        assertEquals("1 * Al-Fatihah Verse 2 ;2 * Al-Baqarah Verse 1 second;", rows(list));

        // The note button of row 0 opens the notes dialog for that bookmark.
        list.getAdapter().getView(0, null, list).findViewById(R.id.bookmarks_note).performClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        assertEquals("Sura 1 (Al-Fatihah) Verse 2", ((TextView) notes.findViewById(R.id.notes_surah)).getText().toString());
        ((BookmarksListAdapter) list.getAdapter()).setSavedState((SavedState) a.onRetainNonConfigurationInstance());
        // After the activity's retained state is handed back to the adapter, the latest notes
        // dialog still names the same verse.
        notes = ShadowDialog.getLatestDialog();
        assertEquals("Sura 1 (Al-Fatihah) Verse 2", ((TextView) notes.findViewById(R.id.notes_surah)).getText().toString());
        EditText edit = notes.findViewById(R.id.notes_text);
        edit.setText("typo");
        notes.findViewById(R.id.notes_clear).performClick();
        // Clear empties the field without saving anything.
        assertEquals("", edit.getText().toString());
        edit.setText("edited");
        notes.findViewById(R.id.notes_share).performClick();
        // Share starts a chooser; the wrapped intent carries the subject and the verse text
        // followed by the unsaved edit.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Notes:Sura 1 (Al-Fatihah) Verse 2", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\n\n[All] praise is [due] to Allah, Lord of the worlds\n\nedited"));
        notes.findViewById(R.id.notes_save).performClick();
        // Saving writes the edit to both the store and the list row.
        assertEquals("0:1 edited;1:1 second;", saved(a));
        assertEquals("1 * Al-Fatihah Verse 2 edited;2 * Al-Baqarah Verse 1 second;", rows(list));

        list.getAdapter().getView(0, null, list).findViewById(R.id.bookmarks_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling the delete dialog keeps both rows.
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.bookmarks_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bookmark deleted", ShadowToast.getTextOfLatestToast());
        // Only the Al-Baqarah bookmark remains in storage.
        assertEquals("1:1 second;", saved(a));

        shadowOf(list).performItemClick(0);
        idle();
        // Opening the remaining bookmark turns the pager to item 1 and closes the dialog.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shadowOf(dialog).hasBeenDismissed());
    }
}
