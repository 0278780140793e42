/*
 * Builds the start screen around one ListView whose adapter is swapped between the sura list and a
 * juz or hizb list, with shownHizbs telling the click handler which list is showing. Every route
 * into reading goes through openSura, which starts SouratesActivity with a sura index and a row: a
 * row tap, the last-read button or a notification extra. Before the buttons are wired, onCreate
 * ports old bookmarks when no XML bookmarks file exists. It also refreshes the reciter download
 * URL and fills the static sura list once per process.
 */
package com.selvario.quran_alkareem;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvario.quran_alkareem.adapters.HizbListAdapter;
import com.selvario.quran_alkareem.adapters.SurasListAdapter;
import com.selvario.quran_alkareem.utils.Hizb;

import java.io.File;
import java.util.ArrayList;

/**
 * Launcher: lists the suras, juzs and hizbs, reopens the last read place and acts on the extras of
 * a push notification (a verse or a URL).
 */
public class MainActivity extends Activity {

    private GlobalScope globalScope;
    private ListView listView;
    /**
     * Null while the sura list is shown; otherwise it holds the juz or hizb entries whose
     * positions match the list rows, so it must change together with the adapter.
     */
    private ArrayList<Hizb> shownHizbs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        globalScope = new GlobalScope(this);

        // bookmarks of earlier versions are converted while no XML bookmarks file exists
        if (!new File(globalScope.getFavoritePathXML()).exists()) {
            globalScope.portOldFavoriteToNewFavorites();
            globalScope.getFavorites(true);
        }

        GlobalScope.updateDownloadServerURL(getResources().getStringArray(R.array.reciters_values));

        // SURAS is static, so it is read only on the first creation in a process and reused when
        // the activity is recreated.
        if (GlobalScope.SURAS == null) {
            GlobalScope.SURAS = globalScope.getSuras();
        }

        Typeface face;
        // Any failure to load the bundled font falls back to the platform sans-serif face, so the
        // list still renders.
        try {
            face = Typeface.createFromAsset(getAssets(), "1.ttf");
        } catch (Exception e) {
            Log.e("", "error building typeface... Loading default");
            face = Typeface.SANS_SERIF;
        }
        final SurasListAdapter surasAdapter = new SurasListAdapter(this, GlobalScope.SURAS, face);

        listView = (ListView) findViewById(R.id.lvMain);
        listView.setAdapter(surasAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (shownHizbs == null) {
                    // In the sura list the row position is the sura index, opened at row 0.
                    openSura(position, 0);
                } else {
                    // sura 9 has no basmala row: its verse n is row n - 1
                    Hizb hizb = shownHizbs.get(position);
                    // For example an entry with surah 8 and ayat 5 opens row 4; any other surah
                    // keeps its ayat as the row.
                    openSura(hizb.surah, hizb.surah == 8 ? hizb.ayat - 1 : hizb.ayat);
                }
            }
        });

        findViewById(R.id.btnSuras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before the adapter swap so the next tap is read as a sura position
                // again.
                shownHizbs = null;
                listView.setAdapter(surasAdapter);
            }
        });
        findViewById(R.id.btnJuz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHizbs(globalScope.getJuzs(), GlobalScope.JUZ_TYPE);
            }
        });
        findViewById(R.id.btnHizb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHizbs(globalScope.getHizbs(), GlobalScope.HIZB_TYPE);
            }
        });
        findViewById(R.id.btnLastRead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // With nothing saved yet both keys fall back to 0, the first row of the first
                // sura.
                openSura(prefs.getInt("lastSura", 0), prefs.getInt("lastAyat", 0));
            }
        });

        // started from a push notification
        Intent intent = getIntent();
        // A verse extra wins over a URL extra when both are present; a missing num_ayat opens row
        // 0.
        if (intent.hasExtra("num_sura")) {
            openSura(intent.getIntExtra("num_sura", 0), intent.getIntExtra("num_ayat", 0));
        } else if (intent.hasExtra("open_url")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("open_url"))));
        }
    }

    private void showHizbs(ArrayList<Hizb> hizbs, int type) {
        shownHizbs = hizbs;
        listView.setAdapter(new HizbListAdapter(this, hizbs, type));
    }

    /**
     * The extras are passed on as given, without range checks.
     */
    private void openSura(int surah, int ayat) {
        Intent intent = new Intent(this, SouratesActivity.class);
        intent.putExtra("selectedSurah", surah);
        intent.putExtra("selectedAyat", ayat);
        startActivity(intent);
    }
}
