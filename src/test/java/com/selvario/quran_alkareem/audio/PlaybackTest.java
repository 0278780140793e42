/*
 * Tests verse audio playback in SouratesActivity using Robolectric's ShadowMediaPlayer. It covers
 * play, pause, next, previous and stop, row taps and long-press actions, the notification and call
 * handling, the repeat and playlist dialogs, playing on through surahs, the completeness
 * indicator, deleting a verse file and choosing a storage folder. setUp writes small named mp3
 * files into the reciter folder and installs a media info provider. The provider appends to played
 * the six-digit name of each file the player asks about and gives every clip 100 ms, and idle
 * advances the main looper so clips complete. Pages and rows use zero-based surah numbers while
 * file names are one-based, so page 111 plays files 112xxx.
 */
package com.selvario.quran_alkareem.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.SouratesActivity;
import com.selvario.quran_alkareem.utils.AyatPartV2;
import com.selvario.quran_alkareem.utils.FileBrowserActivity;
import com.selvario.quran_alkareem.utils.RangeSeekBar;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

/**
 * A very tall screen keeps every row of the short surahs laid out, so getChildAt can reach the row
 * views the tests check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class PlaybackTest {
    File rep;
    /**
     * Filled by the media info provider, then consumed by played(), which asserts the list and
     * clears it.
     */
    final List<String> played = new ArrayList<>();
    ActivityController<SouratesActivity> ctl;
    SouratesActivity a;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // External storage is mounted so the activity can find the reciter folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rep = new File(Environment.getExternalStorageDirectory(), "the_noble_quran/Alafasy_64kbps");
        rep.mkdirs();
        files(112, 4);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
                // Compares the data source with each file in the folder and records the first six
                // characters of the match, e.g. "112003" for 112003.mp3.
                for (String n : rep.list())
                    if (ds.equals(DataSource.toDataSource(rep + "/" + n))) played.add(n.substring(0, 6));
                // MediaInfo(100, 0) means a 100 ms duration and no preparation delay, so five
                // files finish well within idle(1000).
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
    }

    /**
     * Writes files numbered 0 through last inclusive, so last + 1 files. Each file holds its own
     * name, so none is empty.
     */
    void files(int sura, int last) throws Exception {
        for (int i = 0; i <= last; i++) {
            // With sura 112 and i 4, "%03d%03d" gives "112004".
            String n = String.format("%03d%03d", sura, i);
            try (FileOutputStream o = new FileOutputStream(new File(rep, n + ".mp3"))) { o.write(n.getBytes()); }
        }
    }

    void start(int sura) {
        ctl = Robolectric.buildActivity(SouratesActivity.class,
                new Intent().putExtra("selectedSurah", sura).putExtra("selectedAyat", 0)).setup();
        a = ctl.get();
        idle(0);
    }

    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(0);
    }

    /**
     * ImageViews are checked by their drawable and other views by their background. Both give the
     * resource id the shadow drawable was created from.
     */
    int res(View v) {
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    int indicator() {
        return res(a.findViewById(R.id.audioIndicButton));
    }

    /**
     * Returns null when the pager has not built that page.
     */
    ListView list(int sura) {
        ViewPager p = a.findViewById(R.id.pager);
        for (int i = 0; i < p.getChildCount(); i++) {
            ListView lv = (ListView) p.getChildAt(i);
            if (((AyatPartV2) lv.getItemAtPosition(0)).getSurahNumber() == sura) return lv;
        }
        return null;
    }

    /**
     * Always acts on page 111. Fires the row's long-click listener directly, then clicks child
     * number action in the popup that appears, so the action index picks the menu entry.
     */
    void longPress(int verse, int action) {
        ListView lv = list(111);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(verse), verse, verse);
        ((LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .getChildAt(action).performClick();
        idle(0);
    }

    /**
     * Clicks sidebar entry 2, the audio dialog, then item in that dialog's list.
     */
    void audioMenu(int item) {
        ((ListView) a.findViewById(R.id.lvLeftMenu)).performItemClick(null, 2, 2);
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ListView) content.getChildAt(0)).performItemClick(null, item, item);
        idle(0);
    }

    void played(String... names) {
        // The order must match exactly.
        assertEquals(Arrays.asList(names), played);
        played.clear();
    }

    @Test
    public void controlsPlayInOrderAndHighlightTheVerse() {
        start(111);
        // The indicator is green while every file of the surah is present.
        assertEquals(R.drawable.circle_green, indicator());
        click(R.id.playButton);
        played("112000");
        // The playing verse's row gets the pressed_gradient background, and the button shows
        // pause.
        assertEquals(R.drawable.pressed_gradient, res(list(111).getChildAt(0)));
        assertEquals(R.drawable.ic_action_pause, res(a.findViewById(R.id.playButton)));
        click(R.id.nextButton);
        click(R.id.nextButton);
        click(R.id.previousButton);
        // From verse 0, next, next and previous load verses 1, 2 and then 1 again.
        played("112001", "112002", "112001");
        // Pausing stops further loads even over a second of looper time.
        click(R.id.playButton);
        idle(1000);
        played();
        assertEquals(R.drawable.ic_action_play, res(a.findViewById(R.id.playButton)));
        click(R.id.playButton);
        idle(1000);
        // Resuming plays from 112002 through the last file, leaving row 4 highlighted and row 1
        // not.
        played("112002", "112003", "112004");
        assertEquals(R.drawable.pressed_gradient, res(list(111).getChildAt(4)));
        assertNotEquals(R.drawable.pressed_gradient, res(list(111).getChildAt(1)));
        click(R.id.playButton);
        // After stop, the player loads the first verse again.
        click(R.id.stopButton);
        idle(1000);
        played("112000");
    }

    @Test
    public void tapPlaysOneVerseAndStartAudioPlaysOn() {
        start(111);
        // Tapping a row plays just that verse and stops.
        list(111).performItemClick(list(111).getChildAt(2), 2, 2);
        idle(1000);
        played("112002");
        // Popup action 3 on verse 1 plays from there to the end.
        longPress(1, 3);
        idle(1000);
        played("112001", "112002", "112003", "112004");
        // Makes loading 112003 throw IOException. Playback from verse 1 then stops after 112002,
        // tapping row 3 records nothing, and the button returns to play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(rep + "/112003.mp3"), new IOException());
        longPress(1, 3);
        idle(1000);
        list(111).performItemClick(list(111).getChildAt(3), 3, 3);
        idle(1000);
        played("112001", "112002");
        assertEquals(R.drawable.ic_action_play, res(a.findViewById(R.id.playButton)));
    }

    @Test
    public void reciterDialogNotificationAndIncomingCall() {
        start(111);
        click(R.id.playButton);
        // Pausing the activity posts a notification whose text names the surah, and playback
        // carries on.
        ctl.pause();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getNotification(SouratesActivity.ID_NOTIFICATION).extras.getString("android.text").startsWith("Sura 112 ("));
        // 150 ms covers one 100 ms clip, so exactly one more file loads before resume.
        idle(150);
        ctl.resume();
        // Resuming removes the notification.
        assertNull(shadowOf(nm).getNotification(SouratesActivity.ID_NOTIFICATION));
        played("112000", "112001");
        // A ringing call must stop playback.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(1000);
        played();
        assertEquals(R.drawable.ic_action_play, res(a.findViewById(R.id.playButton)));
        click(R.id.reciterNameIndicTxt);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing item 0 stores the other reciter key in the "reciters" preference. That folder
        // has no files, so the indicator turns red.
        shadowOf(d).clickOnItem(0);
        idle(0);
        assertEquals("Ghamadi_40kbps", prefs.getString("reciters", ""));
        assertEquals(R.drawable.circle_red, indicator());
    }

    @Test
    public void repeatSuraPlaysTheChosenNumberOfPasses() {
        start(111);
        // Audio menu item 1 is the repeat-surah dialog. Seek bar progress 1 is expected to give
        // two passes over the five files: 10 loads, or 1000 ms of clips within the 3000 ms idled.
        audioMenu(1);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.repeat_sura_checkBox)).setChecked(true);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.repeat_sura_seekBar)).setProgress(1);
        dialogClick(R.id.repeat_sura_button_ok);
        idle(3000);
        assertEquals(10, played.size());
    }

    /**
     * A shadow that adds nothing of its own, registered only for repeatRangeAndPlaylist in place
     * of Robolectric's TabHost shadows, so that the framework TabHost code runs.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void repeatRangeAndPlaylist() {
        start(111);
        audioMenu(2);
        // Cancelling the range dialog leaves plain playback of all five files.
        dialogClick(R.id.repeat_ayat_button_cancel);
        click(R.id.playButton);
        idle(3000);
        played("112000", "112001", "112002", "112003", "112004");
        audioMenu(2);
        Dialog d = ShadowDialog.getLatestDialog();
        RangeSeekBar range = d.findViewById(R.id.repeat_ayat_seekbar);
        // The file number is the thumb value plus one, so thumbs 1 and 2 with repeat progress 1
        // play 112002 and 112003 twice.
        range.setThumbValue(0, 1);
        range.setThumbValue(1, 2);
        ((SeekBar) d.findViewById(R.id.repeat_ayat_seekbar2)).setProgress(1);
        dialogClick(R.id.repeat_ayat_button_ok);
        idle(3000);
        played("112002", "112003", "112002", "112003");
        audioMenu(2);
        d = ShadowDialog.getLatestDialog();
        range = d.findViewById(R.id.repeat_ayat_seekbar);
        range.setThumbValue(0, 0);
        range.setThumbValue(1, 0);
        ((SeekBar) d.findViewById(R.id.repeat_ayat_seekbar2)).setProgress(0);
        // Add stores the current range and repeat count as a playlist entry. The first entry is 0
        // to 0 played once, giving 112001.
        dialogClick(R.id.repeat_ayat_button_add);
        // The upper thumb is raised before the lower one so the lower never exceeds the upper at
        // any step. This entry, 2 to 3 with progress 1, plays twice.
        range.setThumbValue(1, 3);
        range.setThumbValue(0, 2);
        ((SeekBar) d.findViewById(R.id.repeat_ayat_seekbar2)).setProgress(1);
        dialogClick(R.id.repeat_ayat_button_add);
        dialogClick(R.id.repeat_ayat_button_ok);
        idle(3000);
        // OK plays the entries in the order they were added.
        played("112001", "112003", "112004", "112003", "112004");
    }

    @Test
    public void playAllMovesToTheNextSuraAndStopsAtTheLast() throws Exception {
        // Surahs 113 and 114 get six and seven files, and page 112 plays files 113xxx.
        files(113, 5);
        files(114, 6);
        start(112);
        // Audio menu item 3 turns on playing all surahs.
        audioMenu(3);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.playall_suras_checkBox)).setChecked(true);
        dialogClick(R.id.playall_suras_button_ok);
        idle(3000);
        // Thirteen 100 ms clips fit in 3000 ms. Playback moves on to page 113 and stops after its
        // last file.
        played("113000", "113001", "113002", "113003", "113004", "113005",
                "114000", "114001", "114002", "114003", "114004", "114005", "114006");
        assertEquals(113, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        // getBoolean defaults to true here, so a false result shows the preference was written
        // false when playback ended.
        assertFalse(prefs.getBoolean("playAllSuras", true));
    }

    @Test
    public void atTawbaStopsAtItsLastFile() throws Exception {
        // 129 files, 0 to 128, make surah 9 complete, so the indicator is green.
        files(9, 128);
        start(8);
        assertEquals(R.drawable.circle_green, indicator());
        // Tapping the last row and then pressing next loads the same last file again, opens no
        // dialog, and leaves the play icon.
        list(8).performItemClick(null, 128, 128);
        idle(1000);
        click(R.id.nextButton);
        idle(1000);
        played("009128", "009128");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(R.drawable.ic_action_play, res(a.findViewById(R.id.playButton)));
    }

    @Test
    public void indicatorTurnsRedWhenAFileIsMissing() throws Exception {
        start(111);
        assertEquals(R.drawable.circle_green, indicator());
        // An empty 112003.mp3 counts as missing. After pause and resume the indicator is red and
        // the empty file is deleted, and play then loads nothing and shows a dialog.
        new FileOutputStream(new File(rep, "112003.mp3")).close();
        ctl.pause().resume();
        assertEquals(R.drawable.circle_red, indicator());
        assertFalse(new File(rep, "112003.mp3").exists());
        click(R.id.playButton);
        played();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Surah 1 with files 0 to 5 is incomplete, and adding file 6 turns the indicator green
        // after pause and resume.
        files(1, 5);
        start(0);
        assertEquals(R.drawable.circle_red, indicator());
        files(1, 6);
        ctl.pause().resume();
        assertEquals(R.drawable.circle_green, indicator());
    }

    @Test
    public void deleteOneVerseAudio() {
        start(111);
        // Popup action 2 on verse 2 opens the delete dialog. Confirming removes 112002.mp3, shows
        // a toast and turns the indicator red.
        longPress(2, 2);
        dialogClick(R.id.audio_plugin_button_ok);
        assertFalse(new File(rep, "112002.mp3").exists());
        assertEquals("Audio file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.circle_red, indicator());
        // For a verse with no file, the dialog hides OK and explains instead.
        longPress(2, 2);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.audio_plugin_button_ok).getVisibility());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.audio_plugin_body1)).getText().toString().startsWith("Verse 2 has no audio"));
    }

    @Test
    public void changeStorageFolder() {
        File ext = Environment.getExternalStorageDirectory();
        new File(ext, "b/c").mkdirs();
        new File(ext, "a").mkdirs();
        // audioRep points at a folder that does not exist, so the browser opened from audio menu
        // item 5 starts at external storage instead.
        prefs.edit().putString("audioRep", ext + "/gone").commit();
        start(111);
        audioMenu(5);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        FileBrowserActivity fb = Robolectric.buildActivity(FileBrowserActivity.class, i).setup().get();
        // In the browser layout, child 0 shows the current path, child 1 is the confirm button and
        // child 2 lists the entries.
        ViewGroup root = (ViewGroup) ((ViewGroup) fb.findViewById(android.R.id.content)).getChildAt(0);
        ListView lv = (ListView) root.getChildAt(2);
        assertEquals(ext.getAbsolutePath(), ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("a", lv.getItemAtPosition(1));
        // At the top, item 1 is "a". Entering it and then picking item 0 returns to the top, where
        // item 2 is "b", and item 1 inside "b" is "c".
        lv.performItemClick(null, 1, 1);
        lv.performItemClick(null, 0, 0);
        lv.performItemClick(null, 2, 2);
        assertEquals("c", lv.getItemAtPosition(1));
        lv.performItemClick(null, 1, 1);
        root.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
        // Feeding the browser's result back stores the chosen folder in audioRep.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(fb).getResultIntent());
        assertEquals(new File(ext, "b/c").getAbsolutePath(), prefs.getString("audioRep", ""));
    }
}
