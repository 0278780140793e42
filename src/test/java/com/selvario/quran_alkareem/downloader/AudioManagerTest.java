/*
 * Drives the download-manager screen under Robolectric against a fake external storage folder of
 * empty recitation files, each named by a three-digit sura number and a three-digit file index.
 * setUp fills sura 112 completely and sura 2 partly, builds the activity, and uses settle to wait
 * for its list. The helpers read a sura's row label, pick a filter in the filter dialog, or add
 * files. The tests check per-sura counts, the three status colours, every filter, the selection
 * totals, a download served by a local HTTP server, deletion, and the rescan done by the refresh
 * button.
 */
package com.selvario.quran_alkareem.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.Sura;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import local.server.LocalAudioServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    /**
     * Reciter folder that the screen scans; the tests add and delete files here directly, behind
     * the screen's back.
     */
    File rep;
    QuranDownloader a;
    ListView lv;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 2560 total, free and available blocks; with the shadow's 4096-byte blocks that
        // is 10 MiB, which the free-space label is expected to show as 10 Mb.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2560, 2560, 2560);
        rep = new File(Environment.getExternalStorageDirectory(), "the_noble_quran/Alafasy_64kbps");
        rep.mkdirs();
        // Files 112000 to 112004 make sura 112 complete at 5/5, and 002000 to 002002 leave sura 2
        // at 3 of 287; only the names matter, since every file is empty.
        for (String n : new String[] {"112000", "112001", "112002", "112003", "112004", "002000", "002001", "002002"})
            new FileOutputStream(new File(rep, n + ".mp3")).close();
        // A static field, so it is cleared before each activity build to keep one test's list from
        // reaching the next.
        QuranDownloader.SURAS_DLD = null;
        a = Robolectric.buildActivity(QuranDownloader.class).setup().get();
        lv = a.findViewById(R.id.lv_dld);
        settle();
    }

    /**
     * Idles the main looper in 50 ms steps for at most 100 rounds, stopping once the list has an
     * adapter and the latest dialog is closed. The short sleep gives real time to work that runs
     * off the main looper, and the final idle flushes whatever is still queued.
     */
    void settle() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (lv.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing()) break;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Matching the title prefix including the trailing " - " keeps sura 1 from matching row 112.
     * The label of the matching row holds the "have/need" count, and null means the sura is
     * filtered out of the list.
     */
    TextView row(int sura) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            TextView t = lv.getAdapter().getView(i, null, lv).findViewById(R.id.title);
            if (t.getText().toString().startsWith(sura + " - "))
                return lv.getAdapter().getView(i, null, lv).findViewById(R.id.label);
        }
        return null;
    }

    /**
     * Checking the radio button fires the dialog's listener, and the idle lets the list apply the
     * filter before the caller reads it.
     */
    void filter(int radio) {
        a.findViewById(R.id.filter_dld).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radiogroup_dld)).check(radio);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countsColoursAndFilters() {
        assertEquals("5/5", row(112).getText().toString());
        assertEquals(Color.parseColor("#006600"), row(112).getCurrentTextColor());
        assertEquals("3/287", row(2).getText().toString());
        assertEquals(Color.parseColor("#FF9900"), row(2).getCurrentTextColor());
        // Sura 114 has no files, so its row is red at 0 of 7; sura 9 needs 129 files.
        assertEquals("0/7", row(114).getText().toString());
        assertEquals(Color.RED, row(114).getCurrentTextColor());
        assertEquals("0/129", row(9).getText().toString());
        assertEquals("114 suras displayed", text(R.id.surasDisplayedTxt));
        // "Downloaded" keeps every sura with at least one file, so the partly downloaded sura 2
        // shows beside sura 112, and "Not downloaded" then leaves 114 - 2 = 112 rows.
        filter(R.id.radioDownloaded_dld);
        assertEquals("2 suras displayed", text(R.id.surasDisplayedTxt));
        assertNull(row(114));
        filter(R.id.radioNotDownloaded_dld);
        assertEquals(112, lv.getAdapter().getCount());
        filter(R.id.radioIncomplete_dld);
        assertEquals("1 suras displayed", text(R.id.surasDisplayedTxt));
        assertNotNull(row(2));
        filter(R.id.radioAll_dld);
        assertEquals(114, lv.getAdapter().getCount());
    }

    /**
     * Creates empty files numbered 000 up to count - 1 for the sura; for example files(1, 6) gives
     * 001000 to 001005.
     */
    void files(int sura, int count) throws Exception {
        for (int i = 0; i < count; i++)
            new FileOutputStream(new File(rep, String.format("%03d%03d.mp3", sura, i))).close();
    }

    @Test
    public void greenOnlyWhenCompleteAndIncompleteListsThePartlyDownloaded() throws Exception {
        // Drops sura 112 to 4 of 5, while the four files for sura 103 make it complete at 4/4.
        new File(rep, "112004.mp3").delete();
        files(1, 6);
        files(9, 128);
        files(103, 4);
        a.findViewById(R.id.refresh_dld).performClick();
        settle();
        assertEquals("6/7 4/5 128/129", row(1).getText() + " " + row(112).getText() + " " + row(9).getText());
        for (int sura : new int[] {1, 9, 112})
            assertEquals(Color.parseColor("#FF9900"), row(sura).getCurrentTextColor());
        assertEquals("4/4", row(103).getText().toString());
        assertEquals(Color.parseColor("#006600"), row(103).getCurrentTextColor());
        filter(R.id.radioIncomplete_dld);
        String listed = "";
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            listed += ((Sura) lv.getAdapter().getItem(i)).getSuraNumber() + " ";
        // Incomplete rows stay in sura order and leave out both complete suras, such as 103, and
        // suras with no files.
        assertEquals("1 2 9 112 ", listed);
    }

    @Test
    public void selectDownloadDeleteAndRefresh() throws Exception {
        assertEquals("Free space: 10 Mb", text(R.id.freeSpaceTxt));
        a.findViewById(R.id.checkAll_dld).performClick();
        assertEquals("Selected suras: 114", text(R.id.totalSuraTxt));
        assertEquals("Files: 6340", text(R.id.totalFilesTxt));
        a.findViewById(R.id.checkAll_dld).performClick();
        assertEquals("Selected suras: 0", text(R.id.totalSuraTxt));
        // List positions are the sura number minus one, so these clicks select suras 112 and 113.
        // "Files: 6" counts only missing files: none for the complete sura 112 plus all 6 of sura
        // 113.
        lv.performItemClick(lv.getAdapter().getView(111, null, lv), 111, 111);
        lv.performItemClick(lv.getAdapter().getView(112, null, lv), 112, 112);
        assertEquals("Selected suras: 2", text(R.id.totalSuraTxt));
        assertEquals("Files: 6", text(R.id.totalFilesTxt));
        // The served tree mirrors reciter/file.mp3, and each file holds its own name so the saved
        // copy can be checked byte for byte.
        File served = Files.createTempDirectory("srv").toFile();
        new File(served, "Alafasy_64kbps").mkdirs();
        for (String n : new String[] {"001001", "113001", "113002", "113003", "113004", "113005"})
            new FileOutputStream(new File(served, "Alafasy_64kbps/" + n + ".mp3")).write(n.getBytes());
        LocalAudioServer server = new LocalAudioServer(served);
        GlobalScope.SERVER_PARENT_URL = server.url;
        // With no per-reciter map, download URLs are built from the local server's base URL.
        GlobalScope.RECITERS_URL_HASHMAP = null;
        a.findViewById(R.id.btn_dld).performClick();
        Intent i = shadowOf(a).getNextStartedService();
        // Runs the started service's work synchronously on the test thread, so every file is
        // fetched before the server stops.
        Robolectric.buildService(DownloadService.class, i).create().get().onHandleIntent(i);
        server.stop();
        settle();
        assertEquals("6/6", row(113).getText().toString());
        // Local 113001 must hold exactly the bytes of the served 113001.
        assertEquals("113001", new String(Files.readAllBytes(new File(rep, "113001.mp3").toPath())));
        lv.performItemClick(lv.getAdapter().getView(111, null, lv), 111, 111);
        // Delete is expected to empty sura 112 while leaving sura 2's files in place.
        a.findViewById(R.id.btnDelete_dld).performClick();
        settle();
        assertEquals("0/5", row(112).getText().toString());
        assertFalse(new File(rep, "112000.mp3").exists());
        assertTrue(new File(rep, "002000.mp3").exists());
        // A file added outside the screen shows up only after the refresh button rescans the
        // folder, which moves sura 114 to 1/7.
        new FileOutputStream(new File(rep, "114000.mp3")).close();
        a.findViewById(R.id.refresh_dld).performClick();
        settle();
        assertEquals("1/7", row(114).getText().toString());
    }
}
