/*
 * Builds the tab view for each sura in a scrolling tab strip. Each tab shows the one-based number
 * and the translated name, plus the Arabic name in the given typeface.
 */
package com.selvario.quran_alkareem.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.TabsAdapter;
import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.ArabicUtilities;
import com.selvario.quran_alkareem.utils.Sura;

import java.util.ArrayList;

public class ScrollingTabsAdapter implements TabsAdapter {

	private ArrayList<Sura> suras;
	private Typeface font;
	private Context context;
	private GlobalScope globalScope;

	public ScrollingTabsAdapter(Context ctx, ArrayList<Sura> s, Typeface f) {
		context = ctx;
		suras = s;
		font = f;
		globalScope = new GlobalScope(context);
	}

	@Override
	public View getView(int position) {
		// A fresh view is inflated on every call; no view is reused.
		View result = LayoutInflater.from(context).inflate(
				R.layout.tab_scrolling, null);
		TextView tab1 = result.findViewById(R.id.tab_roman);
		TextView tab2 = result.findViewById(R.id.tab_arabic);
		tab2.setTypeface(font);

		// Positions past the end of the list get a tab with no text, not an exception.
		if(position < suras.size()) {
            tab1.setText((position + 1) + " * " + suras.get(position).getTranslName());
            // The Arabic name is reshaped only when GlobalScope reports that Arabic is not
            // supported.
            if(globalScope.arabicSupported()){
                tab2.setText(suras.get(position).getArabicName());
            }else{
                tab2.setText(ArabicUtilities.reshape(suras.get(position).getArabicName()));
            }
        }

		return result;
	}

}
