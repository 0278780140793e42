/*
 * Fills list rows from Hizb entries, labelling each row as a hizb or a juz according to the type
 * given at construction. getView reuses a recycled row when it gets one and reads the entry at the
 * position. It writes a numbered heading, then a start ⇨ end reference line; in juz mode the
 * entry's translated and reshaped Arabic names come before that line.
 */
package com.selvario.quran_alkareem.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.ArabicUtilities;
import com.selvario.quran_alkareem.utils.Hizb;

import java.util.ArrayList;

public class HizbListAdapter extends ArrayAdapter<Hizb> {

    private Context context;
    private ArrayList<Hizb> hizbs;
    /**
     * Compared with GlobalScope.HIZB_TYPE and GlobalScope.JUZ_TYPE in getView; a value matching
     * neither sets no text on the row.
     */
    private // 1 = juz, 2 = hizb
    int type;

    public HizbListAdapter(Context context, ArrayList<Hizb> hizbs, int t) {
        super(context, 0, hizbs);
        this.context = context;
        this.hizbs = hizbs;
        this.type = t;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.main_activity_list_item, null);
        }

        TextView transcriptionSura = view.findViewById(R.id.transcription_sura);
        TextView arabicSura = view.findViewById(R.id.arabic_sura);
        TextView translationSura = view.findViewById(R.id.translation_sura);

        Hizb hizb = hizbs.get(position);

        if (this.type == GlobalScope.HIZB_TYPE) {
            // The number is wrapped as " - n - " before it is formatted into the localized
            // indicator, and the whole heading is reshaped for Arabic display.
            transcriptionSura.setText(ArabicUtilities.reshape(String.format(context.getString(R.string.hizb_indicator), " - " + hizb.hizbNumber + " - ")) + "\n");

            // Only entry 1 adds 1 to its start ayat; surah and endSurah always get +1, and endAyat
            // is shown as stored. For example surah 0, ayat 0, endSurah 1, endAyat 141 gives "1:1
            // ⇨ 2:141" on entry 1, but "1:0 ⇨ 2:141" on any later entry.
            if (hizb.hizbNumber == 1) {
                translationSura.setText((hizb.surah + 1 + ":"
                        + (hizb.ayat + 1) + " ⇨ "
                        + (hizb.endSurah + 1) + ":"
                        + hizb.endAyat));
            } else {
                // hizb.surah + 1 is integer addition because it sits leftmost, before any string
                // joins the expression.
                translationSura.setText((hizb.surah + 1 + ":"
                        + (hizb.ayat) + " ⇨ "
                        + (hizb.endSurah + 1) + ":"
                        + hizb.endAyat));
            }
        } else if (this.type == GlobalScope.JUZ_TYPE) {
            transcriptionSura.setText(ArabicUtilities.reshape(String.format(context.getString(R.string.juz_indicator), " - " + hizb.hizbNumber + " - ")) + "\n");

            if (hizb.hizbNumber == 1) {
                translationSura.setText((hizb.translationName + " (" + ArabicUtilities.reshape(hizb.arabicName) + ")\n"
                        + (hizb.surah + 1) + ":"
                        + (hizb.ayat + 1) + " ⇨ "
                        + (hizb.endSurah + 1) + ":"
                        + hizb.endAyat));
            } else {
                translationSura.setText((hizb.translationName + " (" + ArabicUtilities.reshape(hizb.arabicName) + ")\n"
                        + (hizb.surah + 1) + ":"
                        + (hizb.ayat) + " ⇨ "
                        + (hizb.endSurah + 1) + ":"
                        + hizb.endAyat));
            }
        }

        return view;
    }
}
