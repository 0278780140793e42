/*
 * Hosts the main reading screen: a ViewPager with one page per sura, built by SimplePagerAdapter,
 * with scrolling tabs above it, an audio control bar, and an animated left sidebar whose menu
 * opens dialogs and other activities. onCreate works in a fixed order before it builds the pager,
 * because the adapter and tabs take the typeface array, the audio views and GlobalScope.SURAS as
 * constructor arguments: preferences, then typefaces, then locale, then the sura list, then the
 * audio buttons. Most audio and navigation actions go to the pager adapter, while the activity
 * keeps currentSurah and topAyat in step with it. The last read position is written to shared
 * preferences on page moves and lifecycle exits, and a notification is posted while audio keeps
 * playing in the background. Ads are set up only from onNetworkConnectionChanged, which runs from
 * a receiver registered in onResume and unregistered in onPause.
 */
package com.selvario.quran_alkareem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.ScrollingTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.selvario.quran_alkareem.adapters.BookmarksListAdapter;
import com.selvario.quran_alkareem.adapters.LeftMenuListAdapter;
import com.selvario.quran_alkareem.adapters.ScrollingTabsAdapter;
import com.selvario.quran_alkareem.adapters.SimplePagerAdapter;
import com.selvario.quran_alkareem.downloader.DownloadService;
import com.selvario.quran_alkareem.downloader.QuranDownloader;
import com.selvario.quran_alkareem.utils.AnimationLayout;
import com.selvario.quran_alkareem.utils.AyatPartV2;
import com.selvario.quran_alkareem.utils.FileBrowserActivity;
import com.selvario.quran_alkareem.utils.SavedState;
import com.selvario.quran_alkareem.utils.Sura;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Implements AnimationLayout.Listener so the sidebar can report opening, closing and touches on
 * the content to onSidebarOpened, onSidebarClosed and onContentTouchedWhenOpening.
 */
public class SouratesActivity extends Activity implements AnimationLayout.Listener {

    /**
     * createNotify and cancelNotify share this one id, so a new notification replaces the one
     * already posted and cancelNotify removes whichever is showing.
     */
    public static final int ID_NOTIFICATION = 27141988;

    /**
     * getFacebookPageURL uses this full URL twice: as the plain web fallback, and wrapped inside
     * the link for newer app versions.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/ExamplePage";
    /**
     * Used only for the page link form that getFacebookPageURL returns for older app versions.
     */
    public static String FACEBOOK_PAGE_ID = "ExamplePage";

    // left sidebar
    protected BookmarksListAdapter bookmarksAdapter;
    protected String[] mStrings;
    /**
     * The sidebar container, assigned in initSideBar. onKeyUp, onBackPressed, the dialog handlers
     * and the search result branch all call into it.
     */
    protected AnimationLayout mLayout;
    /**
     * The bookmark list loaded in initSideBar, which passes it to both the pager adapter and
     * bookmarksAdapter. The bookmark dialog reads favorites.get(position) for the clicked row, so
     * that lookup relies on the adapter rows following this list's order.
     */
    protected ArrayList<AyatPartV2> favorites;
    private LeftMenuListAdapter leftMenuAdapter;
    private AnimationAdapter leftMenuAnimAdapter;
    private ListView lvLeftMenu;
    /**
     * Shown or hidden from the "topPanel" preference, both in initSideBar and when the preferences
     * screen returns.
     */
    private LinearLayout layoutTopPanel;

    // audio controls
    private ImageView playBtn;
    private ImageView stopBtn;
    private ImageView prevBtn;
    private ImageView nextBtn;
    private ImageView indicBtn;
    /**
     * Holds the title of the current sura in the title typeface, tabTypefaces[1].
     * refreshSurahTitle sets it again after every page change and language change.
     */
    private TextView surahTitle;
    /**
     * Clicking this reciter label opens the reciter dialog through the pager adapter, the same as
     * the reciters item in the audio dialog.
     */
    private TextView reciterIndicTxt;
    private TextView repeatIndic;
    private TextView repeatIndicTxt;

    /**
     * Owns the per-sura pages and the audio player. Play, stop, next, previous, repeat, reciter
     * choice and ayat selection all go through it, and it reports the current sura, ayat and
     * playing state back.
     */
    private SimplePagerAdapter mPagerAdapter;

    /**
     * The pager's item index is the zero-based sura index. Calling setCurrentItem with a different
     * index runs the page-change listener set up in onCreate.
     */
    private ViewPager mPager;

    // tabs
    private ScrollingTabsView mScrollingTabs;
    /**
     * Built with the Arabic face so the tab labels match the verse text.
     */
    private TabsAdapter mScrollingTabsAdapter;

    /**
     * Read again from the "audiobackground" preference on every onPause. It decides whether
     * playback continues with a notification or is paused.
     */
    private boolean isAudioBackground = false;
    /**
     * The reciter preference as it was last seen. When the preferences screen returns, the new
     * value is compared with this one to detect a reciter change.
     */
    private String reciter;
    private GlobalScope globalScope;
    private SharedPreferences prefs;
    /**
     * Zero-based index of the sura on screen, so the first sura is 0. It is set from the launch
     * extras, from page changes, from search results and from onNewIntent. Text shown to the user
     * adds one.
     */
    private int currentSurah;
    /**
     * The top visible ayat. Menu item 0 saves it from the adapter before opening the preferences,
     * and the preferences branch of onActivityResult hands it back through setTopAyat.
     */
    private int topAyat;
    /**
     * The Arabic face named by the "arabicfont" preference. It also fills slot 0 of tabTypefaces,
     * and both must be updated together when the font changes.
     */
    private Typeface face;         // main arabic face
    private Typeface faceTitle;
    private Typeface faceTranscription;
    private Typeface faceHindi;
    private Typeface faceBangla;
    /**
     * Five faces in a fixed order: 0 Arabic, 1 title, 2 transcription, 3 Hindi, 4 Bangla. The
     * pager adapter receives the array at construction and again through updateFaceType, so the
     * slot order is part of its contract.
     */
    private Typeface[] tabTypefaces;

    // ads
    private int surahViewedCpt = -1;
    private int nbSurahBeforeInterstitial = 5;
    private int interstitialCount = 0;
    /**
     * False from onPause until onResume. The page-change listener checks it to decide whether the
     * play-all notification must be refreshed.
     */
    private boolean isActivityVisible = true;
    private AdView adView;
    /**
     * Stays null until the first connected network event runs configInterstitial. The page-change
     * listener checks it for null before showing.
     */
    private InterstitialAd interstitial;


    // phone call
    private CallStateListener callListener;
    /**
     * Kept so that onDestroy can stop the call-state listener registered in onCreate.
     */
    private TelephonyManager telephonyManager;

