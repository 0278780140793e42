/*
 * Searches verses by Arabic text, transcription or translation on a background thread and lists
 * the hits. Clicking a result returns the surah and verse as the activity result when started with
 * request code 23. Otherwise it opens SouratesActivity at that verse, and either way this screen
 * finishes. ayatParts is shared by the worker thread, the UI handler, the click listener and
 * persistence. onPause saves the query, spinner choice and results, and onCreate restores them.
 */
package com.selvario.quran_alkareem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvario.quran_alkareem.adapters.SearchListAdapter;
import com.selvario.quran_alkareem.utils.AyatPart;

import java.util.ArrayList;

public class SearchActivity extends Activity {

  private Button okBtn;
  private EditText input;
  private ListView listView;
  private TextView foundTxt;
  private Spinner spinner;
  private GlobalScope globalScope;
  private ArrayList<AyatPart> ayatParts;
  private SharedPreferences prefs;
  private final String PREFS = "search_prefs";
  /**
   * Stays -1 when the intent has no extras; only 23 switches clicks to result mode.
   */
  private int reqCode = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.search);
    globalScope = new GlobalScope(this);
    // Orientation is locked while searching here and released again in onPause.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    Bundle b = getIntent().getExtras();
    if (b != null)
      reqCode = b.getInt("requestCode");

    input = (EditText) findViewById(R.id.inputSearch);
    listView = (ListView) findViewById(R.id.lvSearch);
    okBtn = (Button) findViewById(R.id.okSearch);
    foundTxt = (TextView) findViewById(R.id.foundTxt);
    spinner = (Spinner) findViewById(R.id.langSearch);

    // Spinner positions 0, 1 and 2 are passed as the search type to getAyatSearched, so this order
    // must match what that method expects.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{getString(R.string.arabic), getString(R.string.transcription), getString(R.string.translation)});
    spinner.setAdapter(adapter);
    spinner.setSelection(0);

    final SearchActivity activity = this;

    prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    final Typeface face = Typeface.createFromAsset(getAssets(), "1.ttf");
    final Typeface faceTitle = Typeface.createFromAsset(getAssets(), "gabrielle.ttf");
    final Typeface faceTranscription = Typeface.createFromAsset(getAssets(), "1.ttf");
    // The fonts are loaded once and shared by every adapter built for this screen.
    final Typeface[] tabTypefaces = {face, faceTitle, faceTranscription};

    foundTxt.setVisibility(View.INVISIBLE);

    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hiding the keyboard first leaves room for the result list.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

        // The dialog is indeterminate and cancelable; cancelling only hides it, and the search
        // thread still runs and posts results.
        final ProgressDialog progDialog = ProgressDialog.show(activity, "", getString(R.string.searching), true);
        progDialog.setCancelable(true);

        // This Handler is created on the UI thread inside onClick, so handleMessage runs there and
        // may touch views; the worker thread only assigns ayatParts.
        final Handler handler = new Handler() {
          @Override
          public void handleMessage(Message msg) {

            SearchListAdapter searchListAdapter = new SearchListAdapter(activity, ayatParts,
                tabTypefaces, input.getText().toString());

            listView.setAdapter(searchListAdapter);
            // With 12 hits this shows "12" followed by the localized verses label.
            foundTxt.setText(listView.getCount() + " " + getString(R.string.verses));
            foundTxt.setVisibility(View.VISIBLE);
          }
        };

        Thread searchThread = new Thread() {
          public void run() {
            try {
              int searchType = spinner.getSelectedItemPosition();
              ayatParts = globalScope.getAyatSearched(input.getText().toString(), searchType);
              // The half-second pause keeps the dialog visible briefly; an interrupt here lands in
              // the catch and discards the found results.
              sleep(500);
            } catch (Exception e) {
              // a failed search shows no results rather than the previous ones
              ayatParts = new ArrayList<AyatPart>();
              Log.e("", "search: " + e);
            }
            // The message is sent after success and failure alike, so the list is always rebuilt
            // from the current ayatParts.
            handler.sendEmptyMessage(0);

            // The dismiss is skipped for a finishing activity, and the exception thrown when the
            // dialog's window is already gone is caught.
            if (!isFinishing() && progDialog != null) {
              try {
                progDialog.dismiss();
              } catch (IllegalArgumentException e) {
                Log.e("", "view not found");
              }
            }
          }
        };
        searchThread.start();
      }
    });

    /* List view listener */
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, int position,
                              long id) {

        // position indexes ayatParts directly, since the adapter was built from that same list.
        int sNum = ayatParts.get(position).getSurahNumber();
        int sAyat = ayatParts.get(position).getAyatNumber();

        // Result mode sends the surah and verse back to the caller instead of opening a new
        // screen.
        if (reqCode == 23) {
          Intent i = new Intent();
          i.putExtra("selectedSurah", sNum);
          i.putExtra("selectedAyat", sAyat);
          setResult(RESULT_OK, i);

        } else {

          Intent i = new Intent(SearchActivity.this, SouratesActivity.class);
          i.putExtra("selectedSurah", sNum);
          i.putExtra("selectedAyat", sAyat);
          startActivity(i);

        }
        // Both branches close the search screen.
        finish();

      }
    });

    // A failed restore is only logged, leaving an empty but usable search screen.
    try {
      restorePreviousSearch(this, tabTypefaces);

    } catch (Exception e) {
      Log.e("Noble Quran", e.toString());
    }
  }

  private void restorePreviousSearch(Context context, Typeface[] tabTypefaces) {

    int spinnerId = prefs.getInt("spinnerId", 0);
    String searchWord = prefs.getString("wordSearched", "");

    // Only positions 0 to 2 exist in the spinner, so any other stored value is ignored.
    if (spinnerId >= 0 && spinnerId < 3)
      spinner.setSelection(spinnerId);

    input.setText(searchWord);

    if (globalScope != null) {
      ArrayList<AyatPart> ayatPartsSearched = globalScope.readXMLSearch();
      // A null from readXMLSearch keeps the current list; if ayatParts is still null, the size
      // call throws and the catch in onCreate handles it.
      if (ayatPartsSearched != null) {
        ayatParts = ayatPartsSearched;
      }

      Log.d("Noble Quran", "----------------------- ayatparts size =" + ayatParts.size());

      SearchListAdapter searchListAdapter = new SearchListAdapter(
          context, ayatParts, tabTypefaces, input.getText().toString());

      listView.setAdapter(searchListAdapter);

      foundTxt.setText(listView.getCount() + " " + getString(R.string.verses));
      foundTxt.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Orientation goes back to sensor-driven as the screen leaves the foreground.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    // Only a non-blank query is saved, so clearing the box keeps the previously saved search and
    // results.
    if (!input.getText().toString().trim().equals("")) {

      SharedPreferences.Editor editor = getSharedPreferences(PREFS,
          Context.MODE_PRIVATE).edit();
      editor.putInt("spinnerId", spinner.getSelectedItemPosition());
      editor.putString("wordSearched", input.getText().toString().trim());
      editor.commit();

      if (globalScope != null) {
        // The log guards against null because no search may have run yet.
        globalScope.saveXMLSearch(ayatParts);
        Log.d("Noble Quran", "----------------------- saved size ="
            + (ayatParts == null ? 0 : ayatParts.size()));
      }
    }
  }

}
