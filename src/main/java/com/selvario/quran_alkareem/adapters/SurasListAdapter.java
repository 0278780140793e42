/*
 * Fills main list rows from Sura objects. The first text view gets the number, translated name and
 * reshaped Arabic name; the second gets the translated title.
 */
package com.selvario.quran_alkareem.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.ArabicUtilities;
import com.selvario.quran_alkareem.utils.Sura;

import java.util.ArrayList;

public class SurasListAdapter extends ArrayAdapter<Sura> {

    private Context context;
    private ArrayList<Sura> suras;
    private Typeface face;

    public SurasListAdapter(Context context, ArrayList<Sura> suras, Typeface f) {
        super(context, 0, suras);
        this.context = context;
        this.suras = suras;
        this.face = f;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater  inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.main_activity_list_item,null);
        }

        TextView transcriptionSura = view.findViewById(R.id.transcription_sura);
        TextView arabicSura = view.findViewById(R.id.arabic_sura);
        TextView translationSura = view.findViewById(R.id.translation_sura);
        // If the typeface cannot be applied, the failure is only logged at debug level, and the
        // row is still filled in the default font.
        try{
            transcriptionSura.setTypeface(face);
        }catch(Exception e){
            Log.d("","can't set typeface: "+e);
        }

        // For example, a sura numbered 2 yields "2 - " followed by its translated name and its
        // reshaped Arabic name in parentheses.
        transcriptionSura.setText(suras.get(position).getSuraNumber()+" - "+suras.get(position).getTranslName()+" ("+ArabicUtilities.reshape(suras.get(position).getArabicName())+")");
        translationSura.setText(suras.get(position).getTranslTitle());

        return view;
    }
}