    // network state
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            // Asks for the active network when the broadcast arrives rather than reading the
            // intent. getActiveNetworkInfo returns null when no network is active, and
            // onNetworkConnectionChanged treats that as disconnected.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            onNetworkConnectionChanged(ni);
        }
    };

    /**
     * On each connected event it refreshes the download server URLs, but only once the reciter map
     * exists, and then sets up both ad types again. configInterstitial builds a new InterstitialAd
     * on every call, while configBanner keeps the AdView it found the first time. On disconnect it
     * only hides the banner.
     */
    public void onNetworkConnectionChanged(NetworkInfo ni) {
        if (ni != null && ni.isConnected()) {
            if (GlobalScope.RECITERS_URL_HASHMAP != null) {
                GlobalScope.updateDownloadServerURL(getResources().getStringArray(R.array.reciters_values));
            }
            configInterstitial();
            configBanner();
        } else {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
            Log.d("The Noble Quran", "not connected");
        }
    }

    /**
     * Every later method relies on the fields this sets up; in particular mPagerAdapter, mPager
     * and mLayout are used without null checks in most of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sourates);

        globalScope = new GlobalScope(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        reciter = prefs.getString("reciters", GlobalScope.DEFAULT_RECITER);

        // Without extras the reader opens at sura 0, ayat 0. With extras, a missing key also reads
        // as 0, since getInt defaults to 0.
        if (this.getIntent() == null || this.getIntent().getExtras() == null) {
            topAyat = 0;
            currentSurah = 0;
        } else {
            currentSurah = this.getIntent().getExtras().getInt("selectedSurah");
            topAyat = this.getIntent().getExtras().getInt("selectedAyat");
        }

        // Any stored font name outside the six listed is replaced by "1.ttf" and written back.
        // Later starts and setLanguageOnStart then read a listed name from the preference.
        String faceName = prefs.getString("arabicfont", "1.ttf");

        if (!faceName.equals("1.ttf") &&
                !faceName.equals("2.ttf") &&
                !faceName.equals("3.ttf") &&
                !faceName.equals("4.ttf") &&
                !faceName.equals("gabrielle.ttf") &&
                !faceName.equals("Pak_Nastaleeq.ttf")) {
            faceName = "1.ttf";
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("arabicfont", faceName);
            edit.apply();
        }

        // Each typeface loads in its own try block. A failed asset falls back to SANS_SERIF for
        // that slot alone, and the other faces still load.
        try {
            face = Typeface.createFromAsset(getAssets(), faceName);
        } catch (Exception e) {
            Log.e("", "error building arabic typeface... Loading default");
            face = Typeface.SANS_SERIF;
        }

        try {
            faceTitle = Typeface.createFromAsset(getAssets(), "gabrielle.ttf");
        } catch (Exception e) {
            Log.e("", "error building title typeface... Loading default");
            faceTitle = Typeface.SANS_SERIF;
        }

        try {
            faceTranscription = Typeface.createFromAsset(getAssets(), "1.ttf");
        } catch (Exception e) {
            Log.e("", "error building transcription typeface... Loading default");
            faceTranscription = Typeface.SANS_SERIF;
        }

        try {
            faceHindi = Typeface.createFromAsset(getAssets(), "mangal.ttf");
        } catch (Exception e) {
            Log.e("", "error building Hindi typeface... Loading default");
            faceHindi = Typeface.SANS_SERIF;
        }

        try {
            faceBangla = Typeface.createFromAsset(getAssets(), "SolaimanLipiSaif.ttf");
        } catch (Exception e) {
            Log.e("", "error building Bangla typeface... Loading default");
            faceBangla = Typeface.SANS_SERIF;
        }

        // The slot order here must match what SimplePagerAdapter expects. setLanguageOnStart and
        // changeLanguage overwrite slot 0 only.
        tabTypefaces = new Typeface[5];
        tabTypefaces[0] = face;
        tabTypefaces[1] = faceTitle;
        tabTypefaces[2] = faceTranscription;
        tabTypefaces[3] = faceHindi;
        tabTypefaces[4] = faceBangla;

        // This needs tabTypefaces to exist, since setLanguageOnStart writes slot 0. It runs before
        // the sura list, titles and menu labels are read below, so resource strings looked up
        // afterwards come from the chosen locale.
        setLanguageOnStart();

        // SURAS is static and outlives this activity, so it is loaded here only when still null.
        // changeLanguage reloads it unconditionally.
        if (GlobalScope.SURAS == null) {
            GlobalScope.SURAS = globalScope.getSuras();
        }

        // init play buttons
        initAudioBtns();

        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = new SimplePagerAdapter(this, GlobalScope.SURAS, tabTypefaces,
                currentSurah, topAyat,
                playBtn, stopBtn, indicBtn, repeatIndic, repeatIndicTxt, reciterIndicTxt);


        // getLastNonConfigurationInstance returns the object built by
        // onRetainNonConfigurationInstance before a configuration restart, or null on a fresh
        // start. initSideBar gives the same object to bookmarksAdapter.
        mPagerAdapter.setSavedState((SavedState) SouratesActivity.this.getLastNonConfigurationInstance());

        mPager = (ViewPager) findViewById(R.id.pager);
        Log.d("Quran", "currenSurah == " + currentSurah);
        mPager.setAdapter(mPagerAdapter);
        // The page-change listener is attached further down, so this first jump to the launch sura
        // runs none of its steps: no audio stop, no bookmark write and no interstitial check.
        mPager.setCurrentItem(currentSurah);
        // Keeps one built page on each side of the visible sura, so a neighbouring sura is ready
        // when the user swipes to it.
        mPager.setOffscreenPageLimit(1);
        mPager.setPageMargin(25);
        // The adapter receives the pager only after setAdapter and setCurrentItem have run on it.
        mPagerAdapter.setPager(mPager);


        // creates the tabs on top
        mScrollingTabs = (ScrollingTabsView) findViewById(R.id.scrolling_tabs);

        // The tabs need setViewPager to follow swipes. onPageSelected also forwards the position
        // to them directly.
        mScrollingTabsAdapter = new ScrollingTabsAdapter(this, GlobalScope.SURAS, face);
        mScrollingTabs.setAdapter(mScrollingTabsAdapter);
        mScrollingTabs.setViewPager(mPager);


        // page change listener
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // This fires repeatedly during a single swipe, and each call commits the last
                // position to preferences synchronously.
                automaticBookmark();
            }

            @Override
            public void onPageSelected(int position) {
                // stopAudio receives currentSurah before it is reassigned, so the sura being left
                // is the one stopped. Moving the assignment above this call would stop the newly
                // selected sura instead.
                SouratesActivity.this.mPagerAdapter.stopAudio(currentSurah);
                SouratesActivity.this.mPagerAdapter.setCurrentPage(position);

                mScrollingTabs.onPageSelected(position);
                currentSurah = position;
                // refresh surah title
                refreshSurahTitle();
                automaticBookmark();

                // interstitial timer
                long lastInterstitial = prefs.getLong("lastInterstitialInternal", 0);
                long now = System.currentTimeMillis();
                if (now - lastInterstitial >= (5 * 60 * 1000)) {    // if time between interstitial is > 5 min
                    // This local shadows the field but reads the same default preferences.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SouratesActivity.this);
                    boolean playAllSuras = prefs.getBoolean("playAllSuras", false);


                    // if user not playing audio !
                    if (interstitial != null && interstitial.isLoaded() && !playAllSuras) {
                        interstitial.show();

                        // update interstitial timer
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("lastInterstitialInternal", now);
                        editor.commit();
                        Log.d("", "showing interstitial");
                    } else {
                        Log.d("", "interstitial is not loaded or playing all suras");
                    }
                } else {
                    Log.e("", "on affiche pas l'interstitial!");
                }

                // When play-all is on and the activity is hidden, the notification is cancelled
                // and posted again, so its text names the sura now selected.
                boolean playAllSuras = prefs.getBoolean("playAllSuras", false);
                if (playAllSuras && !isActivityVisible) {
                    cancelNotify();
                    createNotify();
                }
            }

        });

        // change title type face
        surahTitle.setTypeface(tabTypefaces[1]);
        // Must come after initAudioBtns has found surahTitle and after the typeface is set on it.
        refreshSurahTitle();

        // sidebar
        initSideBar();

        // phone
        callListener = new CallStateListener();
        // getSystemService may return null for the telephony service, hence the guard. The pager
        // adapter registers a phone listener of its own as well, and onDestroy removes both.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        mPagerAdapter.registerPhoneListener();

    }

    /**
     * Finds the AdView once and keeps it. Its listener makes the banner visible only after an ad
     * has loaded, and a disconnect hides it again, so the banner only shows while a loaded ad and
     * a connection both exist. Each call sends a new load request.
     */
    private void configBanner() {
        Log.d("The Noble Quran", "configBanner");
        if (adView == null) {
            adView = (AdView) findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });

        }

        // Marks a fixed set of devices as test devices. requestNewInterstitial repeats the same
        // list.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("135FCE331FF3758E8838F7BC762FE519")
                .addTestDevice("EBD1AC99E1278FBC9345D81EE8DAE4F2")
                .addTestDevice("C90CAC1D3F73E350DF054F073BAA3457")
                .addTestDevice("8D1D02EE3F98DB559393808F1C78BEFB")
                .addTestDevice("DD6ABCFC48973AE639990AAE31993C62")
                .addTestDevice("56B72341B182D1FAD97AB7DF00D0188F")
                .addTestDevice("44169C2892C3C2F55CFED47C0D3522B3")
                .addTestDevice("95BEF623F09561F2549B4F3AC6229522")
                .addTestDevice("90E338B0E32EF8B801724D1EDBB103E3")
                .addTestDevice("E6A2967404E0977E4BBB8A4EBB2DCC3A")
                .addTestDevice("7523194CBAF18145CECD23F92D420C4B")
                .addTestDevice("0B01D09832DC90F28AD3EF62705669E5")
                .addTestDevice("E6A2967404E0977E4BBB8A4EBB2DCC3A")
                .addTestDevice("E4CE2D92C60531AF85A3DE2BF7773CB6")
                .addTestDevice("0A88F7A93BE8942C3E679A6F58DF8FD9")
                .addTestDevice("2205B49851121EDCE6A802BBE2E1C225")
                .build();

        adView.loadAd(adRequest);
    }

    /**
     * Each call replaces the interstitial field with a new, unloaded instance and starts loading
     * it. The close listener does nothing, so after an ad has been shown the next load happens
     * only when a later connection event calls this method again.
     */
    private void configInterstitial() {
        // Create the interstitial
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });

        // Begin loading your interstitial
        requestNewInterstitial();
    }

    /**
     * Builds a request with the same test devices as the banner and loads it into whatever
     * interstitial is current.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("135FCE331FF3758E8838F7BC762FE519")
                .addTestDevice("EBD1AC99E1278FBC9345D81EE8DAE4F2")
                .addTestDevice("C90CAC1D3F73E350DF054F073BAA3457")
                .addTestDevice("8D1D02EE3F98DB559393808F1C78BEFB")
                .addTestDevice("DD6ABCFC48973AE639990AAE31993C62")
                .addTestDevice("56B72341B182D1FAD97AB7DF00D0188F")
                .addTestDevice("44169C2892C3C2F55CFED47C0D3522B3")
                .addTestDevice("95BEF623F09561F2549B4F3AC6229522")
                .addTestDevice("90E338B0E32EF8B801724D1EDBB103E3")
                .addTestDevice("E6A2967404E0977E4BBB8A4EBB2DCC3A")
                .addTestDevice("7523194CBAF18145CECD23F92D420C4B")
                .addTestDevice("0B01D09832DC90F28AD3EF62705669E5")
                .addTestDevice("E6A2967404E0977E4BBB8A4EBB2DCC3A")
                .addTestDevice("E4CE2D92C60531AF85A3DE2BF7773CB6")
                .addTestDevice("0A88F7A93BE8942C3E679A6F58DF8FD9")
                .addTestDevice("2205B49851121EDCE6A802BBE2E1C225")
                .build();

        if (interstitial != null) {
            interstitial.loadAd(adRequest);
        }
    }

    private void presentInterstitial() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean playAllSuras = prefs.getBoolean("playAllSuras", false);


        // if user not playing audio !
        if (interstitial.isLoaded() && !playAllSuras) {
        }
    }

    /**
     * Uses the translated title when langValuesSupported accepts the current interface language,
     * and the plain title otherwise. It then fills the verse-count label. The length arrives as a
     * string and is parsed. Sura 0 gets one added, so if getSurahLength(0) returned "6", the label
     * would read 7.
     */
    private void refreshSurahTitle() {
        String lang = getResources().getConfiguration().locale.getLanguage();
        String title;

        if (globalScope.langValuesSupported(lang)) {
            title = globalScope.getSurahTitleTrans(currentSurah);
        } else {
            title = globalScope.getSurahTitle(currentSurah);
        }

        surahTitle.setText(title);

        int suraLen = Integer.parseInt(globalScope.getSurahLength(currentSurah));
        if (currentSurah == 0) suraLen++;
        title = getString(R.string.number_verses) + ": " + suraLen;
        TextView stv = (TextView) findViewById(R.id.surahLength);
        stv.setText(title);
    }

    // audio management
    private void initAudioBtns() {
        // Runs in onCreate before SimplePagerAdapter is built, because the adapter receives these
        // views and they are null until they are looked up here. surahTitle is also found here for
        // refreshSurahTitle.
        playBtn = (ImageView) findViewById(R.id.playButton);
        stopBtn = (ImageView) findViewById(R.id.stopButton);
        prevBtn = (ImageView) findViewById(R.id.previousButton);
        nextBtn = (ImageView) findViewById(R.id.nextButton);
        indicBtn = (ImageView) findViewById(R.id.audioIndicButton);
        reciterIndicTxt = (TextView) findViewById(R.id.reciterNameIndicTxt);
        repeatIndic = (TextView) findViewById(R.id.repeatIndic);
        repeatIndicTxt = (TextView) findViewById(R.id.repeatIndicTitle);
        surahTitle = (TextView) findViewById(R.id.surahTitle);

        // Sound effects are turned off on the five image buttons, so tapping them plays no system
        // click sound.
        playBtn.setSoundEffectsEnabled(false);
        stopBtn.setSoundEffectsEnabled(false);
        prevBtn.setSoundEffectsEnabled(false);
        nextBtn.setSoundEffectsEnabled(false);
        indicBtn.setSoundEffectsEnabled(false);


        // Each button forwards to the pager adapter, which holds the playback state. The activity
        // keeps no audio state of its own apart from the reciter preference.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPagerAdapter.playBtnClicked();
            }
        });

        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPagerAdapter.stopBtnClicked();
            }
        });

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPagerAdapter.prevBtnClicked();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPagerAdapter.nextBtnClicked();
            }
        });

        indicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The indicator button passes itself so the adapter can act on that view directly.
                mPagerAdapter.indicBtnClicked(indicBtn);
            }
        });

        reciterIndicTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPagerAdapter.showRecitersDialog();
            }
        });
    }

    // sets last read ayat & sura in prefs
    public void automaticBookmark() {
        // Called from the pager scroll and select callbacks, from onPause and from onDestroy. The
        // guard skips the write if prefs or the adapter is not yet set. The position comes from
        // the adapter, not from currentSurah, and commit writes synchronously.
        if (prefs != null && mPagerAdapter != null) {
            // bookmark last sura & ayat
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("lastSura", mPagerAdapter.getCurrentSurah());
            edit.putInt("lastAyat", mPagerAdapter.getCurrentAyat());
            edit.commit();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The bookmark dialog is closed before the activity is torn down for the configuration
        // change. The returned state combines the pager adapter's state with the bookmarks
        // adapter's, and the next onCreate hands it back to both.
        bookmarksAdapter.closeDialog();

        return bookmarksAdapter.getSavedState(mPagerAdapter.getSavedState());
    }

    /**
     * Runs from onCreate and again from changeLanguage. Each run reloads favorites, builds new
     * adapters, sets the menu labels in the current language and applies the top panel and
     * rotation preferences again.
     */
    private void initSideBar() {


        favorites = globalScope.getFavorites(false);
        mPagerAdapter.setFavorites(favorites);

        layoutTopPanel = (LinearLayout) findViewById(R.id.topPanel);

        mLayout = (AnimationLayout) findViewById(R.id.animation_layout);
        mLayout.setListener(this);


        // The sidebar gets two thirds of the screen width. For example, a 1080 px wide screen
        // gives (int)(1080 / 1.5) = 720 px.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        LinearLayout ll = (LinearLayout) findViewById(R.id.animation_layout_sidebar);
        ll.setLayoutParams(new LinearLayout.LayoutParams((int) (width / 1.5), LinearLayout.LayoutParams.MATCH_PARENT));

        bookmarksAdapter = new BookmarksListAdapter(this, favorites);

        lvLeftMenu = (ListView) findViewById(R.id.lvLeftMenu);
        // prepare stringArray
        String[] tab = {
                getString(R.string.pref_menu),
                getString(R.string.bookmarks),
                getString(R.string.audio),
                getString(R.string.search),
                getString(R.string.quick_access),
                getString(R.string.contact_menu),
                getString(R.string.otherapps_menu),
                getString(R.string.info_menu),
                getString(R.string.facebook)
        };

        // The click handler below switches on the row position, so positions 0 to 8 must stay in
        // the same order as this array. Reordering one means reordering the other.
        leftMenuAdapter = new LeftMenuListAdapter(this, new ArrayList<String>(Arrays.asList(tab)));
        // The animated adapter is used from API 8 onward. onKeyUp calls
        // leftMenuAnimAdapter without a null check, so it relies on this branch being taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {      //Android API 8 == 2.2
            leftMenuAnimAdapter = new ScaleInAnimationAdapter(leftMenuAdapter);
            leftMenuAnimAdapter.setAbsListView(lvLeftMenu); // Set the AbsListView
            lvLeftMenu.setAdapter(leftMenuAnimAdapter);
        } else {
            lvLeftMenu.setAdapter(leftMenuAdapter);
        }

        lvLeftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                switch (position) {
                    case 0:
                        // The top ayat is saved before the preferences screen opens. Request code
                        // 0 lands in the final else branch of onActivityResult, which restores it.
                        topAyat = mPagerAdapter.getTopAyat(currentSurah);
                        Intent prefsAct = new Intent(SouratesActivity.this, Preferences.class);
                        SouratesActivity.this.startActivityForResult(prefsAct, 0);
                        break;
                    case 1: // Bookmarks
                        showBookmarksDialog();
                        break;
                    case 2:
                        // audio
                        openAudioDialog();
                        break;
                    case 3:
                        // search
                        openSearchDialog();
                        break;
                    case 4:
                        // quick access
                        showQuickAccessDialog();
                        break;
                    case 5:
                        // contact
                        AlertDialog.Builder mailDialog = new AlertDialog.Builder(SouratesActivity.this);
                        mailDialog.setTitle(SouratesActivity.this.getResources().getString(R.string.contact_title));
                        mailDialog.setMessage(SouratesActivity.this.getResources().getString(R.string.contact_text));

                        mailDialog.setPositiveButton(SouratesActivity.this.getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // contact
                                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                                String version = "--";
                                try {
                                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    version = " (v." + pInfo.versionName + " build " + pInfo.versionCode + " API " + currentapiVersion + ")";
                                } catch (PackageManager.NameNotFoundException e) {
                                }

                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "***" + getString(R.string.app_name) + version + "***");

                                try {
                                    // Opens a chooser for the send intent. Any exception is logged
                                    // and the dialog closes as usual.
                                    startActivity(Intent.createChooser(emailIntent, "Sending email…"));
                                } catch (Exception e) {
                                    Log.e("", "Error sending mail");
                                    e.printStackTrace();
                                }
                            }
                        });

                        mailDialog.setNegativeButton(SouratesActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel
                            }
                        });

                        mailDialog.show();
                        break;
                    case 6:
                        // other apps
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:example.publisher"));
                        startActivity(browserIntent);
                        break;
                    case 7:    // surah infos
                        openSurahInfoDialog();
                        break;
                    case 8:
                        // facebook

                        AlertDialog.Builder fbDialog = new AlertDialog.Builder(SouratesActivity.this);
                        fbDialog.setTitle(SouratesActivity.this.getResources().getString(R.string.facebook));
                        fbDialog.setMessage(SouratesActivity.this.getResources().getString(R.string.facebook_text));

                        fbDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                                // getFacebookPageURL decides whether the link opens the installed
                                // app or the browser.
                                String facebookUrl = getFacebookPageURL(SouratesActivity.this);
                                facebookIntent.setData(Uri.parse(facebookUrl));
                                startActivity(facebookIntent);
                            }
                        });

                        fbDialog.setNegativeButton(SouratesActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel
                            }
                        });

                        fbDialog.show();
                        break;

                    default:
                        break;
                }

            }
        });


        // The retained state is applied again on every initSideBar run, including the one from
        // changeLanguage. resetSavedState in onSidebarClosed and onBackPressed clears it on the
        // adapter.
        bookmarksAdapter.setSavedState((SavedState) SouratesActivity.this.getLastNonConfigurationInstance());

        // top panel or not ?
        ImageView optionBtn2 = (ImageView) findViewById(R.id.content_button2);
        // With the panel off, content_button2 appears in its place. The same block runs again when
        // the preferences screen returns, so a changed setting takes effect without a restart.
        boolean showTopPanel = prefs.getBoolean("topPanel", true);
        if (showTopPanel) {
            layoutTopPanel.setVisibility(View.VISIBLE);
            optionBtn2.setVisibility(View.GONE);
        } else {
            layoutTopPanel.setVisibility(View.GONE);
            optionBtn2.setVisibility(View.VISIBLE);
        }

        // autorotation
        boolean screenRotation = prefs.getBoolean("autorotation", true);
        if (screenRotation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

    }


    /**
     * When the app package is installed, its versionCode picks the link form: 3002850 and above
     * gets the facewebmodal link wrapping FACEBOOK_URL, and lower codes get the page link built
     * from FACEBOOK_PAGE_ID. When the package is absent, NameNotFoundException leads to the plain
     * web URL.
     */
    public String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }

    private void openAudioDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        ListView lv = new ListView(this);
        lv.setBackgroundResource(R.drawable.lib_ref2);

        // Row positions select the cases below. Rows 0 to 3 reach their handlers only if the four
        // GlobalScope constants equal those positions, and rows 4 and 5 use literal case labels.
        String[] options = {
                getString(R.string.audio_manager),
                getString(R.string.repeat_sura),
                getString(R.string.repeat_ayat),
                getString(R.string.play_all_suras),
                getString(R.string.reciters),
                getString(R.string.change_storage_dir)
        };

        // A transparent cache hint lets the list's own background drawable show while it scrolls.
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.requestFocus(0);
        lv.setAdapter(new ArrayAdapter<String>(this,
                R.layout.audio_option_listview_item,
                options));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                switch (position) {
                    case GlobalScope.ID_DL_MANAGER:
                        Intent audioManager = new Intent(SouratesActivity.this, QuranDownloader.class);
                        startActivity(audioManager);
                        // Each handler closes the sidebar and then dismisses this dialog. A
                        // dismissal that throws IllegalArgumentException is logged instead of
                        // crashing.
                        mLayout.closeSidebar();
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            Log.e("", "view not found");
                        }
                        break;
                    case GlobalScope.ID_REPEAT_SURA: // repeat sura
                        mPagerAdapter.showRepeatSuraDialog();
                        mLayout.closeSidebar();
                        if (!SouratesActivity.this.isFinishing() && dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Log.e("", "view not found");
                            }
                        }
                        break;
                    case GlobalScope.ID_REPEAT_VERSES: // repeat ayat
                        mPagerAdapter.showRepeatAyatDialog();
                        mLayout.closeSidebar();
                        if (!SouratesActivity.this.isFinishing() && dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Log.e("", "view not found");
                            }
                        }
                        break;
                    case GlobalScope.ID_PLAY_ALL_SURAS: // play all suras
                        mPagerAdapter.showPlayAllSurasDialog();
                        mLayout.closeSidebar();
                        if (!SouratesActivity.this.isFinishing() && dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Log.e("", "view not found");
                            }
                        }
                        break;
                    case 4:
                        mPagerAdapter.showRecitersDialog();
                        mLayout.closeSidebar();
                        if (!SouratesActivity.this.isFinishing() && dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Log.e("", "view not found");
                            }
                        }
                        break;
                    case 5:         // change storage directory
                        // The storage directory cannot change while a download is running. The
                        // dialog is dismissed either way. The chosen directory returns in
                        // onActivityResult under request code 15.
                        if (DownloadService.isDownloading) {
                            Toast.makeText(SouratesActivity.this, getString(R.string.try_dl_finished), Toast.LENGTH_LONG).show();
                        } else {
                            // launch file browser
                            String startDir = globalScope.getRep();
                            // The action string and the extra key must match what
                            // FileBrowserActivity reads. It answers under the key ending in
                            // "directoryPathRet".
                            Intent intent = new Intent("com.selvario.quran_alkareem.utils.androidfilebrowser.SELECT_DIRECTORY_ACTION", null, SouratesActivity.this, FileBrowserActivity.class);
                            intent.putExtra("com.selvario.quran_alkareem.utils.androidfilebrowser.directoryPath", startDir);
                            SouratesActivity.this.startActivityForResult(intent, 15);
                            mLayout.closeSidebar();
                        }
                        if (!SouratesActivity.this.isFinishing() && dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Log.e("", "view not found");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // A transparent window background lets the list's own background drawable show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.addContentView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    private void openSearchDialog() {

        Intent searchAct = new Intent(this, SearchActivity.class);
        // Request code 23 is sent both as an extra and as the request code. onActivityResult
        // matches on 23.
        searchAct.putExtra("requestCode", 23);
        this.startActivityForResult(searchAct, 23);

    }


    /**
     * getSurahInfos supplies a format string that String.format fills with six localized labels in
     * order param1 to param6. The result is rendered as HTML so its markup shows as styled text.
     */
    private void openSurahInfoDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.surah_info_dialog);

        TextView txt = (TextView) dialog.findViewById(R.id.selected_surah_info);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.selected_surah_title);
        Button btn = (Button) dialog.findViewById(R.id.selected_surah_button);

        txtTitle.setText(globalScope.getSurahName(currentSurah));

        // Lets the info text scroll inside its fixed-size view.
        txt.setMovementMethod(ScrollingMovementMethod.getInstance());

        // title extraction
        String param1 = getString(R.string.name_position);
        String param2 = getString(R.string.surah);
        String param3 = getString(R.string.number_verses);
        String param4 = getString(R.string.type_sura);
        // Only the exact value "MECCAN" selects the meccan label; any other type string shows the
        // madani label.
        String param5 = globalScope.getSurahType(currentSurah).equals("MECCAN") ? getString(R.string.meccan) : getString(R.string.madani);
        String param6 = getString(R.string.order_revelation);

        String txtFormatted = String.format(globalScope.getSurahInfos(currentSurah),
                param1, param2, param3, param4, param5, param6);

        txt.setText(Html.fromHtml(txtFormatted), TextView.BufferType.SPANNABLE);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!SouratesActivity.this.isFinishing() && dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.e("", "view not found");
                    }
                }
            }
        });

        dialog.show();
    }

    private void showBookmarksDialog() {
        // The list is sorted by order each time the dialog opens. The date and order buttons
        // re-sort it and refresh the list while the dialog stays open.
        final Dialog dialog = new Dialog(SouratesActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bookmarks);
        dialog.setCanceledOnTouchOutside(true);
        bookmarksAdapter.sortBookmarksByOrder();

        final ListView mList = (ListView) dialog.findViewById(R.id.sidebar_list);
        mList.setAdapter(bookmarksAdapter);
        // The scrolling cache is turned off for this list.
        mList.setScrollingCacheEnabled(false);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // show the selected item
                AyatPartV2 ayat = favorites.get(position);

                mLayout.closeSidebar();

                // If the bookmark's sura differs from the page shown, setCurrentItem runs
                // onPageSelected, which stops the old sura's audio and updates currentSurah. The
                // adapter is then told the page and the ayat to select.
                mPager.setCurrentItem(ayat.getSurahNumber());
                mPagerAdapter.setCurrentPage(ayat.getSurahNumber());
                mPagerAdapter.selectAyat(ayat.getSurahNumber(), ayat.getAyatNumber());

                if (!SouratesActivity.this.isFinishing() && dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.e("", "view not found");
                    }
                }
            }
        });

        LinearLayout nbll = (LinearLayout) dialog.findViewById(R.id.no_bookmark_ll);
        LinearLayout btnll = (LinearLayout) dialog.findViewById(R.id.sortBookmarkLl);

        // With no bookmarks, the empty-message panel replaces the sort buttons.
        if (favorites.size() == 0) {
            nbll.setVisibility(View.VISIBLE);
            btnll.setVisibility(View.GONE);
        } else {
            nbll.setVisibility(View.GONE);
            btnll.setVisibility(View.VISIBLE);
        }

        Button btnDate = (Button) dialog.findViewById(R.id.sortDateBookmark);
        Button btnOrder = (Button) dialog.findViewById(R.id.sortNumberBookmark);

        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarksAdapter.sortBookmarksByDate();
                bookmarksAdapter.notifyDataSetChanged();
            }
        });

        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarksAdapter.sortBookmarksByOrder();
                bookmarksAdapter.notifyDataSetChanged();
            }
        });

        dialog.show();
    }

    /**
     * The system language is used if langSupported accepts it, and "en" otherwise. A saved "lang"
     * preference other than "nolang" overrides both. For example, an unsupported system language
     * with no saved value gives "en", while a saved "fr" gives "fr" whatever the system says.
     */
    private void setLanguageOnStart() {
        // check if lang supported by prefs
        String lang = getResources().getConfiguration().locale.getLanguage();

        if (!globalScope.langSupported(lang)) {
            lang = "en";
        }
        // prefs lang
        String savedLang = prefs.getString("lang", "nolang");

        // read prefs lang to override system lang
        if (!savedLang.equals("nolang")) {
            lang = savedLang;
        }

        // Reloads the Arabic face from the preference that onCreate has already checked, and puts
        // it back in slot 0.
        face = Typeface.createFromAsset(getAssets(), prefs.getString("arabicfont", "1.ttf"));
        tabTypefaces[0] = face;
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updates the base context's resources with the new locale, so later getString calls in
        // this activity resolve in that language.
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        String langentries[] = getResources().getStringArray(R.array.langentries);
        String langvalues[] = getResources().getStringArray(R.array.langvalues);
        // The title becomes the app name plus the display entry at the same index as the matching
        // language value. If no value matches, the title stays unchanged.
        for (int i = 0; i < langvalues.length; i++) {
            if (lang.equals(langvalues[i])) {
                setTitle(getString(R.string.app_name) + " - " + langentries[i]);
                break;
            }
        }
    }

    /**
     * Runs each time the preferences screen returns. It takes the language of the current
     * configuration, falling back to "en", and commits it to the "lang" preference. From then on,
     * setLanguageOnStart on later launches uses that saved value rather than the system language.
     * It then reapplies the locale, reloads the static sura list and the selected translation,
     * rebuilds the sidebar, updates the adapter and typefaces, and refreshes the title.
     */
    private void changeLanguage() {
        String lang = getResources().getConfiguration().locale.getLanguage();

        if (!globalScope.langSupported(lang)) {
            lang = "en";
        }
        // prefs lang
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("lang", lang);
        edit.commit();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        GlobalScope.SURAS = globalScope.getSuras();

        if (GlobalScope.translation != null) {
            GlobalScope.translation.updateLang();    // update selected translation
        }

        initSideBar();        // refresh sidebar to translate items
        mPagerAdapter.changeLanguage();

        // charger la police arabe des prefs
        try {
            // This reload is wrapped in a try block, so a failure keeps the previous faces and
            // only logs the error.
            face = Typeface.createFromAsset(getAssets(), prefs.getString("arabicfont", "1.ttf"));
            tabTypefaces[0] = face;
            mPagerAdapter.updateFaceType(tabTypefaces);
        } catch (Exception e) {
            Log.e("", "typeface exception: " + e.toString());
        }

        String langentries[] = getResources().getStringArray(R.array.langentries);
        String langvalues[] = getResources().getStringArray(R.array.langvalues);
        // Unlike setLanguageOnStart, the title here is the language entry alone, and the loop does
        // not stop at the first match.
        for (int i = 0; i < langvalues.length; i++) {
            if (lang.equals(langvalues[i])) {
                setTitle(langentries[i]);
            }
        }

        refreshSurahTitle();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the Menu key is handled here; every other key goes to the default handling.
        if (keyCode != KeyEvent.KEYCODE_MENU)
            return super.onKeyUp(keyCode, event);

        // The Menu key toggles the sidebar. Opening it also resets the animated adapter so the
        // menu rows play their scale-in animation again. Returning true consumes the key.
        if (mLayout.isOpening()) {
            mLayout.closeSidebar();
        } else {
            mLayout.openSidebar();
            leftMenuAnimAdapter.reset();
            leftMenuAnimAdapter.notifyDataSetChanged(true);
        }


        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 15 is the directory chooser, 23 is search, and every other code is treated
        // as a return from the preferences screen. The pager adapter is notified after every
        // branch.
        if (requestCode == 15) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (DownloadService.isDownloading) {
                        Toast.makeText(SouratesActivity.this, getString(R.string.try_dl_finished), Toast.LENGTH_LONG).show();
                    } else {
                        // The chosen path is committed as "audioRep" and shown in a toast. A
                        // download in progress blocks the change, as it does when the chooser is
                        // opened. Results other than RESULT_OK are ignored.
                        String newDir = data.getStringExtra("com.selvario.quran_alkareem.utils.androidfilebrowser.directoryPathRet");

                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("audioRep", newDir);
                        edit.commit();
                        Toast.makeText(this, getString(R.string.new_path) + ": " + newDir, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } else if (requestCode == 23) {
            // SearchActivity callback
            // user selected one ayat so launch selected sura navigation and animation
            switch (resultCode) {
                case Activity.RESULT_OK:
                    mLayout.closeSidebar();
                    // A missing extra reads as sura 0 or ayat 0.
                    final int sNum = data.getIntExtra("selectedSurah", 0);
                    final int sAyat = data.getIntExtra("selectedAyat", 0);

                    currentSurah = sNum;
                    mPager.setCurrentItem(currentSurah);

                    // selectAyat is postponed by 500 ms so it runs after the page change has been
                    // handled. It reads currentSurah when it runs, not sNum, so a page change in
                    // that window redirects the selection.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mPagerAdapter.selectAyat(currentSurah, sAyat);
                        }
                    }, 500);

                    break;
            }
        } else {
            // return the preferences activity (updates if reciter changed)
            mPagerAdapter.setTopAyat(topAyat);
            String newReciter = prefs.getString("reciters", GlobalScope.DEFAULT_RECITER);

            // When the reciter changes, the audio map is reloaded for the current sura and the
            // indicator buttons are redrawn.
            if (!reciter.equals(newReciter)) {    // user change reciter
                reciter = newReciter;
                globalScope.loadHashAudio(reciter, currentSurah);    // preload audio for the reciter
                mPagerAdapter.refreshIndicBtns();
            }

            // process user language change into the app
            changeLanguage();

            // top panel or not ?
            ImageView optionBtn2 = (ImageView) findViewById(R.id.content_button2);
            // The same top panel and rotation logic as in initSideBar, run here so settings
            // changed in the preferences take effect at once.
            boolean showTopPanel = prefs.getBoolean("topPanel", true);
            if (showTopPanel) {
                layoutTopPanel.setVisibility(View.VISIBLE);
                optionBtn2.setVisibility(View.GONE);
            } else {
                layoutTopPanel.setVisibility(View.GONE);
                optionBtn2.setVisibility(View.VISIBLE);
            }

            // autorotation
            boolean screenRotation = prefs.getBoolean("autorotation", true);
            if (screenRotation) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }

        }

        mPagerAdapter.notifyDataSetChanged();


    }

    /**
     * On API 23 and above it returns the current grant. If the permission is missing, it starts
     * the system request with code 1 and returns false right away; the answer arrives in
     * onRequestPermissionsResult, which only forwards to super. Below API 23 it returns true.
     * onStart calls it, so the request is made again each time the activity starts while the
     * permission is denied.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("THE NOBLE QURAN", "---------------------------Permission is granted---------------------------");
                return true;
            } else {
                Log.v("THE NOBLE QURAN", "---------------------------Permission is revoked---------------------------");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("THE NOBLE QURAN", "---------------------------Permission is granted---------------------------");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }

        // If background audio is allowed and something is playing, playback continues and a
        // notification is posted. Otherwise the current page's audio is paused.
        isAudioBackground = prefs.getBoolean("audiobackground", true);

        // if activity is invisible and audio is playing
        if (isAudioBackground && mPagerAdapter.isPlaying()){
            createNotify();
        } else {
            mPagerAdapter.pauseAudio(mPager.getCurrentItem());
        }

        automaticBookmark();

        // From here until onResume the page-change listener treats the activity as hidden.
        isActivityVisible = false;

        // unregister network listener
        if (networkStateReceiver != null) {
            // This pairs with the registration in onResume. The receiver is only registered while
            // the activity is resumed.
            unregisterReceiver(networkStateReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        // Removes the background notification, if any, now that the screen is visible again.
        cancelNotify();
        mPager.requestFocus();
        mPager.requestFocusFromTouch();

        // The indicator buttons are redrawn, since the reciter or the downloaded audio may have
        // changed while another screen was in front.
        mPagerAdapter.refreshIndicBtns();

        isActivityVisible = true;

        // register for network connection listener
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Log.e("", "SouratesActivity => onResume()");

    }

    @Override
    public void onStart() {
        super.onStart();
        // Checks the storage permission on each start and asks for it if it is missing.
        isStoragePermissionGranted();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (mPagerAdapter != null) {
            // Audio is stopped and the adapter's phone listener removed before the last bookmark
            // write, and before the activity's own call listener is stopped with LISTEN_NONE.
            mPagerAdapter.stopBtnClicked();
            mPagerAdapter.unregisterPhoneListener();
        }

        // bookmark last sura
        automaticBookmark();

        // unregister phone listener
        if (telephonyManager != null) {
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
        }

        Log.e("", "SouratesActivity => onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("", "onNewIntent");

        // External navigation is ignored while audio plays, so a running recitation is not moved
        // to another sura. Without extras it opens sura 0, ayat 0, as onCreate does.
        if (!mPagerAdapter.isPlaying()) { // if no sura is being read.

            // A missing extra reads as 0, as in onCreate.
            currentSurah = intent.getIntExtra("selectedSurah", 0);
            topAyat = intent.getIntExtra("selectedAyat", 0);
            Log.e("", "currentSurah=" + currentSurah + " - topAyat=" + topAyat);

            // If the sura differs from the page shown, setCurrentItem runs onPageSelected before
            // the ayat is selected.
            mPager.setCurrentItem(currentSurah);
            mPagerAdapter.selectAyat(currentSurah, topAyat);

        } else {
            Log.e("", "isPlaying");
        }
    }

    private void createNotify() {

        // The text reads the app's word for sura, the one-based number, the name in parentheses
        // and the reciter name. For example, currSura 0 is shown as number 1.
        int currSura = mPagerAdapter.getCurrentSurah();
        String texteNotification = getString(R.string.surah) + " " + (currSura + 1)
                + " (" + globalScope.getSurahName(currSura) + ") - " + mPagerAdapter.getReciterName();
        String titreNotification = getString(R.string.app_name);
        int icon = R.drawable.ic_action_play_play;
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Tapping the notification sends this activity's launch intent again. FLAG_UPDATE_CURRENT
        // replaces the extras of any existing PendingIntent with matching request code and intent.
        PendingIntent pending = PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Notification notification = builder.setContentIntent(pending)
                .setSmallIcon(icon).setWhen(when)
                .setAutoCancel(true)
                .setContentTitle(titreNotification)
                .setContentText(texteNotification)
                .build();
        // Auto-cancel is set on the builder and again on the flags, and the sound is cleared, so
        // the notification stays silent and goes away when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.sound = null;
        nm.notify(ID_NOTIFICATION, notification);
    }

    private void cancelNotify() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id with nothing posted has no effect, so onResume calls this
        // unconditionally.
        nm.cancel(ID_NOTIFICATION);
    }


    @Override
    public void onBackPressed() {
        // With the sidebar open, Back only closes it. Otherwise audio is stopped before the
        // activity finishes. The bookmarks adapter's retained state is cleared in both cases.
        if (mLayout.isOpening()) {
            mLayout.closeSidebar();
        } else {
            // first stop then exit
            Log.e("", "SouratesActivity => onBackPressed()");
            if (mPagerAdapter != null) {
                mPagerAdapter.stopBtnClicked();
            }

            finish();
            super.onBackPressed();

        }
        bookmarksAdapter.resetSavedState();
    }

    @Override
    public void onSidebarOpened() {
        // Refreshes the bookmark rows each time the sidebar finishes opening.
        bookmarksAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSidebarClosed() {
        // Clears the retained state whenever the sidebar closes.
        bookmarksAdapter.resetSavedState();
    }

    @Override
    public boolean onContentTouchedWhenOpening() {
        // Touching the content while the sidebar is open closes the sidebar.
        mLayout.closeSidebar();
        return true;
    }

    // onClick handler for the content button
    public void onClickContentButton(View v) {
        // Spins the tapped view through one full turn over 700 ms at a steady rate, around the
        // pixel point (30, 30), then toggles the sidebar.
        RotateAnimation anim = new RotateAnimation(0, 360, 30, 30);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(700);
        v.startAnimation(anim);
        mLayout.toggleSidebar();
    }

    // onClick handler for the surah info button
    public void onClickInfoSurah(View v) {
        openSurahInfoDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The pager adapter handles orientation changes that reach the activity without a restart.
        mPagerAdapter.processOrientationChanged();
    }

    // quick access dialog
    private void showQuickAccessDialog() {
        // Uses a fresh list from getSuras with the first sura's count patched to 7, so SURAS
        // itself is left unchanged. The seekbars are zero-based while the text fields are
        // one-based: sura progress 0 to 113 matches the text 1 to 114, and ayat progress p shows
        // as p+1.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.quick_access_dialog);
        dialog.setCanceledOnTouchOutside(true);

        final ImageView imgMinusSura = (ImageView) dialog.findViewById(R.id.btnMinusSurahQA),
                imgPlusSura = (ImageView) dialog.findViewById(R.id.btnPlusSurahQA),
                imgMinusAyat = (ImageView) dialog.findViewById(R.id.btnMinusAyatQA),
                imgPlusAyat = (ImageView) dialog.findViewById(R.id.btnPlusAyatQA);

        final EditText editSura = (EditText) dialog.findViewById(R.id.editSurahQA),
                editAyat = (EditText) dialog.findViewById(R.id.editAyatQA);

        final TextView txtSuraName = (TextView) dialog.findViewById(R.id.txtSurahNameQA),
                txtAyatName = (TextView) dialog.findViewById(R.id.txtAyatNameQA);

        final SeekBar seekbarSura = (SeekBar) dialog.findViewById(R.id.seekBarSurahQA);
        final SeekBar seekbarAyat = (SeekBar) dialog.findViewById(R.id.seekBarAyatQA);

        Button okBtn = (Button) dialog.findViewById(R.id.btnOkQA);

        // Removing the key listeners stops the fields from being typed in. They change only
        // through the buttons and seekbars.
        editSura.setKeyListener(null);
        editAyat.setKeyListener(null);

        // --- START handle surah and ayat infos (number of ayats etc...)  --//
        final ArrayList<Sura> surasQuickAccess = globalScope.getSuras();
        Sura fatiha = surasQuickAccess.get(0);
        fatiha.setAyatsNumber("7");
        surasQuickAccess.set(0, fatiha);    // 7 verse count hack for al-fatiha onscreen
        // The sura field starts at the adapter's current sura plus one. The name, verse count and
        // ayat range are filled by the paired clicks at the end of the method.
        editSura.setText((mPagerAdapter.getCurrentSurah() + 1) + "");
        seekbarSura.setProgress(mPagerAdapter.getCurrentSurah());

        imgMinusSura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = editSura.getText().toString();
                int val = 1;
                if (txt.equals("") || txt == null) {
                    txt = "1";
                }
                try {
                    val = Integer.parseInt(txt);
                } catch (Exception e) {
                }

                // The minus button stops at 1. For example, text "5" becomes "4", with progress 3
                // and the name of list entry 3. The ayat seekbar's range is then shrunk to the new
                // sura, and its position is clamped to the new maximum.
                if (val > 1) {
                    editSura.setText((val - 1) + "");
                    seekbarSura.setProgress(val - 1 - 1);
                    txtSuraName.setText((surasQuickAccess.get(val - 1 - 1).getTranslName()));

                    int suraLen = Integer.parseInt(surasQuickAccess.get(val - 1 - 1).getAyatsNumber());
                    txtAyatName.setText(getString(R.string.number_verses) + ": " + suraLen);
                    int currentAyat = seekbarAyat.getProgress();
                    // The ayat seekbar's maximum is the verse count minus one. For a 7-verse sura
                    // the maximum is 6, and a position of 10 is pulled back to 6.
                    seekbarAyat.setMax(suraLen - 1);
                    if (currentAyat > suraLen - 1) {
                        seekbarAyat.setProgress(suraLen - 1);
                    }
                }
            }

        });

        imgPlusSura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = editSura.getText().toString();
                int val = 1;
                if (txt.equals("") || txt == null) {
                    txt = "1";
                }
                try {
                    val = Integer.parseInt(txt);
                } catch (Exception e) {
                }

                // The plus button stops at 114, the list's last entry being index 113.
                if (val < 114) {
                    editSura.setText((val + 1) + "");
                    seekbarSura.setProgress(val + 1 - 1);
                    txtSuraName.setText((surasQuickAccess.get(val + 1 - 1).getTranslName()));

                    int suraLen = Integer.parseInt(surasQuickAccess.get(val + 1 - 1).getAyatsNumber());
                    txtAyatName.setText(getString(R.string.number_verses) + ": " + suraLen);
                    int currentAyat = seekbarAyat.getProgress();
                    seekbarAyat.setMax(suraLen - 1);
                    if (currentAyat > suraLen - 1) {
                        seekbarAyat.setProgress(suraLen - 1);
                    }
                }
            }

        });

        seekbarSura.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // fromUser is ignored, so this also runs when the buttons call setProgress. A
                // button click therefore updates the sura name and ayat range twice, with the same
                // values.
                txtSuraName.setText((surasQuickAccess.get(progress).getTranslName()));
                editSura.setText((progress + 1) + "");

                int currentAyat = seekbarAyat.getProgress();
                int suraLen = Integer.parseInt(surasQuickAccess.get(progress).getAyatsNumber());
                txtAyatName.setText(getString(R.string.number_verses) + ": " + suraLen);
                seekbarAyat.setMax(suraLen - 1);
                if (currentAyat > suraLen - 1) {
                    seekbarAyat.setProgress(suraLen - 1);
                }
            }
        });

        imgMinusAyat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = editAyat.getText().toString();
                int val = 1;
                if (txt.equals("") || txt == null) {
                    txt = "1";
                }
                try {
                    val = Integer.parseInt(txt);
                } catch (Exception e) {
                }

                // The ayat minus button stops at 1 and moves the seekbar to the new value minus
                // one.
                if (val > 1) {
                    editAyat.setText((val - 1) + "");
                    seekbarAyat.setProgress(val - 1 - 1);
                }
            }

        });

        imgPlusAyat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = editAyat.getText().toString();
                int val = 1;
                if (txt.equals("") || txt == null) {
                    txt = "1";
                }
                try {
                    val = Integer.parseInt(txt);
                } catch (Exception e) {
                }

                // The ayat plus button stops at the verse count, which is the seekbar maximum plus
                // one. For a 7-verse sura it stops at 7.
                if (val < seekbarAyat.getMax() + 1) {
                    editAyat.setText((val + 1) + "");
                    seekbarAyat.setProgress(val + 1 - 1);
                }
            }

        });

        seekbarAyat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The ayat text always follows the seekbar, one-based.
                editAyat.setText((progress + 1) + "");
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Sura indices 0 and 8 receive the zero-based ayat position as it is; every other
                // sura receives it plus one. For example, sura index 2 with ayat progress 4, shown
                // as 5, calls selectAyat(2, 5), while sura index 0 with progress 4 calls
                // selectAyat(0, 4).
                int offset = (seekbarSura.getProgress() == 0 || seekbarSura.getProgress() == 8) ? 0 : 1; // reset offset to zero when al-fatiha or at is-taubah(empty)
                mLayout.closeSidebar();

                // If the sura changes, setCurrentItem runs onPageSelected before the adapter is
                // told the page and the ayat.
                mPager.setCurrentItem(seekbarSura.getProgress());
                mPagerAdapter.setCurrentPage(seekbarSura.getProgress());
                mPagerAdapter.selectAyat(seekbarSura.getProgress(), seekbarAyat.getProgress() + offset);

                if (!SouratesActivity.this.isFinishing() && dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.e("", "view not found");
                    }
                }
            }
        });

        // Load the current sura & ayat (hack): a step away and back, downwards first on the last sura
        boolean lastSura = mPagerAdapter.getCurrentSurah() == 113;
        (lastSura ? imgMinusSura : imgPlusSura).performClick();
        (lastSura ? imgPlusSura : imgMinusSura).performClick();

        // By now the two clicks have filled the name, verse count and ayat range for the current
        // sura and left the number unchanged. At index 0 the text goes 1, 2, 1; at index 113 it
        // goes 114, 113, 114.
        dialog.show();
    }


    // PHONE LISTENER
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only ringing is handled. If audio is playing, it fires the same action as the play
            // button and a toast says the audio is paused. Other call states do nothing, so
            // nothing here restarts the audio after the call.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mPagerAdapter.isPlaying()) {
                        Toast.makeText(SouratesActivity.this, getString(R.string.app_name) + ": " + getString(R.string.audio_paused), Toast.LENGTH_LONG).show();
                        mPagerAdapter.playBtnClicked();

                    }
                    break;
                default:
                    break;
            }
        }
    }


}
