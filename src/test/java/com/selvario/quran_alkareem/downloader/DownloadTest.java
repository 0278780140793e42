/*
 * Tests audio download end to end. The reader activity's play button offers to fetch a sura whose
 * files are missing, the started DownloadService runs synchronously against a LocalAudioServer,
 * and the results are read back from the reciter folder on fake external storage. Each served file
 * holds "srv" plus its name, so a saved file shows which server file it came from. Before the
 * service runs, the tests set static settings such as the server base URL, the per-reciter URL
 * map, the source list and the stop flag, and the server is stopped after each test. Other tests
 * cover abort, no network, no space, an unwritable folder, URL building and chunked responses.
 */
package com.selvario.quran_alkareem.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;
import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.SouratesActivity;
import com.selvario.quran_alkareem.utils.Sura;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import local.server.LocalAudioServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * ext is the external storage root, rep is the reciter folder the app writes to, and served is
     * the temporary folder the server publishes.
     */
    File ext, rep, served;
    LocalAudioServer server;
    SouratesActivity a;
    /**
     * codes and data collect what the service reports through its ResultReceiver, in arrival
     * order.
     */
    final List<Integer> codes = new ArrayList<>();
    final List<Bundle> data = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ext = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(ext, 2560, 2560, 2560);
        rep = new File(ext, "the_noble_quran/Alafasy_64kbps");
        served = Files.createTempDirectory("srv").toFile();
        new File(served, "Alafasy_64kbps").mkdirs();
        // The server gets files 1 and 7 of sura 1, file 1 of sura 9 and files 1 to 4 of sura 112;
        // it has no 112000.
        for (String n : new String[] {"001001", "001007", "009001", "112001", "112002", "112003", "112004"})
            write(new File(served, "Alafasy_64kbps/" + n + ".mp3"), "srv" + n);
        server = new LocalAudioServer(served);
        GlobalScope.SERVER_PARENT_URL = server.url;
        // A null map makes download URLs fall back to the local server's URL plus the reciter
        // folder.
        GlobalScope.RECITERS_URL_HASHMAP = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void write(File f, String s) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes()); }
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Extra 111 opens Al-Ikhlas, whose files are numbered 112xxx. Returns the service intent that
     * the OK button started, or null when none was started, as happens with no network.
     */
    Intent playAndAcceptDownload() {
        a = Robolectric.buildActivity(SouratesActivity.class, new Intent().putExtra("selectedSurah", 111)).setup().get();
        idle();
        a.findViewById(R.id.playButton).performClick();
        idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Audio of Al-Ikhlas", ((TextView) offer.findViewById(R.id.audio_plugin_title)).getText().toString());
        offer.findViewById(R.id.audio_plugin_button_ok).performClick();
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Builds the service and runs it on the test thread, then idles so the results posted back to
     * the activity are handled.
     */
    void runService(Intent i) {
        Robolectric.buildService(DownloadService.class, i).create().get().onHandleIntent(i);
        idle();
    }

    @Test
    public void playWithFilesMissingOffersAndDownloadsTheSura() throws Exception {
        Intent i = playAndAcceptDownload();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The positive button only hides the dialog; the service still runs afterwards and
        // finishes the download.
        progress.getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(progress.isShowing());
        runService(i);
        // Local 112000 is filled from the server's 001001, while 112001 to 112004 come from the
        // server files of the same name, making 5 files in all.
        assertEquals("srv001001", read(new File(rep, "112000.mp3")));
        for (int n = 1; n <= 4; n++) assertEquals("srv11200" + n, read(new File(rep, "11200" + n + ".mp3")));
        assertEquals(5, rep.list().length);
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.circle_green,
                shadowOf(((ImageView) a.findViewById(R.id.audioIndicButton)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void abortStopsTheDownload() throws Exception {
        Intent i = playAndAcceptDownload();
        // The service is built before the cancel button is pressed but handles the intent only
        // after it, so the abort must take effect before any file is written.
        DownloadService service = Robolectric.buildService(DownloadService.class, i).create().get();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        idle();
        service.onHandleIntent(i);
        idle();
        assertEquals(0, rep.list().length);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noConnectionShowsADialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the OK button starts no service and shows the "No connection"
        // alert instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(playAndAcceptDownload());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No connection", shadowOf(d).getTitle().toString());
        // Clearing earlier activity starts makes the next started activity the one opened by the
        // neutral button.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Round 0 closes the alert with the negative button and round 1 by cancelling it; each
        // must leave the main looper idle within 100 tasks and the alert closed.
        for (int back = 0; back < 2; back++) {
            playAndAcceptDownload();
            d = (AlertDialog) ShadowDialog.getLatestDialog();
            if (back == 1) d.cancel();
            else d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (int n = 0; n < 100 && !looper.isIdle(); n++) looper.runOneTask();
            assertTrue(looper.isIdle());
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void noSpaceAndNoPermissionMessages() throws Exception {
        // Zero free and available blocks should bring up the no-space toast with nothing saved.
        ShadowStatFs.registerStats(ext, 2560, 0, 0);
        runService(playAndAcceptDownload());
        assertTrue(ShadowToast.showedToast("Not enough free space to save the audio files."));
        assertEquals(0, rep.list().length);
        ShadowStatFs.registerStats(ext, 2560, 2560, 2560);
        new File(rep, "112000.mp3").delete();
        rep.delete();
        // A plain file where the reciter folder should be stops the app from writing there, which
        // brings up the permission dialog.
        write(rep, "not a folder");
        runService(playAndAcceptDownload());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Permission denied", ((TextView) d.findViewById(R.id.audio_plugin_title)).getText().toString());
        assertEquals("The app cannot write to the storage folder.", ((TextView) d.findViewById(R.id.audio_plugin_body1)).getText().toString());
    }

    @Test
    public void urlsPerSuraAndReciter() {
        Context c = RuntimeEnvironment.getApplication();
        ArrayList<Sura> all = new GlobalScope(c).getSuras();
        ArrayList<Sura> suras = new ArrayList<>(Arrays.asList(all.get(0), all.get(1), all.get(8), all.get(111)));
        // Suras 1, 9 and 112 are checked and sura 2 is not, so only those three produce URLs.
        for (Sura s : suras) s.setChecked(s != all.get(1));
        ArrayList<String> urls = new AudioDownloader(c, "Alafasy_64kbps").prepareFilesToDownload(suras);
        String base = server.url + "Alafasy_64kbps/";
        // Sura 1 gives 7 URLs (001001 to 001007, indices 0 to 6), sura 9 gives 129 (009001 to
        // 009129, indices 7 to 135), and sura 112 gives 5 (112000 to 112004, indices 136 to 140).
        assertEquals(7 + 129 + 5, urls.size());
        assertEquals(Arrays.asList(base + "001001.mp3", base + "001007.mp3", base + "009001.mp3", base + "009129.mp3",
                base + "112000.mp3", base + "112004.mp3"),
                Arrays.asList(urls.get(0), urls.get(6), urls.get(7), urls.get(135), urls.get(136), urls.get(140)));
        // A map entry replaces the base URL only for its own reciter; any other reciter still uses
        // the server URL followed by its folder name.
        GlobalScope.RECITERS_URL_HASHMAP = new HashMap<>();
        GlobalScope.RECITERS_URL_HASHMAP.put("Alafasy_64kbps", "http://mirror/alafasy");
        suras = new ArrayList<>(Arrays.asList(all.get(111)));
        assertEquals("http://mirror/alafasy/112000.mp3", new AudioDownloader(c, "Alafasy_64kbps").prepareFilesToDownload(suras).get(0));
        assertEquals(server.url + "Ghamadi_40kbps/112000.mp3", new AudioDownloader(c, "Ghamadi_40kbps").prepareFilesToDownload(suras).get(0));
    }

    @Test
    public void serviceSavesUnderTheAppNumberingAndSkipsCompleteFiles() throws Exception {
        // The service reads its URL list from this static field, so the test fills the list
        // directly instead of going through the screen.
        QuranDownloader.listSourceFiles = new ArrayList<>();
        for (String n : new String[] {"001001", "001007", "009001", "112000", "112001", "112002"})
            QuranDownloader.listSourceFiles.add(server.url + "Alafasy_64kbps/" + n + ".mp3");
        rep.mkdirs();
        write(new File(rep, "112001.mp3"), "part");
        // "complete!" has the same 9 bytes as the served "srv112002", while "part" is shorter; the
        // first file is expected to be kept and the second replaced.
        write(new File(rep, "112002.mp3"), "complete!");
        Intent i = new Intent().putExtra("destRep", rep + "/").putExtra("receiver", new ResultReceiver(null) {
            protected void onReceiveResult(int code, Bundle b) {
                codes.add(code);
                data.add(b);
            }
        });
        runService(i);
        // Pairs of local name and expected content: files of suras 1 and 9 shift down by one to
        // local numbers, and local 112000 takes the server's 001001.
        String[] expected = {"001000", "srv001001", "001006", "srv001007", "009000", "srv009001",
                "112000", "srv001001", "112001", "srv112001", "112002", "complete!"};
        for (int k = 0; k < expected.length; k += 2)
            assertEquals(expected[k + 1], read(new File(rep, expected[k] + ".mp3")));
        assertEquals(6, rep.list().length);
        // Progress is reported on a 0 to 1000 scale and must end at 1000.
        assertEquals(1000, data.get(data.size() - 1).getInt("progress"));
        assertFalse(codes.contains(DownloadService.UPDATE_NO_SPACE));
    }

    @Test
    public void fileOfUnknownLengthIsSavedOnceAndTheBatchGoesOn() throws Exception {
        // With chunked responses the server sends no length in advance.
        server.chunked = true;
        QuranDownloader.listSourceFiles = new ArrayList<>(Arrays.asList(server.url + "Alafasy_64kbps/112001.mp3", server.url + "Alafasy_64kbps/112002.mp3"));
        rep.mkdirs();
        runService(new Intent().putExtra("destRep", rep + "/").putExtra("receiver", new ResultReceiver(null) {
            protected void onReceiveResult(int code, Bundle b) {
                // Counts each "Downloading..." report (add always returns true); after 5 reports
                // the static stop flag ends the run, so a download that keeps repeating cannot
                // hang the test.
                if ("Downloading...".equals(b.getString("info")) && codes.add(code) && codes.size() > 5) DownloadService.stopDownload = true;
            }
        }));
        // Exactly one report per file means each file was fetched once and the second still
        // followed the first.
        assertEquals(2, codes.size());
        assertEquals("srv112002", read(new File(rep, "112002.mp3")));
    }
}
