/*
 * Backs a ViewPager with one page per surah, where each page is a list of ayat built from
 * GlobalScope data, and drives verse-by-verse audio playback for the page on screen. Pages are
 * inflated in instantiateItem and registered in hashListView by surah index, and setSelection and
 * getSelectedView use that map to scroll to and highlight the ayat being played. Playback runs
 * through playAllParts, which creates a MediaPlayer per ayat. On completion it chains to the next
 * ayat, loops a verse range or the whole surah, takes the next playlist range, or advances the
 * pager when play-all is on. Repeat and play-all settings live both in SharedPreferences and in
 * fields; the dialogs opened from the indicator menu write both and then start playback by
 * clicking the play button. When audio is missing, a download is started through DownloadService,
 * and its progress comes back to a shared progress dialog through DownloadReceiver.
 */
package com.selvario.quran_alkareem.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.SouratesActivity;
import com.selvario.quran_alkareem.downloader.AudioDownloader;
import com.selvario.quran_alkareem.downloader.DownloadService;
import com.selvario.quran_alkareem.downloader.QuranDownloader;
import com.selvario.quran_alkareem.quickaction.ActionItem;
import com.selvario.quran_alkareem.quickaction.QuickAction;
import com.selvario.quran_alkareem.utils.AyatPartV2;
import com.selvario.quran_alkareem.utils.FileBrowserActivity;
import com.selvario.quran_alkareem.utils.IndexableListView;
import com.selvario.quran_alkareem.utils.RangeSeekBar;
import com.selvario.quran_alkareem.utils.SavedState;
import com.selvario.quran_alkareem.utils.Sura;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uses the View-container variants of the PagerAdapter callbacks, so instantiateItem and
 * destroyItem cast the container to ViewPager themselves.
 */
public class SimplePagerAdapter extends PagerAdapter {

    /**
     * The owning Activity, used for dialogs, resources, system services, startActivityForResult
     * and the keep-screen-on window flag. Playback callbacks and download results reach back into
     * it, so it has to outlive any audio or download started here.
     */
    private transient Activity context;
    private ArrayList<Sura> suras;
    private TextView repeatIndic;
    private TextView repeatIndicTxt;
    private ImageView indicBtn;
    private GlobalScope globalScope;
    /**
     * Row index highlighted by the last setSelection call, so the next call can clear that row's
     * background before highlighting the new one.
     */
    private int previousSelected;

    private SharedPreferences prefs;
    /**
     * Boxed flags mirrored from SharedPreferences. The completion listener in playAllParts reads
     * the fields, not the preferences, so a dialog that changes a preference must also update the
     * matching field before playback starts. repeatAyat gets its first value in
     * initRepeatAyatVars, and only when currentSurah is between 0 and 113; playBtnClicked unboxes
     * it.
     */
    private Boolean playAllSuras;
    private Boolean repeatSura;
    private int repeatSuraOcc;
    private Boolean repeatAyat;
    /**
     * Inclusive bounds of the repeated range, in list positions as used by playAllParts and
     * getSelectAudioName, not in the numbers shown to the user.
     */
    private int repeatFromAyat;
    private int repeatToAyat;
    /**
     * Number of extra passes over the range: the range plays repeatAyatOcc + 1 times, so 0 means a
     * single pass.
     */
    private int repeatAyatOcc;

    /**
     * Playlist committed by OK in the repeat-ayat dialog; dequeueRepeatList takes one range from
     * it each time a range finishes.
     */
    private RepeatAyatListAdapter repeatAdapter;
    /**
     * Draft playlist edited in the repeat-ayat dialog. It is reused when the dialog reopens on the
     * same surah, and rebuilt empty on any other surah.
     */
    private RepeatAyatListAdapter repeatAdapterTmp = null;
    /**
     * First visible row to restore; setSurah applies it only to the page of currentSurah when that
     * page's list is built.
     */
    private int topAyat;
    /**
     * Zero-based page index of the surah in view. It keys hashListView, and every audio file
     * lookup, selection and bookmark uses it.
     */
    private int currentSurah;

    private String reciter;
    /**
     * Typefaces handed to every AyatsListAdapter; pages created after updateFaceType get the new
     * set from here.
     */
    private Typeface[] tabTypefaces;

    /**
     * Replaced by a new instance each time an ayat starts, because stopTemporaire and stopAudio
     * release the old one.
     */
    private MediaPlayer mediaPlayer;
    /**
     * List position of the ayat being played or paused; prev, next and resume all start from it.
     */
    private int currentPlayed;
    /**
     * List views of the pages that are currently instantiated, keyed by surah index. destroyItem
     * removes entries, so a lookup for an off-screen surah can return null.
     */
    private SparseArray<ListView> hashListView;
    private HashMap<Integer, Integer> hashSurahNumber;

    /**
     * Registered and removed by registerPhoneListener and unregisterPhoneListener; the pair must
     * be called together, or the listener keeps receiving call-state changes.
     */
    private PhoneStateListener phoneStateListener;

    /**
     * Set through setPager. It must be set before play-all reaches the end of a surah, because the
     * completion listener turns the page through it.
     */
    private ViewPager pager;

    private TextView reciterIndicTxt;

    /**
     * Consumed by instantiateItem and playAllParts, which set it back to null once they have
     * applied it.
     */
    private SavedState savedState; //for preserving state after save/restore on save/restore
    /**
     * Bookmarks shared with the caller through setFavorites. The list is created here when the
     * first bookmark is added and saved through globalScope.saveFavorite.
     */
    private ArrayList<AyatPartV2> favorites;
    private ImageView playBtn;
    private ImageView stopBtn;


    /**
     * Result codes of loadSuraExternalRes and loadAyatExternalRes. Callers compare only against
     * AUDIO_OK, so every other code is handled as missing audio.
     */
    private final int NO_SDCARD = 0;
    private final int NO_AUDIO = 1;
    private final int AUDIO_NOT_COMPLETE = 2;
    private final int AUDIO_OK = 3;


    /**
     * playBtnClicked resumes the existing player when isPaused is set instead of starting a new
     * one; playAllParts and playPart set isPlaying and clear isPaused when an ayat starts.
     */
    private boolean isPlaying = false;
    private boolean isPaused = false;

    /**
     * Stores the page data and the toolbar views supplied by the activity; no audio is checked or
     * played until setCurrentPage or a play action.
     */
    public SimplePagerAdapter(Activity context, ArrayList<Sura> suras, Typeface[] typefaces, int current, int top, ImageView btnPlay, ImageView btnStop,
                              ImageView btnIndic, TextView repeatIndic, TextView repeatIndicTxt, TextView reciterIndicTxt) {
        super();

        this.context = context;
        this.suras = suras;
        this.currentSurah = current;
        this.topAyat = top;
        this.playBtn = btnPlay;
        this.stopBtn = btnStop;
        this.indicBtn = btnIndic;
        this.repeatIndic = repeatIndic;
        this.repeatIndicTxt = repeatIndicTxt;
        this.reciterIndicTxt = reciterIndicTxt;

        this.globalScope = new GlobalScope(context);

        this.previousSelected = 0;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The reciter code picks the audio directory and file names; showRecitersDialog changes it
        // at run time.
        this.reciter = prefs.getString("reciters", GlobalScope.DEFAULT_RECITER);
        this.tabTypefaces = typefaces;

        // An initial player exists so that pause and stop calls have an instance before the first
        // ayat is played.
        this.mediaPlayer = new MediaPlayer();
        this.hashListView = new SparseArray<ListView>();
        this.hashSurahNumber = new HashMap<Integer, Integer>();

        phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                // An incoming call pauses
                // playback, and nothing resumes it automatically.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    pauseAudio(currentSurah);
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        this.savedState = null;

        // Must run after currentSurah is assigned, because it reads that surah's length; it also
        // clears the repeat preferences.
        initRepeatAyatVars();
        // Replaces the static progress dialog, so the dialog always belongs to the newest
        // adapter's Activity.
        initProgressDialog();
    }

    public void setPager(ViewPager mPager) {
        this.pager = mPager;
    }

