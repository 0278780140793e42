/*
 * Renders search results, one AyatPart per row, with the search words highlighted in orange in the
 * Arabic, translation and transcription texts. The constructor normalizes the query once. getView
 * normalizes each text the same way, wraps every case-insensitive match of each query word in an
 * HTML font tag, and renders the result through Html.fromHtml. Preferences are read on each bind
 * to choose the visible sections and their text sizes.
 */
package com.selvario.quran_alkareem.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.ArabicUtilities;
import com.selvario.quran_alkareem.utils.AyatPart;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchListAdapter extends ArrayAdapter<AyatPart> {

    private Context context;
    private SharedPreferences prefs;
    private String searchWords;
    private Typeface face;
    private Typeface faceTitle;
    private Typeface faceTranscription;
    private GlobalScope globalScope;

    private ArrayList<AyatPart> ayatParts;

    /**
     * The typeface array needs at least three entries, in this order: Arabic text, reference
     * number, transcription.
     */
    public SearchListAdapter(Context context, ArrayList<AyatPart> parts, Typeface[] f, String words) {
        super(context, 0, parts);
        this.context = context;
        globalScope = new GlobalScope(context);
        ayatParts = parts;
        // Accents and tashkeel are removed, outer space is trimmed and inner runs of whitespace
        // are collapsed, so "  a   b " becomes "a b" and splits into two words below.
        searchWords = globalScope.stripTashkeel(globalScope.deAccent(words)).trim().replaceAll("\\s+", " ");
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        face = f[0];
        faceTitle = f[1];
        faceTranscription = f[2];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.search_list_item, null);
        }

        ImageView p1 = view.findViewById(R.id.search_parenthesis_left);
        ImageView p2 = view.findViewById(R.id.search_parenthesis_right);
        TextView num = view.findViewById(R.id.search_ref);

        TextView arabic = view.findViewById(R.id.search_arabic);
        TextView translation = view.findViewById(R.id.search_translation);
        TextView transcription = view.findViewById(R.id.search_transcription);
        arabic.setTypeface(face);
        // Arabic highlighting happens only when Arabic is supported; otherwise the text is only
        // reshaped, with nothing highlighted.
        if(globalScope.arabicSupported()){
            String[] words = searchWords.split("\\s");
            String textToHighlight = globalScope.stripTashkeel(globalScope.deAccent(ayatParts.get(position).getArabicPart()));
            for (String word : words) {
                // Pattern.quote makes each word match literally, and quoteReplacement keeps any $
                // or \ in it literal. The inserted text is the query word itself, not the matched
                // text, so "Mercy" found by the word "mercy" displays as "mercy".
                textToHighlight = textToHighlight.replaceAll("(?i)" + Pattern.quote(word), Matcher.quoteReplacement("<font color=\"#FFA500\">" + word + "</font>"));
            }
            arabic.setText(Html.fromHtml(textToHighlight));
        }else{
            arabic.setText(ArabicUtilities.reshape(ayatParts.get(position).getArabicPart()));
        }
        num.setTypeface(faceTitle);
        transcription.setTypeface(faceTranscription);

        p1.setVisibility(View.VISIBLE);
        num.setVisibility(View.VISIBLE);
        p2.setVisibility(View.VISIBLE);

        int surah = ayatParts.get(position).getSurahNumber();
        // The ayat number gets +1 only for surahs 0 and 8, as in the playlist rows; surah 0 with
        // ayat number 0 shows as its sura number followed by ":1".
        num.setText(GlobalScope.SURAS.get(surah).getSuraNumber() + ":" + (ayatParts.get(position).getAyatNumber() + (surah == 0 || surah == 8 ? 1 : 0)));

        // Each text section is shown or hidden by its preference, also on a recycled row.
        if (prefs.getBoolean("translation", true)) {
            translation.setVisibility(View.VISIBLE);
            String[] words = searchWords.split("\\s");
            // Translation and transcription are only de-accented, not stripped of tashkeel, before
            // matching.
            String textToHighlight = globalScope.deAccent(ayatParts.get(position).getTranslationPart());
            for (String word : words) {
                textToHighlight = textToHighlight.replaceAll("(?i)" + Pattern.quote(word), Matcher.quoteReplacement("<font color=\"#FFA500\">" + word + "</font>"));
            }

            translation.setText(Html.fromHtml(textToHighlight));
        } else {
            translation.setVisibility(View.GONE);
        }

        if (prefs.getBoolean("transcription", true)) {
            transcription.setVisibility(View.VISIBLE);
            String[] words = searchWords.split("\\s");
            String textToHighlight = globalScope.deAccent(ayatParts.get(position).getTranscriptionPart());
            for (String word : words) {
                textToHighlight = textToHighlight.replaceAll("(?i)" + Pattern.quote(word), Matcher.quoteReplacement("<font color=\"#FFA500\">" + word + "</font>"));
            }
            transcription.setText(Html.fromHtml(textToHighlight));
        } else {
            transcription.setVisibility(View.GONE);
        }

        // With the default size preference of 3, the Arabic text is 27 and the other two texts are
        // 15, in scaled pixels.
        arabic.setTextSize(prefs.getInt("textSize", 3) + 24);
        translation.setTextSize(prefs.getInt("textSize", 3) + 12);
        transcription.setTextSize(prefs.getInt("textSize", 3) + 12);
        // Set on every bind, so new and recycled rows alike end up transparent.
        view.setBackgroundColor(Color.TRANSPARENT);

        return view;
    }
}