    /**
     * Static, so it is shared by all adapter instances; DownloadReceiver and playAllParts update
     * it, and each constructor replaces it.
     */
    private static ProgressDialog mProgressDialog;

    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(this.context);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setMessage("");
        mProgressDialog.setTitle(" ");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Abort only sets the static DownloadService.stopDownload flag.
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, this.context.getString(R.string.dl_abort),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadService.stopDownload = true;
                    }
                });
        // Hide keeps the dialog and its progress alive rather than dismissing it, so
        // processOrientationChanged or a later play attempt can show it again while the download
        // continues.
        mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, this.context.getString(R.string.dl_hide_dialog),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog.hide();
                        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
    }

    /**
     * POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged, so
     * all pages are destroyed and rebuilt through instantiateItem.
     */
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Captures a snapshot for restoring playback after the activity is recreated, and stops the
     * player as a side effect, so call it only when playback is meant to end. The ayat saved is
     * currentPlayed while playing or paused, and otherwise the first visible row of the current
     * page.
     */
    public SavedState getSavedState() {
        int curSura = currentSurah;
        int ayatPos = 0;

        if (isPlaying || isPaused) {
            ayatPos = currentPlayed;
        } else
            ayatPos = getTopAyat(curSura);

        int topAyat = getTopAyat(curSura);
        int position = 0;

        // The player may already be released or in a state where getCurrentPosition throws; the
        // exception is swallowed and the saved offset stays 0.
        try {
            position = mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
        }

        // Stopping can throw for the same reasons; the snapshot is still returned.
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
        }

        SavedState saved = new SavedState(position, ayatPos, curSura, topAyat,
                isPlaying, isPaused);

        // The repeat range and its pass counter go into the snapshot so playAllParts can resume a
        // verse loop at the same pass.
        saved.setRepeatAyat(repeatAyat);
        saved.setRepeatFromAyat(repeatFromAyat);
        saved.setRepeatToAyat(repeatToAyat);
        saved.setRepeatAyatOcc(repeatAyatOcc);
        saved.setRepeatAyatCurr(repeatAyatCurr);

        return saved;
    }

    public void setSavedState(SavedState s) {
        savedState = s;
    }

    @Override
    public int getCount() {
        return this.suras.size();
    }

    public void registerPhoneListener() {
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void unregisterPhoneListener() {
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Runs the storage scan on a background thread, because loadSuraExternalRes checks every audio
     * file of the surah, then sets the indicator on the UI thread. The thread reads the
     * currentSurah field, not position, so after quick page changes it checks the newest page.
     */
    public void setCurrentPage(int position) {
        this.currentSurah = position;

        Thread backgroundAudio = new Thread(new Runnable() {
            public void run() {
                final int res = loadSuraExternalRes(currentSurah);

                context.runOnUiThread(new Runnable() {
                    public void run() {

                        if (res == AUDIO_OK)
                            indicBtn.setImageResource(R.drawable.circle_green);
                        else
                            indicBtn.setImageResource(R.drawable.circle_red);
                    }
                });
            }
        });
        backgroundAudio.start();

        // Every page change resets the repeat range and clears both repeat modes.
        initRepeatAyatVars();
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    public void setFavorites(ArrayList<AyatPartV2> fav) {
        this.favorites = fav;
    }

    public int getCurrentSurah() {
        return this.currentSurah;
    }

    /**
     * While playing it returns currentPlayed; otherwise it returns the first visible row of the
     * current page. If that page is not instantiated, the lookup yields null, the
     * NullPointerException is logged, and 0 is returned.
     */
    public int getCurrentAyat() {
        int top = 0;

        try {
            if (isPlaying())
                top = currentPlayed;
            else
                top = hashListView.get(currentSurah).getFirstVisiblePosition();
        } catch (NullPointerException e) {
            Log.e("", "getCurrentAyat() error:" + e);
        }
        return top;
    }

    // returns:
    // NO_SDCARD
    // NO_AUDIO
    // AUDIO_NOT_COMPLETE
    // AUDIO_OK
    private synchronized int loadSuraExternalRes(int current) {
        int surahLength = 0;

        // Loads the reciter's audio index for this surah before the per-file checks below query
        // it.
        globalScope.loadHashAudio(reciter, current);

        // Check if audio files exists in /sdcard
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // The loop bound is inclusive, so files 0 to the last part are checked.
            surahLength = lastPart(current);

            // Example: a surah that is not index 8 with stored length 7 gives lastPart 7, so files
            // 0 through 7 (eight files) must all exist; the first missing one returns
            // AUDIO_NOT_COMPLETE at once.
            for (int i = 0; i <= surahLength; i++) {
                if (!globalScope.audioFileExists(current, i))
                    return AUDIO_NOT_COMPLETE;
            }
            return AUDIO_OK;
        }
        // Unmounted external storage skips the file checks entirely.
        return NO_SDCARD;
    }

    /**
     * Index of a surah's last audio file: its stored length, one less for At-Tawba (index 8),
     * which has no basmala file.
     */
    private int lastPart(int sura) {
        // Example: index 8 with stored length L gives L - 1; any other index gives L. A length
        // string that is not numeric throws NumberFormatException.
        return Integer.parseInt(globalScope.getSurahLength(sura)) - (sura == 8 ? 1 : 0);
    }

    /**
     * Checks one ayat's file by building its path directly from the formatted surah and ayat
     * numbers and the extension, using File.exists rather than globalScope.audioFileExists.
     */
    private int loadAyatExternalRes(int current, int position) {
        File f;
        String fileName;

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            fileName = globalScope.formatSuraNumber(current)
                    + globalScope.formatAyatNumber(position)
                    + GlobalScope.AUDIO_EXTENSION;
            // Plain concatenation, so the directory string from getAudioRep has to end with a path
            // separator.
            f = new File(globalScope.getAudioRep(reciter) + fileName);
            if (!f.exists()) {
                return AUDIO_NOT_COMPLETE;
            } else {
                return AUDIO_OK;
            }
        }
        return NO_SDCARD;
    }

    /**
     * Maps the reciter code to its display name through the two parallel resource arrays; if the
     * code is not in the values array, the code itself is returned.
     */
    public String getReciterName() {
        String[] recitersEntries = context.getResources().getStringArray(
                R.array.reciters_array);
        String[] recitersValues = context.getResources().getStringArray(
                R.array.reciters_values);
        String reciterName = reciter;

        for (int i = 0; i < recitersValues.length; i++) {
            if (reciter.equals(recitersValues[i])) {
                reciterName = recitersEntries[i];
                break;
            }
        }
        return reciterName;
    }

    /**
     * Scrolls to and highlights the row in the current page's list through setSelection.
     */
    public void selectAyat(int sura, int ayat) {
        setSelection(ayat);
    }

    /**
     * Takes effect only for a page whose list is built afterwards in setSurah while it is the
     * current page.
     */
    public void setTopAyat(int top) {
        this.topAyat = top;
    }

    /**
     * Returns 0 when the surah's page is not instantiated.
     */
    public int getTopAyat(int sura) {
        ListView lv = hashListView.get(sura);

        return (lv == null) ? 0 : lv.getFirstVisiblePosition();
    }

    /**
     * Reloads the ayat text of every live page from globalScope.getAyats, so the new language
     * shows without recreating pages. Pages instantiated later load it in setSurah.
     */
    public void changeLanguage() {
        int size = hashListView.size();

        for (int i = 0; i < size; i++) {
            int key = hashListView.keyAt(i);
            ArrayList<AyatPartV2> ayats = globalScope.getAyats(key);
            AyatsListAdapter adapter = (AyatsListAdapter) hashListView.get(key).getAdapter();
            adapter.clear();
            adapter.notifyDataSetChanged();

            // addAll on ArrayAdapter exists from API 11 on; older systems add the items one at a
            // time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                adapter.addAll(ayats);
            else
                for (AyatPartV2 a : ayats)
                    adapter.add(a);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies new typefaces to every live page and sets each adapter's force-refresh flag before
     * notifying it.
     */
    public void updateFaceType(Typeface[] tabTypes) {
        tabTypefaces = tabTypes;
        int size = hashListView.size();

        for (int i = 0; i < size; i++) {
            int key = hashListView.keyAt(i);
            AyatsListAdapter adapter = (AyatsListAdapter) hashListView.get(key).getAdapter();
            adapter.setTypeface(tabTypefaces);
            adapter.setForceRefresh(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Offers to download the current surah's audio for the selected reciter. OK starts
     * launchDownload only when no download is running and external storage is mounted, shows an
     * alert when storage is missing, and closes this dialog in every case.
     */
    public void showPluginDialog() {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.audio_plugin_dialog);

        TextView txt1 = (TextView) dialog.findViewById(R.id.audio_plugin_title);
        TextView txt2 = (TextView) dialog.findViewById(R.id.audio_plugin_body1);
        Button btnOk = (Button) dialog
                .findViewById(R.id.audio_plugin_button_ok);
        Button btnCancel = (Button) dialog
                .findViewById(R.id.audio_plugin_button_cancel);

        String reciter_name = globalScope.getReciterName(this.reciter);
        // The reciter name is wrapped in bold and underline tags, then turned into styled text by
        // Html.fromHtml.
        String txtFormatted = String.format(
                context.getString(R.string.dl_audio1), "<b><u>"
                        + reciter_name + "</b></u>");
        txt2.setText(Html.fromHtml(txtFormatted), BufferType.SPANNABLE);
        txt1.setText(Html.fromHtml(String.format(
                context.getString(R.string.dl_audio_title),
                globalScope.getSurahName(currentSurah))), BufferType.SPANNABLE);

        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e("", "view not found");
                }
            }
        });
        btnOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // While a download runs, OK only closes the dialog; the running download is left
                // alone.
                if (!DownloadService.isDownloading) {
                    // Check if SDCARD is plugged
                    Boolean isSDPresent = Environment.getExternalStorageState()
                            .equals(Environment.MEDIA_MOUNTED);

                    if (isSDPresent) {
                        launchDownload();
                    } else {
                        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                                .create();
                        alertDialog.setTitle(context
                                .getString(R.string.no_sdcard));
                        alertDialog.setMessage(context
                                .getString(R.string.no_sdcard_detected));
                        alertDialog.setButton(
                                AlertDialog.BUTTON_POSITIVE,
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        try {
                                            alertDialog.dismiss();
                                        } catch (IllegalArgumentException e) {
                                            Log.e("", "view not found");
                                        }
                                    }
                                });
                        alertDialog
                                .setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialog.show();
                    }
                }

                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e("", "view not found");
                }
            }
        });
        dialog.show();
    }

    /**
     * Releases the player only while playing; the repeat counters are reset either way. Unlike
     * stopTemporaire, it leaves the repeat indicators as they are.
     */
    public void stopAudio(int position) {
        if (isPlaying) {
            playBtn.setImageResource(R.drawable.ic_action_play);
            mediaPlayer.stop();
            mediaPlayer.release();
            isPlaying = false;
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        repeatAyatCurr = 0;
        repeatSuraCurr = 0;
    }

    /**
     * Acts only while playing; the paused player is kept so playBtnClicked can resume it.
     */
    public void pauseAudio(int position) {
        if (isPlaying) {
            isPaused = true;
            isPlaying = false;
            mediaPlayer.pause();
            playBtn.setImageResource(R.drawable.ic_action_play);
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Inflates a page, wires the long-press menu, fills the list through setSurah and adds the
     * page to the pager. When a saved snapshot belongs to this surah, it then rebuilds the playing
     * or paused state.
     */
    @Override
    public Object instantiateItem(View container, final int position) {
        ViewPager viewPager = (ViewPager) container;
        View view = LayoutInflater.from(this.context).inflate(R.layout.pager, null);
        final IndexableListView  listView = (IndexableListView) view.findViewById(R.id.listViewSura);
        listView.setSoundEffectsEnabled(false);

        // Long click listener
		listView.setOnItemLongClickListener( new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {

                final ActionItem bookmark = new ActionItem(0, context.getString(R.string.add_bookmarks), context.getResources().getDrawable(android.R.drawable.btn_star) );
                final ActionItem share = new ActionItem(1, context.getString(R.string.share), context.getResources().getDrawable(android.R.drawable.ic_menu_share) );
                final ActionItem delAyat = new ActionItem(2, context.getString(R.string.delete_ayat_audio), context.getResources().getDrawable(android.R.drawable.ic_menu_delete) );
                final ActionItem startFrom = new ActionItem(3, context.getString(R.string.start_audio), context.getResources().getDrawable(android.R.drawable.ic_media_play) );
                final ActionItem copy = new ActionItem(4, context.getString(R.string.copy), context.getResources().getDrawable(android.R.drawable.ic_menu_upload) );

                final QuickAction quickAction = new QuickAction(context, LinearLayout.VERTICAL);

                quickAction.addActionItem(bookmark);
                quickAction.addActionItem(share);
                quickAction.addActionItem(delAyat);
                quickAction.addActionItem(startFrom);
                quickAction.addActionItem(copy);

                quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    public void onItemClick(QuickAction source, int posi,
                                            int actionId) {
                        // add bookmark
                        if (actionId == 0) {
                            // The new bookmark stores the current surah, the row position and the
                            // current time; the text fields start empty.
                            AyatPartV2 ayat = new AyatPartV2("", "", "", currentSurah, position, System.currentTimeMillis());
                            if (favorites == null)
                                favorites = new ArrayList<AyatPartV2>();

                            boolean favExists = false;
                            // Duplicates are found by the surah and row pair, so each row is
                            // bookmarked at most once; the note prompt below is offered whether or
                            // not the bookmark was new.
                            for (AyatPartV2 a : favorites) {
                                if (a.getSurahNumber() == currentSurah && a.getAyatNumber() == position) {
                                    favExists = true;
                                    break;
                                }
                            }

                            if (!favExists) {
                                favorites.add(ayat);
                                globalScope.saveFavorite(favorites);
                                Toast.makeText(context, context.getString(R.string.bookmark_added), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, context.getString(R.string.fav_exists), Toast.LENGTH_SHORT).show();
                            }

                            new AlertDialog.Builder(context)
                                    .setTitle(null)
                                    .setMessage(context.getString(R.string.add_a_note))
                                    .setPositiveButton(android.R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    // Yes opens the note editor for the same surah and
                                                    // row, which finds the bookmark by the same pair.
                                                    showNoteDialog(currentSurah, position);
                                                }
                                            }).setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {
                                                dialog.dismiss();
                                            } catch (IllegalArgumentException e) {
                                                Log.e("", "view not found");
                                            }
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                        // share
                        else if (actionId == 1) {
                            // Builds the share text from the Arabic text, the transcription with
                            // its HTML markup removed by Html.fromHtml, and the translation, each
                            // separated by a blank line.
                            AyatPartV2 ayat = globalScope.getAyat(currentSurah, position);
                            int sura = ayat.getSurahNumber();
                            int ayatNum = position;
                            String txt = ayat.getArabicPart() + "\n\n" + Html.fromHtml(ayat.getTranscriptionPart()) + "\n\n" + ayat.getTranslationPart();
                            String txtTitle = context.getString(R.string.surah) + " " + (sura + 1) + " (" + globalScope.getSurahName(sura) + ")";

                            // The verse number is the row position, shifted by one on surahs 0 and
                            // 8. Example: surah index 0, row 0 gives a subject of surah 1 verse 1;
                            // surah index 1, row 5 gives surah 2 verse 5.
                            if (sura == 0 || sura == 8)
                                ayatNum++;

                            txtTitle += " " + context.getString(R.string.verse) + " " + ayatNum;

                            Intent intent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    txt);
                            intent.putExtra(Intent.EXTRA_SUBJECT, txtTitle);

                            context.startActivity(Intent.createChooser(intent, context.getResources()
                                    .getString(R.string.share_title)));
                        }
                        //Delete audio
                        else if (actionId == 2) {
                            final Dialog dialog = new Dialog(context);

                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.audio_plugin_dialog);

                            TextView txt1 = (TextView) dialog.findViewById(R.id.audio_plugin_title);
                            TextView txt2 = (TextView) dialog.findViewById(R.id.audio_plugin_body1);
                            TextView txt3 = (TextView) dialog.findViewById(R.id.audio_plugin_body2);
                            Button btnOk = (Button) dialog.findViewById(R.id.audio_plugin_button_ok);
                            Button btnCancel = (Button) dialog.findViewById(R.id.audio_plugin_button_cancel);

                            String reciter_name = globalScope.getReciterName(reciter);
                            int ayatNumber = position;
                            String txtFormatted;

                            if (currentSurah == 0 || currentSurah == 8)
                                ayatNumber++;

                            // The second body line is not used in this dialog.
                            txt3.setVisibility(View.GONE);

                            // When the file is missing, OK is hidden and the message turns red, so
                            // the dialog can only be cancelled.
                            if (globalScope.audioFileExists(currentSurah, position)) {
                                txtFormatted = String.format(context.getString(R.string.delete_ayat_audio_body), "<b><u>" + reciter_name + "</b></u>");
                            } else {
                                txtFormatted = String.format(context.getString(R.string.delete_ayat_audio_no_audio), ayatNumber, "<b><u>" + reciter_name + "</b></u>");
                                btnOk.setVisibility(View.GONE);
                                txt2.setTextColor(Color.RED);
                            }
                            txt2.setText(Html.fromHtml(txtFormatted), BufferType.SPANNABLE);
                            txt1.setText(Html.fromHtml(String.format(context.getString(R.string.delete_ayat_audio_title), globalScope.getSurahName(currentSurah), ayatNumber)), BufferType.SPANNABLE);

                            btnCancel.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        dialog.dismiss();
                                    } catch (IllegalArgumentException e) {
                                        Log.e("", "view not found");
                                    }
                                }
                            });
                            btnOk.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    // The indicator is refreshed after deleting, so it turns red
                                    // once the surah's audio is no longer complete.
                                    boolean deleted = globalScope.deleteAudioFile(currentSurah, position, reciter);
                                    refreshIndicBtns();
                                    String msg;
                                    if (deleted)
                                        msg = context.getString(R.string.delete_ayat_audio_deleted);
                                    else
                                        msg = context.getString(R.string.delete_ayat_audio_error);

                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                                    try {
                                        dialog.dismiss();
                                    } catch (IllegalArgumentException e) {
                                        Log.e("", "view not found");
                                    }
                                }
                            });
                            dialog.show();
                        }
                        // play from
                        else if (actionId == 3) {
                            // The menu is dismissed before playback starts. Passing true checks
                            // the surah's files first, so missing audio leads to the download
                            // dialog instead of playback.
                            quickAction.dismiss();
                            playAllParts(position, true, 0, 0);
                        }
                        // copy
                        else if (actionId == 4) {
                            AyatPartV2 ayatPart = globalScope.getAyat(currentSurah, position);
                            int delta = 0;

                            // Example: surah index 8, row 3 gives the reference 9:4; surah index
                            // 2, row 3 gives 3:3.
                            if (ayatPart.getSurahNumber() + 1 == 1 || ayatPart.getSurahNumber() + 1 == 9)
                                delta++;


                            String txtCopy = context.getString(R.string.app_name) + " " + (ayatPart.getSurahNumber() + 1) + ":" + (position + delta) + "\n\n";
                            txtCopy = txtCopy + ayatPart.getArabicPart() + "\n\n" + Html.fromHtml(ayatPart.getTranscriptionPart()) + "\n\n" + ayatPart.getTranslationPart();

                            // ClipData-based clipboard access exists from API 11; older systems
                            // use the text-only clipboard service.
                            int sdk = android.os.Build.VERSION.SDK_INT;
                            if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(txtCopy);
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Al-Quran", txtCopy);
                                clipboard.setPrimaryClip(clip);
                            }
                        }
                    }
                });
                // The menu is anchored to the long-pressed row view.
                quickAction.show(view);
                return false;
            }
        });

        // Registers the list in hashListView before the restore below needs it for selection.
        setSurah(position, listView);

        viewPager.addView(view, 0);

        //restore state if needed
        if (savedState != null) {
            // Only the page of the saved surah is restored; other pages leave the snapshot in
            // place for that one.
            if (savedState.getCurrentSurah() == position) {
                if (savedState.isPlaying()) {
                    // Clicking play starts playback again. savedState is left set here so
                    // playAllParts can take the ayat, the repeat range and the seek offset from it
                    // and then clear it.
                    playBtn.performClick();
                }else {
                    // Read before any click, because playback clears savedState.
                    int currSu = savedState.getCurrentSurah();
                    int topA = savedState.getTopAyat();
                    if (savedState.isPaused()) {
                        // Two clicks: the first starts playback from the saved state and the
                        // second pauses it, rebuilding a paused player at the saved ayat.
                        playBtn.performClick();
                        playBtn.performClick();
                    }
                    selectAyat(currSu, topA);
                    savedState = null;
                }
                currentSurah = position;
            }
        }

        return view;
    }

    /**
     * Opens a full-screen editor for the note attached to the bookmark of the given surah and row.
     * The note is loaded from, and saved into, every bookmark matching that pair, and the note
     * text can be shared along with the ayat.
     */
    public void showNoteDialog(final int sura, final int ayatNum) {
        final Dialog notesDialog = new Dialog(context);

        notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notesDialog.setContentView(R.layout.notes_dialog);
        notesDialog.setCanceledOnTouchOutside(true);

        String txtTitle = context.getString(R.string.surah) + " " + (sura + 1) + " (" + globalScope.getSurahName(sura) + ")";
        int posi = ayatNum;

        // Same verse-number shift as the share and copy actions: rows on surahs 0 and 8 are shown
        // one higher.
        if (sura == 0 || sura == 8)
            posi++;

        txtTitle += " " + context.getString(R.string.verse) + " " + posi;

        final TextView suraTitle = (TextView) notesDialog.findViewById(R.id.notes_surah);
        final EditText editText = (EditText) notesDialog.findViewById(R.id.notes_text);
        Button save = (Button) notesDialog.findViewById(R.id.notes_save);
        ImageView clear = (ImageView) notesDialog.findViewById(R.id.notes_clear);
        ImageView share = (ImageView) notesDialog.findViewById(R.id.notes_share);

        suraTitle.setText(txtTitle);

        AyatPartV2 ayat = null;
        if (favorites != null && favorites.size() > 0) {
            for (AyatPartV2 a : favorites) {
                if (a.getSurahNumber() == sura && a.getAyatNumber() == ayatNum) {
                    ayat = a;
                    break;
                }
            }
        }
        if (ayat != null)
            editText.setText(ayat.getNotes());

        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favorites != null && favorites.size() > 0) {
                    // Save writes into the bookmark of this surah and position.
                    for (AyatPartV2 a : favorites) {
                        if (a.getSurahNumber() == sura && a.getAyatNumber() == ayatNum)
                            a.setNotes(editText.getText().toString());
                    }
                }

                // Saves the list even when no bookmark matched, in which case the note text is not
                // stored anywhere.
                globalScope.saveFavorite(favorites);
                try {
                    notesDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e("", "view not found");
                }
            }
        });

        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        // Final copies for the share listener, whose own locals reuse the names sura and ayatNum.
        final int currentSurah = sura;
        final int position = ayatNum;

        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AyatPartV2 ayat = globalScope.getAyat(currentSurah, position);

                int sura = ayat.getSurahNumber();
                int ayatNum = position;
                String txt = ayat.getArabicPart() + "\n\n" +
                        Html.fromHtml(ayat.getTranscriptionPart()) + "\n\n" +
                        ayat.getTranslationPart();
                String txtTitle = context.getString(R.string.notes) + ":" + context.getString(R.string.surah) + " " + (sura + 1) + " (" + globalScope.getSurahName(sura) + ")";

                if (sura == 0 || sura == 8)
                    ayatNum++;

                txtTitle += " " + context.getString(R.string.verse) + " " + ayatNum;
                // The note text follows the ayat text after a blank line.
                txt += "\n\n" + editText.getText();

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
                intent.putExtra(Intent.EXTRA_SUBJECT, txtTitle);

                context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_title)));
            }
        });
        // Copies the current window attributes and widens them to fill the screen in both
        // directions.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(notesDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        notesDialog.getWindow().setAttributes(lp);
        notesDialog.show();
    }

    /**
     * Toggles playback. When paused, the same player resumes at its position; when stopped, a new
     * run starts at the repeat start or at row 0; while playing, it pauses. playAllSuras is read
     * from the preferences on every click so the completion listener sees the latest setting.
     */
    public void playBtnClicked() {
        int startAyat;

        if (prefs == null)
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);

        playAllSuras = prefs
                .getBoolean("playAllSuras", false);

        if (!isPlaying) {
            if (isPaused) {
                isPaused = false;
                isPlaying = true;
                context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Resuming does not check the audio files again, because the paused player already
                // holds its file.
                mediaPlayer.start();
                playBtn.setImageResource(R.drawable.ic_action_pause);
                setSelection(currentPlayed);
            } else {
                startAyat = 0;
                if (repeatAyat)
                    startAyat = repeatFromAyat;

                playAllParts(startAyat, true, 0, 0);
            }
        } else {
            isPaused = true;
            isPlaying = false;
            mediaPlayer.pause();
            playBtn.setImageResource(R.drawable.ic_action_play);
            // Pausing re-applies the selection so the paused ayat stays highlighted and scrolled
            // into view.
            setSelection(currentPlayed);
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void stopBtnClicked() {
        // Stops playback, then initRepeatAyatVars resets the range and clears the repeat
        // preferences.
        stopTemporaire();
        initRepeatAyatVars();
    }

    /**
     * Used both for a full stop and between ayats. It always hides the repeat indicators and
     * resets both pass counters, so playAllParts shows the indicators again after calling it and
     * passes the counters back in.
     */
    private void stopTemporaire() {
        playBtn.setImageResource(R.drawable.ic_action_play);

        if (isPlaying) {
            mediaPlayer.stop();
            mediaPlayer.release();
            isPlaying = false;
            if (context != null) {
                context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        repeatAyatCurr = 0;
        repeatSuraCurr = 0;

        repeatIndicTxt.setVisibility(View.GONE);
        repeatIndic.setVisibility(View.GONE);
    }

    public void prevBtnClicked() {
        stopTemporaire();

        // Clamps so that going back from row 0 plays row 0 again instead of -1.
        if (currentPlayed <= 0)
            currentPlayed = 1;

        // stopTemporaire has already cleared isPlaying, so the ternary passes true and the surah's
        // files are checked before playing.
        playAllParts(currentPlayed - 1, isPlaying ? false : true, 0, 0);
    }

    public void nextBtnClicked() {
        stopTemporaire();

        int surahLength = lastPart(currentSurah);
        // Example: with lastPart 7 and currentPlayed 7, currentPlayed becomes 6 and row 7 plays
        // again, so next on the last ayat replays it.
        if (currentPlayed >= surahLength )
            currentPlayed = surahLength - 1;

        playAllParts(currentPlayed + 1, (isPlaying ? false : true), 0, 0);
    }

    public void indicBtnClicked(View v) {
        processAudioOption(v);
    }

    /**
     * Registers the page's list and fills it with the surah's ayat. A row tap either plays from
     * that row onward or plays that single row, depending on the playFromAyatOnClick preference.
     */
    private void setSurah(final int position,
                          IndexableListView listView) {
        hashListView.put(position, listView);

        ArrayList<AyatPartV2> ayats = globalScope.getAyats(position);
        AyatsListAdapter adapter = new AyatsListAdapter(context,
                R.layout.list_item, ayats);
        adapter.setTypeface(tabTypefaces);

        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setScrollingCacheEnabled(false);

        listView.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                if (prefs == null)
                    prefs = PreferenceManager
                            .getDefaultSharedPreferences(context);

                if (prefs.getBoolean("playFromAyatOnClick", false)) {
                    // Detached text views stand in for missing indicator views, because
                    // playAllParts sets their visibility and text unconditionally.
                    if (repeatIndic == null) {
                        repeatIndic = new TextView(context);
                        repeatIndicTxt = new TextView(context);
                    }

                    playAllParts(position, true, 0, 0);

                } else {
                    // Single-ayat mode: the completion listener below stops playback after the one
                    // file, instead of chaining to the next ayat.
                    playPart(position);

                    mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            stopTemporaire();
                        }
                    });
                }
            }
        });

        // Only the current page receives the top ayat (from the constructor or setTopAyat).
        if (currentSurah == position)
            selectAyat(currentSurah, topAyat);
    }

    /**
     * Pass counters for the surah loop and the verse-range loop; the completion listener compares
     * them with the occurrence settings.
     */
    private int repeatSuraCurr;
    private int repeatAyatCurr;

    /**
     * Plays row part of the current surah and arranges, on completion, for the next step of the
     * sequence. checkExternalRes is true for user-started playback and false when chaining from
     * the completion listener, which skips rescanning storage. The two counters carry the repeat
     * passes through the chain. When audio is incomplete, it shows the download offer, or attaches
     * to the download already running.
     */
    private void playAllParts(int part, boolean checkExternalRes,
                              int repeatSuraCurrent, int repeatAyatCurrent) {

        if (!checkExternalRes || loadSuraExternalRes(currentSurah) == AUDIO_OK) {
            if (isPlaying)
                stopTemporaire();

            // A pending snapshot overrides part and the repeat settings, so restored playback
            // resumes at the saved ayat and pass.
            if (savedState != null) {
                currentPlayed = savedState.getCurrentAyat();
                repeatFromAyat = savedState.getRepeatFromAyat();
                repeatToAyat = savedState.getRepeatToAyat();
                repeatAyatOcc = savedState.getRepeatAyatOcc();
                repeatAyat = savedState.isRepeatAyat();
                repeatAyatCurrent = savedState.getRepeatAyatCurr();
            } else {
                currentPlayed = part;
            }

            // repeatSura and its count are re-read from the preferences on every ayat, while
            // repeatAyat comes from the field.
            repeatSura = prefs.getBoolean("repeatSura", false);
            repeatSuraOcc = prefs.getInt("repeatSuraOcc", 1);

            repeatSuraCurr = repeatSuraCurrent;
            repeatAyatCurr = repeatAyatCurrent;

            repeatIndic.setVisibility(View.VISIBLE);
            repeatIndicTxt.setVisibility(View.VISIBLE);

            // Example: a range from 2 to 5 shows as (2→5) on surah 3 but as (3→6) on surah 0,
            // which adds one to both ends.
            if (repeatAyat) {
                if (currentSurah == 0)
                    repeatIndicTxt.setText(context
                            .getString(R.string.repeat_ayat)
                            + " ("
                            + (repeatFromAyat + 1) + "→" + (repeatToAyat + 1) + ")");
                else
                    repeatIndicTxt.setText(context
                            .getString(R.string.repeat_ayat)
                            + " ("
                            + (repeatFromAyat) + "→" + (repeatToAyat) + ")");

                // The counter starts at the current pass, so with repeatAyatOcc 2 the first pass
                // shows 0/3x.
                repeatIndic.setText(repeatAyatCurrent + "/" + (repeatAyatOcc + 1) + "x");

            } else if (repeatSura) {
                repeatIndicTxt.setText(context
                        .getString(R.string.repeat_sura));
                repeatIndic.setText(repeatSuraCurrent + "/"
                        + (repeatSuraOcc + 1) + "x");
            } else {
                repeatIndicTxt.setVisibility(View.GONE);
                repeatIndic.setVisibility(View.GONE);
            }

            playBtn.setImageResource(R.drawable.ic_action_pause);
            isPlaying = true;
            isPaused = false;
            // The selection moves before the file is loaded, so the highlight follows the ayat
            // even if loading then fails.
            setSelection(currentPlayed);

            try {
                // A new player is created for every ayat, because stopTemporaire releases the old
                // one. If the data source or prepare fails, playback stops without starting it.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(globalScope.getAudioRep(reciter)
                        + globalScope.getSelectAudioName(currentPlayed,
                        reciter, currentSurah));
                // prepare is synchronous, so the file is read on the calling thread before start.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                isPlaying = false;
                mediaPlayer.release();
                stopTemporaire();
                return;
            }

            // The screen is kept on while audio plays; every stop and pause path clears the flag.
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //restore if needed
            if (savedState != null) {
                // Only the first ayat after a restore seeks to the saved offset; clearing
                // savedState makes later ayats start at their beginning.
                mediaPlayer.seekTo(savedState.getAudioPosition());
                savedState = null;
            }

            mediaPlayer.start();

            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {

                    // The end of the run is the range end in verse-repeat mode, otherwise the
                    // surah's last file. Example: a surah other than index 8 with stored length 7
                    // plays rows 0 through 7.
                    int surahLength;
                    if (repeatAyat) {
                        surahLength = repeatToAyat;
                    } else {
                        surahLength = lastPart(currentSurah);
                    }

                    if (currentPlayed < surahLength) {
                        playAllParts(currentPlayed + 1, false, repeatSuraCurr,
                                repeatAyatCurr);
                    } else {
                        if (repeatAyat) {
                            repeatAyatCurr++;

                            // The range is replayed while the pass counter is within occ + 1. With
                            // occ 0 the range plays once, and the first increment stops playback
                            // and moves to the next queued range.
                            if (repeatAyatCurr < repeatAyatOcc + 1)
                                playAllParts(repeatFromAyat, false,
                                        repeatSuraCurr, repeatAyatCurr);
                            else {
                                stopTemporaire();
                                dequeueRepeatList();
                            }
                        } else if (repeatSura) {
                            // Same counting as the verse range: with repeatSuraOcc 1 the surah
                            // plays twice, restarting at row 0.
                            repeatSuraCurr += 1;
                            if (repeatSuraCurr < repeatSuraOcc + 1)
                                playAllParts(0, false, repeatSuraCurr, repeatAyatCurr);
                            else {
                                stopTemporaire();

                                NotificationManager notificationManager = (NotificationManager) context
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager
                                        .cancel(SouratesActivity.ID_NOTIFICATION);
                            }
                        } else {
                            stopTemporaire();
                            // Play-all moves to the next page and clicks play. currentSurah is
                            // incremented before setCurrentItem, so the new run uses the next
                            // surah even before setCurrentPage is called.
                            if (playAllSuras
                                    && currentSurah < suras.size() - 1) {
                                pager.setCurrentItem(++currentSurah);
                                playBtn.performClick();
                            } else {
                                // At the last surah, or without play-all, the play-all preference
                                // is turned off and the playback notification is cancelled.
                                SharedPreferences.Editor editor = prefs
                                        .edit();
                                editor.putBoolean("playAllSuras", false);
                                editor.commit();

                                NotificationManager notificationManager = (NotificationManager) context
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager
                                        .cancel(SouratesActivity.ID_NOTIFICATION);
                            }
                        }
                    }

                }
            });
        } else {
            // Incomplete audio: with no download running, the download offer is shown; otherwise a
            // new receiver is attached to the running download and its last reported progress is
            // shown.
            stopTemporaire();
            if (!DownloadService.isDownloading) {
                showPluginDialog();
            } else {
                context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The Handler binds to the calling thread's looper, so results reach the receiver
                // on the thread that started playback.
                DownloadService.setReceiver(new DownloadReceiver(new
                        Handler()));
                Bundle resultData = DownloadService.getLastBundle();
                if (resultData != null) {
                    int progress = resultData.getInt("progress");
                    String filePos = resultData.getString("fileProgress");
                    mProgressDialog.setProgress(progress);
                    mProgressDialog.setTitle(filePos);
                    mProgressDialog.show();
                    // The same completion value that DownloadReceiver checks: the dialog is closed
                    // at once and the completion toast is shown.
                    if (progress == 1000) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            Log.e("", "view not found");
                        }
                        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Toast.makeText(context, R.string.download_complete,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    mProgressDialog.show();
                }
            }
        }
    }

    /**
     * Plays one ayat without chaining. It refuses while a download is running, checks only this
     * ayat's file, and shows the download offer when the file is missing.
     */
    private void playPart(int part) {

        if (DownloadService.isDownloading) {
            stopTemporaire();
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Download in progress");
            alertDialog.setMessage("Already downloading through the Download Manager");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                alertDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Log.e("", "view not found");
                            }
                        }
                    });
            alertDialog.show();

        } else if (loadAyatExternalRes(currentSurah, part) == AUDIO_OK) {
            if (isPlaying)
                stopTemporaire();

            currentPlayed = part;
            playBtn.setImageResource(R.drawable.ic_action_pause);
            isPlaying = true;
            isPaused = false;
            setSelection(part);

            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(globalScope.getAudioRep(reciter)
                        + globalScope.getSelectAudioName(part,
                        reciter, currentSurah));
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                isPlaying = false;
                mediaPlayer.release();
                stopTemporaire();
                return;
            }
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mediaPlayer.start();
        } else {
            stopTemporaire();
            showPluginDialog();
        }
    }

    /**
     * Scrolls the current page so the row sits a sixth of the list's height below the top, then
     * moves the highlight from the previous row to this one. Example: a list 600 pixels high
     * places the row 100 pixels down. Only rows on screen can be recoloured; previousSelected is
     * updated even when the page is missing.
     */
    private void setSelection(int part) {

        if (hashListView.get(currentSurah) != null) {
            hashListView.get(currentSurah).requestFocusFromTouch();
            hashListView.get(currentSurah).requestFocus();

            hashListView.get(currentSurah).setSelectionFromTop(part, hashListView.get(currentSurah).getHeight() / 6);

            View previousView = getSelectedView(previousSelected);
            if (previousView != null) {
                previousView.setBackgroundColor(Color.TRANSPARENT);
            }

            View currentView = getSelectedView(part);
            if (currentView != null) {
                currentView.setBackgroundResource(R.drawable.pressed_gradient);
            }
        }

        previousSelected = part;
    }

    /**
     * Precondition: the current page's list must exist in hashListView; setSelection checks that
     * before calling. Header views are subtracted so adapter positions line up with child indexes.
     */
    private View getSelectedView(int position) {
        int wantedPosition = position;
        int firstPosition = hashListView.get(currentSurah).getFirstVisiblePosition() - hashListView.get(currentSurah).getHeaderViewsCount();
        int wantedChild = wantedPosition - firstPosition;

        final View childAt;

        // Say, first visible position is 8, you want position 10, wantedChild will now be 2
        // So that means your view is child #2 in the ViewGroup:
        if (wantedChild < 0 || wantedChild >= hashListView.get(currentSurah).getChildCount()) {
            Log.d("",
                    "Unable to get view for desired position, because it's not being displayed on screen.");
            childAt = null;
        } else {
            childAt = hashListView.get(currentSurah).getChildAt(wantedChild);
        }
        return childAt;
    }

    /**
     * Dropping the map entry makes later lookups for this surah return null, which getTopAyat,
     * getCurrentAyat and setSelection handle.
     */
    @Override
    public void destroyItem(View container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);
        hashListView.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public void finishUpdate(View container) {
    }

    /**
     * The pager's own state saving is not used; the activity goes through getSavedState and
     * setSavedState instead.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

    /**
     * Receives progress, file, space and permission results from DownloadService and shows them in
     * the shared progress dialog and in toasts.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // download progress update
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                String filePos = resultData.getString("fileProgress");
                mProgressDialog.setProgress(progress);
                mProgressDialog.setTitle(filePos);

                // The completion value closes the dialog, releases the keep-screen-on flag, shows
                // a toast and refreshes the indicator, which turns green once every file exists.
                if (progress == 1000) {
                    try {
                        mProgressDialog.dismiss();

                    } catch (IllegalArgumentException e1) {
                        Log.e("", "view not found");
                    } catch (Exception e) {
                        Log.e("", "OnReceiveResult of SUmplePagerAdapter: " + e);
                    }
                    context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Toast.makeText(context, R.string.download_complete,
                            Toast.LENGTH_LONG).show();

                    refreshIndicBtns();
                }
            }

            // new file started
            if (resultCode == DownloadService.UPDATE_INFORMATION) {
                String information = resultData.getString("info");
                mProgressDialog.setMessage(information);
                mProgressDialog.setProgress(0);
            }

            // not enough space
            if (resultCode == DownloadService.UPDATE_NO_SPACE) {
                String information = resultData.getString("no_space");
                Toast.makeText(context, information, Toast.LENGTH_SHORT).show();
            }

            // no write permission
            if (resultCode == DownloadService.NO_PERMISSION) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    try {
                        mProgressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.e("", "view not found");
                    }
                }
                showPermissionDialog();
            }
        }

        /**
         * Reuses the audio dialog layout to explain that the storage folder cannot be written. The
         * extra text is hidden below KitKat, and OK opens FileBrowserActivity at the current
         * storage folder so another one can be picked.
         */
        public void showPermissionDialog() {
            final Dialog dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.audio_plugin_dialog);

            TextView txt1 = (TextView) dialog
                    .findViewById(R.id.audio_plugin_title);
            TextView txt2 = (TextView) dialog
                    .findViewById(R.id.audio_plugin_body1);
            TextView txt3 = (TextView) dialog
                    .findViewById(R.id.audio_plugin_body2);
            Button btnOk = (Button) dialog
                    .findViewById(R.id.audio_plugin_button_ok);
            Button btnCancel = (Button) dialog
                    .findViewById(R.id.audio_plugin_button_cancel);
            LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.llAudioDialog);

            String body = context.getString(R.string.no_permission);
            String kitkat = context.getString(R.string.no_permission_kikat);

            txt1.setText(context.getString(R.string.no_permission_title));
            txt2.setText(body);
            txt3.setText(kitkat);
            txt1.setTextColor(Color.BLUE);
            ll.setBackgroundResource(R.drawable.lib_val2);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                txt3.setVisibility(View.GONE);
            }

            btnOk.setText(context.getString(R.string.change_dir));

            btnCancel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.e("", "view not found");
                    }
                }
            });

            btnOk.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    GlobalScope gs = new GlobalScope(context);
                    String startDir = gs.getRep();

                    Intent fileExploreIntent = new Intent(
                            "com.selvario.quran_alkareem.utils.androidfilebrowser.SELECT_DIRECTORY_ACTION",
                            null, context, FileBrowserActivity.class);
                    fileExploreIntent
                            .putExtra(
                                    "com.selvario.quran_alkareem.utils.androidfilebrowser.directoryPath",
                                    startDir);

                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.e("", "view not found");
                    }

                    // The chosen folder returns to the Activity's onActivityResult under request
                    // code 15.
                    context.startActivityForResult(fileExploreIntent, 15);
                }
            });
            dialog.show();
        }
    }

    /**
     * Downloads the current surah for the selected reciter. It shows the connection dialog when
     * offline; otherwise it creates the target folder, puts a file list into the static
     * QuranDownloader.listSourceFiles and starts DownloadService with the folder and a receiver.
     */
    private void launchDownload() {

        AudioDownloader audioDownloader = new AudioDownloader(context, reciter);
        if (!audioDownloader.isOnline()) {
            // show a dialog alert if not connected to the internet
            audioDownloader.showNoConnectionDialog();

        } else {

            final String destRep = globalScope.getAudioRep(reciter);

            File tmp = new File(destRep);
            if (!tmp.exists()) {
                tmp.mkdirs();
            }

            ArrayList<Sura> suras = new ArrayList<Sura>();
            Sura sura = this.suras.get(currentSurah);
            // Marks the shared Sura object from this.suras as checked, so the flag stays set on
            // the pager's own list too.
            sura.setChecked(true);
            suras.add(sura);

            QuranDownloader.listSourceFiles = audioDownloader
                    .prepareFilesToDownload(suras);

            mProgressDialog.show();
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("destRep", destRep);
            intent.putExtra("receiver", new DownloadReceiver(new Handler()));
            context.startService(intent);
        }
    }

    /**
     * Shows the progress dialog again while a download is running, for example after a rotation.
     */
    public void processOrientationChanged() {
        if (DownloadService.isDownloading && mProgressDialog != null)
            mProgressDialog.show();
    }

    /**
     * Runs the full storage scan on the calling thread, unlike setCurrentPage, and also refreshes
     * the reciter name shown next to the indicator.
     */
    public void refreshIndicBtns() {
        if (loadSuraExternalRes(currentSurah) == AUDIO_OK)
            indicBtn.setImageResource(R.drawable.circle_green);
        else
            indicBtn.setImageResource(R.drawable.circle_red);

        reciterIndicTxt.setText(getReciterName());
    }

    /**
     * Builds the indicator menu and dispatches each item id to the matching dialog or activity.
     */
    private void processAudioOption(View v) {

        final ActionItem dlManagerItem = new ActionItem(GlobalScope.ID_DL_MANAGER,
                context.getString(R.string.audio_manager), context
                .getResources().getDrawable(
                        android.R.drawable.ic_menu_set_as));
        final ActionItem repSuraItem = new ActionItem(GlobalScope.ID_REPEAT_SURA, "\n"
                + context.getString(R.string.repeat_sura) + "\n", null);
        final ActionItem repAyatItem = new ActionItem(GlobalScope.ID_REPEAT_VERSES,
                context.getString(R.string.repeat_ayat) + "\n",
                null);
        final ActionItem playAllItem = new ActionItem(GlobalScope.ID_PLAY_ALL_SURAS,
                context.getString(R.string.play_all_suras)
                        + "\n", null);
        final ActionItem recitersItem = new ActionItem(GlobalScope.ID_RECITERS,
                context.getString(R.string.reciters) + "\n",
                null);

        final QuickAction quickAction = new QuickAction(context,
                LinearLayout.VERTICAL);

        quickAction.addActionItem(dlManagerItem);
        quickAction.addActionItem(repSuraItem);
        quickAction.addActionItem(repAyatItem);
        quickAction.addActionItem(playAllItem);
        quickAction.addActionItem(recitersItem);

        // Animation style number passed through to QuickAction as it stands.
        quickAction.setAnimStyle(2);

        quickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {

                        // audio manager
                        if (actionId == GlobalScope.ID_DL_MANAGER) {
                            Intent i = new Intent(context, QuranDownloader.class);
                            context.startActivity(i);

                        }
                        // repeat sura
                        else if (actionId == GlobalScope.ID_REPEAT_SURA) {
                            showRepeatSuraDialog();
                        }
                        // repeat ayat(s)
                        else if (actionId == GlobalScope.ID_REPEAT_VERSES) {
                            showRepeatAyatDialog();
                        }
                        // play all suras
                        else if (actionId == GlobalScope.ID_PLAY_ALL_SURAS) {
                            showPlayAllSurasDialog();
                        }
                        else if (actionId == GlobalScope.ID_CANCEL) {

                        } else if (actionId == GlobalScope.ID_RECITERS) { //show reciters dialog
                            showRecitersDialog();
                        } else {
                            Toast.makeText(context, "No Item action found",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        quickAction.show(v);
    }

    /**
     * The chained assignment sets playAllSuras, repeatAyat and repeatSura to false; b holds the
     * value written to both preferences.
     */
    private void desactivateAllRepeat() {
        Boolean b;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("repeatSura", (b = false));
        editor.putBoolean("repeatAyat", b);
        editor.commit();

        playAllSuras = repeatAyat = repeatSura = b;
    }

    /**
     * Edits the surah-repeat setting. The seek bar holds the number of extra passes, and the text
     * shows progress + 1, so progress 2 means three plays. OK saves the setting, turns off the
     * verse-repeat and play-all preferences and, when checked, clicks play.
     */
    public void showRepeatSuraDialog() {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.repeat_sura_dialog);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        float scale = context.getResources().getDisplayMetrics().density;

        final CheckBox checkBox = (CheckBox) dialog
                .findViewById(R.id.repeat_sura_checkBox);
        final SeekBar seekbar = (SeekBar) dialog
                .findViewById(R.id.repeat_sura_seekBar);
        final TextView txt = (TextView) dialog.findViewById(R.id.repeat_sura_body2);
        Button btnOk = (Button) dialog.findViewById(R.id.repeat_sura_button_ok);
        Button btnCancel = (Button) dialog.findViewById(R.id.repeat_sura_button_cancel);

        // Adds 10 dp of left padding, converted to pixels with rounding: density 2.0 gives 20.5,
        // cast to 20.
        checkBox.setPadding(checkBox.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());

        repeatSura = prefs.getBoolean("repeatSura", false);
        repeatSuraOcc = prefs.getInt("repeatSuraOcc", 1);
        checkBox.setChecked(repeatSura);

        if (!checkBox.isChecked()) {
            seekbar.setVisibility(View.INVISIBLE);
            txt.setVisibility(View.INVISIBLE);
        } else {
            seekbar.setVisibility(View.VISIBLE);
            seekbar.setProgress(repeatSuraOcc);
            txt.setVisibility(View.VISIBLE);

            String txtFormatted = String.format(context.getString(R.string.repeat_sura_body), (seekbar.getProgress() + 1));
            txt.setText(Html.fromHtml(txtFormatted),
                    BufferType.SPANNABLE);
        }

        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (!checkBox.isChecked()) {
                    seekbar.setVisibility(View.INVISIBLE);
                    txt.setVisibility(View.INVISIBLE);
                } else {
                    seekbar.setVisibility(View.VISIBLE);
                    txt.setVisibility(View.VISIBLE);

                    String txtFormatted = String.format(context.getString(R.string.repeat_sura_body), (seekbar.getProgress() + 1));
                    txt.setText(Html.fromHtml(txtFormatted),
                            BufferType.SPANNABLE);
                }
            }
        });
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                String txtFormatted = String.format(context.getString(R.string.repeat_sura_body), (progress + 1));
                txt.setText(Html.fromHtml(txtFormatted),
                        BufferType.SPANNABLE);
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e("", "view not found");
                }
            }
        });

        btnOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("repeatSura", checkBox.isChecked());
                editor.putInt("repeatSuraOcc", seekbar.getProgress());
                editor.putBoolean("repeatAyat", false);
                editor.putBoolean("playAllSuras", false);
                editor.commit();

                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e("", "view not found");
                }

                if (checkBox.isChecked())
                    playBtn.performClick();

            }
        });
        dialog.show();
    }

    /**
     * Sets the default range and clears both repeat modes. The range starts at 1 and ends at half
     * the surah length when the length minus two exceeds 1, otherwise at the full length. Example:
     * length 7 gives 1 to 3; length 3 gives 1 to 3. Surah indexes outside 0 to 113 leave every
     * field unchanged.
     */
    private void initRepeatAyatVars() {
        if (currentSurah >= 0 && currentSurah < 114) {
            int surahLen = Integer.parseInt(globalScope
                    .getSurahLength(currentSurah));
            int currentVal;
            // Clears both repeat modes in preferences and in memory, but play-all only in memory (its
            // preference stays). Every page change or stop therefore starts with no repeat active.
            desactivateAllRepeat();

            repeatAyatOcc = prefs.getInt("repeatAyatOcc", 0);

            repeatFromAyat = 1;
            currentVal = surahLen;

            if (currentVal - 2 > repeatFromAyat)
                currentVal = currentVal / 2;

            repeatToAyat = currentVal;
            repeatAyatCurr = 0;
        }
    }

    /**
     * Two-tab dialog: one tab picks a single verse range and repeat count, the other builds a
     * playlist of ranges. Slider values map to playback positions as follows: on surahs 0 and 8
     * the position equals the slider value, and on other surahs it is one higher. Example: on
     * surah 3 with length 10, slider values 0 to 9 give positions 1 to 10.
     */
    public void showRepeatAyatDialog() {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.repeat_ayat_dialog);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        final int surahLen = Integer.parseInt(globalScope.getSurahLength(currentSurah));
        float scale = context.getResources().getDisplayMetrics().density;
        final TabHost tabHost = (TabHost) dialog.findViewById(R.id.tabHost01);

        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("RepeatAyat").setIndicator(context.getString(R.string.repeat_ayat)).setContent(R.id.onglet1));
        tabHost.addTab(tabHost.newTabSpec("Playlist").setIndicator(context.getString(R.string.playlist)).setContent(R.id.onglet2));
        // The title view of the playlist tab is kept so adding ranges can update its count.
        ViewGroup tabIndicator = (ViewGroup) tabHost.getTabWidget().getChildTabViewAt(1);
        final TextView tabTitle = (TextView) tabIndicator.getChildAt(1);
        tabTitle.setTypeface(null, Typeface.BOLD);

        int sizeDP = 40;
        int pixelValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDP, context.getResources().getDisplayMetrics());
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = pixelValue;
        tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = pixelValue;

        // The draft playlist survives reopening the dialog on the same surah; its items are copied
        // into a new adapter bound to this dialog's tab title.
        if (repeatAdapterTmp != null && repeatAdapterTmp.currentSurah == currentSurah) {
            Log.e("", "repeatAdapterTmp n'est pas reinitialisé");
            repeatAdapterTmp = new RepeatAyatListAdapter(context, new ArrayList<RepeatAyatListAdapter.Ayats>(repeatAdapterTmp.getItems()), tabTitle);
        } else {
            repeatAdapterTmp = new RepeatAyatListAdapter(context, new ArrayList<RepeatAyatListAdapter.Ayats>(), tabTitle);
            repeatAdapterTmp.currentSurah = currentSurah;
            Log.e("", "repeatAdapterTmp est reinitialisé");
        }

        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.repeat_ayat_checkBox);
        final RangeSeekBar rangeSeekbar = (RangeSeekBar) dialog.findViewById(R.id.repeat_ayat_seekbar);
        final SeekBar seekbar2 = (SeekBar) dialog.findViewById(R.id.repeat_ayat_seekbar2);
        final TextView txt1 = (TextView) dialog.findViewById(R.id.repeat_ayat_body1);
        final TextView txt2 = (TextView) dialog.findViewById(R.id.repeat_ayat_body2);
        final Button btnOk = (Button) dialog.findViewById(R.id.repeat_ayat_button_ok);
        Button btnCancel = (Button) dialog.findViewById(R.id.repeat_ayat_button_cancel);
        final Button btnAdd = (Button) dialog.findViewById(R.id.repeat_ayat_button_add);
        final DynamicListView lvAyats = (DynamicListView) dialog.findViewById(R.id.repeat_ayat_listview);
        final TextView debutTxt = (TextView) dialog.findViewById(R.id.repeat_apercu_ref1);
        final TextView finTxt = (TextView) dialog.findViewById(R.id.repeat_apercu_ref2);
        final TextView debutAyatTxt = (TextView) dialog.findViewById(R.id.repeat_apercu_ayat1);
        final TextView finAyatTxt = (TextView) dialog.findViewById(R.id.repeat_apercu_ayat2);
        Button btnClear = (Button) dialog.findViewById(R.id.repeat_ayat_button_clear);

        lvAyats.setDivider(null);

        final SwingRightInAnimationAdapter animAdapter = new SwingRightInAnimationAdapter(repeatAdapterTmp);
        animAdapter.setAbsListView(lvAyats);

        // Swipe-to-dismiss with undo; a confirmed dismissal removes the ranges from the draft
        // through deleteItem.
        SimpleSwipeUndoAdapter adapter = new SimpleSwipeUndoAdapter(repeatAdapterTmp, context,
                new OnDismissCallback() {
                    @Override
                    public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
                        for (int position : reverseSortedPositions) {
                            deleteItem(position);
                        }
                    }
                }
        );
        adapter.setAbsListView(lvAyats);
        lvAyats.setAdapter(adapter);

        checkBox.setPadding(checkBox.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());

        rangeSeekbar.setScaleRangeMin(0);
        // The slider covers rows 0 to length - 1, and on surah 0 it covers rows 0 to length.
        rangeSeekbar.setScaleRangeMax(surahLen - 1);
        if (currentSurah == 0)
            rangeSeekbar.setScaleRangeMax(surahLen);

        // The checkbox always starts checked; repeat mode itself is only set by OK.
        repeatAyatOcc = prefs.getInt("repeatAyatOcc", 0);
        checkBox.setChecked(true);

        if (!checkBox.isChecked()) {
            rangeSeekbar.setVisibility(View.INVISIBLE);
            seekbar2.setVisibility(View.INVISIBLE);
            txt1.setVisibility(View.INVISIBLE);
            txt2.setVisibility(View.INVISIBLE);
            btnOk.setVisibility(View.INVISIBLE);
            btnAdd.setVisibility(View.INVISIBLE);
        } else {

            rangeSeekbar.setVisibility(View.VISIBLE);
            seekbar2.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.VISIBLE);

            rangeSeekbar.setThumbValue(0, repeatFromAyat);
            // The stored end is a playback position, one above the slider on ordinary surahs.
            rangeSeekbar.setThumbValue(1, currentSurah != 0 && currentSurah != 8 ? repeatToAyat - 1 : repeatToAyat);
            seekbar2.setProgress(repeatAyatOcc);

            txt1.setVisibility(View.VISIBLE);
            // Labels show slider value + 1, the number shown to the user.
            txt1.setText(Html.fromHtml(
                    String.format(context.getString(R.string.repeat_ayat_body1),
                            (int) rangeSeekbar.getThumbValue(0) + 1,
                            (int) rangeSeekbar.getThumbValue(1) + 1)),
                    BufferType.SPANNABLE);
            txt2.setVisibility(View.VISIBLE);
            txt2.setText(Html.fromHtml(String.format(context.getString(R.string.repeat_ayat_body2), (seekbar2.getProgress() + 1))), BufferType.SPANNABLE);
        }

        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (!checkBox.isChecked()) {
                    rangeSeekbar.setVisibility(View.INVISIBLE);
                    seekbar2.setVisibility(View.INVISIBLE);
                    txt1.setVisibility(View.INVISIBLE);
                    txt2.setVisibility(View.INVISIBLE);
                    btnOk.setVisibility(View.INVISIBLE);
                    btnAdd.setVisibility(View.INVISIBLE);
                } else {
                    rangeSeekbar.setVisibility(View.VISIBLE);
                    seekbar2.setVisibility(View.VISIBLE);
                    btnOk.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.VISIBLE);

                    rangeSeekbar.setThumbValue(0, repeatFromAyat);
                    rangeSeekbar.setThumbValue(1, repeatToAyat);
                    txt1.setVisibility(View.VISIBLE);
                    String txtFormatted = String.format(context.getString(R.string.repeat_ayat_body1), (int) rangeSeekbar.getThumbValue(0) + 1, (int) rangeSeekbar.getThumbValue(1) + 1);
                    txt1.setText(Html.fromHtml(txtFormatted),
                            BufferType.SPANNABLE);
                    txt2.setVisibility(View.VISIBLE);

                    txtFormatted = String.format(context.getString(R.string.repeat_ayat_body2), (seekbar2.getProgress() + 1));
                    txt2.setText(Html.fromHtml(txtFormatted),
                            BufferType.SPANNABLE);

                    int deb = (int) rangeSeekbar.getThumbValue(0);
                    int fin = (int) rangeSeekbar.getThumbValue(1);

                    AyatPartV2 ayatFrom = globalScope.getAyat(currentSurah, deb);
                    AyatPartV2 ayatTo = globalScope.getAyat(currentSurah, fin);

                    debutTxt.setText("" + (deb + 1));
                    finTxt.setText("" + (fin + 1));

                    debutAyatTxt.setText(Html.fromHtml(ayatFrom.getTranscriptionPart()), BufferType.SPANNABLE);
                    finAyatTxt.setText(Html.fromHtml(ayatTo.getTranscriptionPart()), BufferType.SPANNABLE);
                }
            }
        });

        // Each plus and minus button moves one thumb by one, keeping start no greater than end and
        // end within the slider maximum. The values are then shifted to playback positions to
        // fetch the previews, and the shown numbers always equal slider value + 1. Example: on
        // surah 3, slider 4 fetches position 5 and shows 5; on surah 8, slider 4 fetches position
        // 4 and shows 5.
        Button fromMinusBtn = (Button) dialog.findViewById(R.id.fromMinusBtn);
        Button fromPlusBtn = (Button) dialog.findViewById(R.id.fromPlusBtn);
        Button toMinusBtn = (Button) dialog.findViewById(R.id.toMinusBtn);
        Button toPlusBtn = (Button) dialog.findViewById(R.id.toPlusBtn);

        fromMinusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int deb = (int) rangeSeekbar.getThumbValue(0);
                int fin = (int) rangeSeekbar.getThumbValue(1);

                if (deb > 0) {
                    rangeSeekbar.setThumbValue(0, --deb);

                    if (currentSurah != 0 && currentSurah != 8) {
                        deb++;
                        fin++;
                    }

                    AyatPartV2 ayatFrom = globalScope.getAyat(currentSurah, deb);
                    AyatPartV2 ayatTo = globalScope.getAyat(currentSurah, fin);

                    if (currentSurah == 0 || currentSurah == 8) {
                        deb++;
                        fin++;
                    }

                    String txtFormatted = String.format(context.getString(R.string.repeat_ayat_body1), deb, fin);
                    txt1.setText(Html.fromHtml(txtFormatted),
                            BufferType.SPANNABLE);

                    debutTxt.setText("" + deb);
                    finTxt.setText("" + fin);

                    debutAyatTxt.setText(Html.fromHtml(ayatFrom.getTranscriptionPart()), BufferType.SPANNABLE);
                    finAyatTxt.setText(Html.fromHtml(ayatTo.getTranscriptionPart()), BufferType.SPANNABLE);
                }
            }
        });

        fromPlusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int deb = (int) rangeSeekbar.getThumbValue(0);
                int fin = (int) rangeSeekbar.getThumbValue(1);

                if (deb < fin) {
                    rangeSeekbar.setThumbValue(0, ++deb);

                    if (currentSurah != 0 && currentSurah != 8) {
                        deb++;
                        fin++;
                    }

                    AyatPartV2 ayatFrom = globalScope.getAyat(currentSurah, deb);
                    AyatPartV2 ayatTo = globalScope.getAyat(currentSurah, fin);

                    if (currentSurah == 0 || currentSurah == 8) {
                        deb++;
                        fin++;
                    }

                    String txtFormatted = String.format(context.getString(R.string.repeat_ayat_body1), deb, fin);
                    txt1.setText(Html.fromHtml(txtFormatted),
                            BufferType.SPANNABLE);

                    debutTxt.setText("" + deb);
                    finTxt.setText("" + fin);

                    debutAyatTxt.setText(Html.fromHtml(ayatFrom.getTranscriptionPart()), BufferType.SPANNABLE);
                    finAyatTxt.setText(Html.fromHtml(ayatTo.getTranscriptionPart()), BufferType.SPANNABLE);
                }
            }
        });

        toMinusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int deb = (int) rangeSeekbar.getThumbValue(0);
                int fin = (int) rangeSeekbar.getThumbValue(1);

                if (fin > deb) {
                    rangeSeekbar.setThumbValue(1, --fin);

                    if (currentSurah != 0 && currentSurah != 8) {
                        deb++;
                        fin++;
                    }

                    AyatPartV2 ayatFrom = globalScope.getAyat(currentSurah, deb);
                    AyatPartV2 ayatTo = globalScope.getAyat(currentSurah, fin);

                    if (currentSurah == 0 || currentSurah == 8) {
                        deb++;
                        fin++;
                    }

                    String txtFormatted = String.format(context.getString(R.string.repeat_ayat_body1), deb, fin);
                    txt1.setText(Html.fromHtml(txtFormatted),
                            BufferType.SPANNABLE);

                    debutTxt.setText("" + deb);
                    finTxt.setText("" + fin);

                    debutAyatTxt.setText(Html.fromHtml(ayatFrom.getTranscriptionPart()), BufferType.SPANNABLE);
                    finAyatTxt.setText(Html.fromHtml(ayatTo.getTranscriptionPart()), BufferType.SPANNABLE);
                }
            }
        });

        toPlusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int deb = (int) rangeSeekbar.getThumbValue(0);
                int fin = (int) rangeSeekbar.getThumbValue(1);

                // Same upper bound as the slider's scale set above.
                int maxVal = (currentSurah == 0) ? surahLen : surahLen - 1;

                if (fin < maxVal) {
                    rangeSeekbar.setThumbValue(1, ++fin);

                    if (currentSurah != 0 && currentSurah != 8) {
                        deb++;
                        fin++;
                    }

                    AyatPartV2 ayatFrom = globalScope.getAyat(currentSurah, deb);
                    AyatPartV2 ayatTo = globalScope.getAyat(currentSurah, fin);

                    if (currentSurah == 0 || currentSurah == 8) {
                        deb++;
                        fin++;
                    }

                    String txtFormatted = String.format(context.getString(R.string.repeat_ayat_body1), deb, fin);
                    txt1.setText(Html.fromHtml(txtFormatted),
                            BufferType.SPANNABLE);

                    debutTxt.setText("" + deb);
                    finTxt.setText("" + fin);

                    debutAyatTxt.setText(Html.fromHtml(ayatFrom.getTranscriptionPart()), BufferType.SPANNABLE);
                    finAyatTxt.setText(Html.fromHtml(ayatTo.getTranscriptionPart()), BufferType.SPANNABLE);
                }
            }
        });

        // Dragging applies the same slider-to-position mapping as the buttons to refresh the
        // labels and previews.
        rangeSeekbar.setListener(new RangeSeekBar.RangeSeekBarListener() {
            @Override
            public void onCreate(int index, float value) {

            }

            @Override
            public void onSeek(int index, float value) {
                int deb = (int) rangeSeekbar.getThumbValue(0);
                int fin = (int) rangeSeekbar.getThumbValue(1);

                if (currentSurah != 0 && currentSurah != 8) {
                    deb++;
                    fin++;
                }

                AyatPartV2 ayatFrom = globalScope.getAyat(currentSurah, deb);
                AyatPartV2 ayatTo = globalScope.getAyat(currentSurah, fin);

                if (currentSurah == 0 || currentSurah == 8) {
                    deb++;
                    fin++;
                }

                String txtFormatted = String.format(context.getString(R.string.repeat_ayat_body1), deb, fin);
                txt1.setText(Html.fromHtml(txtFormatted),
                        BufferType.SPANNABLE);

                debutTxt.setText("" + deb);
                finTxt.setText("" + fin);

                debutAyatTxt.setText(Html.fromHtml(ayatFrom.getTranscriptionPart()), BufferType.SPANNABLE);
                finAyatTxt.setText(Html.fromHtml(ayatTo.getTranscriptionPart()), BufferType.SPANNABLE);
            }
        });

        seekbar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                String txtFormatted = String.format(context.getString(R.string.repeat_ayat_body2), (progress + 1));
                txt2.setText(Html.fromHtml(txtFormatted),
                        BufferType.SPANNABLE);
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e("", "view not found");
                }
            }
        });

        // Stops current audio and commits the draft. A non-empty playlist is played range by range
        // through dequeueRepeatList; otherwise the single range is converted to positions and
        // played through a click on play. The preferences are written afterwards, turning the
        // surah-repeat and play-all modes off.
        btnOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                stopAudio(currentSurah);

                repeatAdapter = new RepeatAyatListAdapter(context, new ArrayList<RepeatAyatListAdapter.Ayats>(repeatAdapterTmp.getItems()), tabTitle);

                if (repeatAdapter != null && repeatAdapter.getCount() > 0) {
                    dequeueRepeatList();
                } else {
                    if (checkBox.isChecked()) {
                        int from = (int) rangeSeekbar.getThumbValue(0);
                        int to = (int) rangeSeekbar.getThumbValue(1);

                        // Example of the conversion: surah 3 slider 0 to 4 gives positions 1 to 5;
                        // surah 8 slider 0 to 4 stays 0 to 4 after the +1 and -1.
                        if (currentSurah != 0)
                            from++;
                        if (currentSurah != 0)
                            to++;

                        if (currentSurah == 8)
                            from--;
                        if (currentSurah == 8)
                            to--;

                        repeatAyat = true;
                        repeatFromAyat = from;
                        repeatToAyat = to;
                        repeatAyatOcc = seekbar2.getProgress();

                        playBtn.performClick();

                    } else
                        repeatAyat = false;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("repeatAyat", checkBox.isChecked());
                editor.putInt("repeatAyatOcc", seekbar2.getProgress());
                editor.putBoolean("repeatSura", false);
                editor.putBoolean("playAllSuras", false);
                editor.commit();

                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e("", "view not found");
                }
            }
        });

        // Appends the selected range with its repeat count and the translations of both ends to
        // the draft, then shows the new count in the playlist tab title.
        btnAdd.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int from = (int) rangeSeekbar.getThumbValue(0);
                int to = (int) rangeSeekbar.getThumbValue(1);
                int repeatOcc = seekbar2.getProgress();

                if (currentSurah != 0)
                    from++;
                if (currentSurah != 0)
                    to++;

                if (currentSurah == 8)
                    from--;
                if (currentSurah == 8)
                    to--;

                AyatPartV2 ayatFrom = globalScope.getAyat(currentSurah, from);
                AyatPartV2 ayatTo = globalScope.getAyat(currentSurah, to);

                repeatAdapterTmp.addAyat(currentSurah, from, to, ayatFrom.getTranslationPart(), ayatTo.getTranslationPart(), repeatOcc);
                repeatAdapterTmp.notifyDataSetChanged();
                tabTitle.setText(context.getString(R.string.playlist) + " (" + repeatAdapterTmp.getCount() + ")");
            }
        });
        btnClear.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                repeatAdapterTmp.dequeueAll();
                repeatAdapterTmp.notifyDataSetChanged();
            }
        });

        dialog.show();

        // Runs the minus handler once after showing the dialog: it lowers the start thumb by one
        // when it is above 0 and fills the preview labels.
        fromMinusBtn.performClick();
    }

    /**
     * Called once per dismissed row; the positions arrive sorted in descending order, so removing
     * higher rows first keeps the lower indexes valid.
     */
    public void deleteItem(final int position) {
        repeatAdapterTmp.remove(position);
        repeatAdapterTmp.notifyDataSetChanged();
    }


    /**
     * Takes the next range from the committed playlist and makes it the active verse repeat. A
     * range for another surah clears the rest of the queue and nothing plays; an empty queue turns
     * verse repeat off and cancels the playback notification.
     */
    private void dequeueRepeatList() {
        if (repeatAdapter != null) {
            RepeatAyatListAdapter.Ayats ayat = repeatAdapter.dequeueAyats();
            if (ayat != null) {
                repeatAyat = true;
                repeatFromAyat = ayat.getStart();
                repeatToAyat = ayat.getEnd();
                repeatAyatOcc = ayat.getRepeatTime();

                if (ayat.getSurah() != currentSurah) {
                    repeatAdapter.dequeueAll();
                } else {
                    playBtn.performClick();
                }

            } else {
                repeatAyat = false;

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager
                        .cancel(SouratesActivity.ID_NOTIFICATION);
            }
        }
    }

    /**
     * Edits the play-all setting. OK writes it together with both repeat modes turned off and,
     * when checked, clicks play.
     */
    public void showPlayAllSurasDialog() {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.play_all_suras_dialog);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        playAllSuras = prefs.getBoolean("playAllSuras", false);

        float scale = context.getResources().getDisplayMetrics().density;

        final CheckBox checkBox = (CheckBox) dialog
                .findViewById(R.id.playall_suras_checkBox);
        Button btnOk = (Button) dialog
                .findViewById(R.id.playall_suras_button_ok);
        Button btnCancel = (Button) dialog
                .findViewById(R.id.playall_suras_button_cancel);

        checkBox.setPadding(checkBox.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());

        checkBox.setChecked(playAllSuras);

        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e("", "view not found");
                }
            }
        });

        btnOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (checkBox.isChecked())
                    playAllSuras = true;
                else
                    playAllSuras = false;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("playAllSuras", playAllSuras);
                editor.putBoolean("repeatSura", false);
                editor.putBoolean("repeatAyat", false);
                editor.commit();

                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e("", "view not found");
                }

                if (playAllSuras)
                    playBtn.performClick();

            }
        });
        dialog.show();
    }

    /**
     * Lists the reciters with the current one preselected; if several codes matched, the last
     * match would win, and with no match the first entry is selected. Picking one saves the code,
     * switches the audio directory used from then on and rescans the current surah's files.
     */
    public void showRecitersDialog() {

        final String[] reciters = context.getResources().getStringArray(
                R.array.reciters_array);
        final String[] recitersCode = context.getResources().getStringArray(
                R.array.reciters_values);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.reciters));
        int selected = 0;
        
        for (int i = 0; i < reciters.length; i++) {
	        if (recitersCode[i].equals(reciter)) {
	           	selected = i;
	        }
        }
        
        builder.setSingleChoiceItems(reciters, selected, new DialogInterface.OnClickListener() {	    
		    public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("reciters", recitersCode[which]);
				edit.commit();

				reciter = recitersCode[which];

                refreshIndicBtns();

				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e("", "view not found");
				}
			}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
