/*
 * Shows the verses of one surah as list rows, each with Arabic text, transcription and
 * translation. The row count comes from the surah length, not from the backing list. Every index
 * except 8 gets one extra leading row without a verse counter. getView builds rows from shared
 * preferences: layout, colours, line spacing, text size, which parts are visible and the
 * translation typeface. A recycled row keeps the settings it was built with unless forceRefresh is
 * set or the device is a tablet. The fast-scroll section table is filled by getSections, which
 * must run before getPositionForSection or getSectionForPosition.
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
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.ArabicUtilities;
import com.selvario.quran_alkareem.utils.AyatPartV2;

import java.util.ArrayList;

/**
 *
 * Arabic text adapter.
 */
public class AyatsListAdapter extends ArrayAdapter<AyatPartV2> implements SectionIndexer {

	private Context context;
	private ArrayList<AyatPartV2> objects;
	private int arabicColor;
	private int transcriptColor;
	private int translatColor;
	private Typeface face;
	private Typeface faceTitle;
	private Typeface faceTranscription;
	private Typeface faceHindi;
	private Typeface faceBangla;
	private int currentSurah;
	private GlobalScope globalScope;
	private SharedPreferences prefs;
	/**
	 * Set only while a row is being built, from the "lang" preference, and then read by every
	 * later bind, including recycled rows.
	 */
	private boolean displayTranslationInArabic = false;
	private boolean isArabicSupported = false;
	/**
	 * Row positions of the fast-scroll labels, filled by getSections and null until then.
	 */
	private int[] sections;
	/**
	 * When true, getView builds a fresh row on every call, so changed preferences reach rows that
	 * would otherwise be recycled.
	 */
	private boolean forceRefresh;

	/**
	 * The list must not be empty, because the surah index is read from its first item.
	 */
	public AyatsListAdapter(Context context, int textViewResourceId, ArrayList<AyatPartV2> objects) {
		super(context, textViewResourceId, objects);
		this.objects = objects;
		this.context = context;
		this.currentSurah = objects.get(0).getSurahNumber();

		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		globalScope = new GlobalScope(context);
		isArabicSupported=globalScope.arabicSupported();
		forceRefresh=false;
	}

	/**
	 * The array needs at least five entries, in this order: Arabic text with hizb and juz,
	 * counter, transcription, Hindi translation, Bangla translation. Typefaces are applied only
	 * when a row is built, so this must be called before the rows are created.
	 */
	public void setTypeface(Typeface[] tabTypeface) {
		this.face = tabTypeface[0];
		this.faceTitle = tabTypeface[1];
		this.faceTranscription = tabTypeface[2];
		this.faceHindi = tabTypeface[3];
		this.faceBangla = tabTypeface[4];
	}

	/**
	 * The count comes from the stored surah length, not from objects.size(). For example, a length
	 * of "7" gives 8 rows, with row 0 as the extra leading row, except at index 8, which gets no
	 * extra row. getItem clamps positions past the end of the list.
	 */
	@Override
	public int getCount() {
		if (currentSurah == 8)
			return Integer.parseInt(globalScope.getSurahLength(currentSurah));

		return Integer.parseInt(globalScope.getSurahLength(currentSurah)) + 1;
	}

	/**
	 * Replaces only this adapter's own reference; getItem and getView read this list, while the
	 * list held by the superclass is left unchanged.
	 */
	public void setAyatParts(ArrayList<AyatPartV2> objects) {
		this.objects = objects;
		notifyDataSetChanged();
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
		boolean forceColum=prefs.getBoolean("forceVerticalLayout", isTablet);
		ViewHolder holder;

		// A row is rebuilt on tablets and when forceRefresh is set, so preference changes such as
		// layout, colours or spacing only reach phones through recycling when forceRefresh is
		// true.
		if ((view != null) && !isTablet && !forceRefresh) {
			holder = (ViewHolder) view.getTag();
		} else {
			
			// forceVerticalLayout defaults to the isTablet resource, so tablets use the column
			// layout unless the user turns it off.
			if(forceColum)
				view = LayoutInflater.from(context).inflate(R.layout.list_item_column,	null);
			else
				view = LayoutInflater.from(context).inflate(R.layout.list_item, null);
			
			holder = new ViewHolder();
			holder.parenthBg = (LinearLayout) view
					.findViewById(R.id.parenthesis_bg);
			holder.parenthLeft = (ImageView) view
					.findViewById(R.id.parenthesis_left);
			holder.parenthRight = (ImageView) view
					.findViewById(R.id.parenthesis_right);
			holder.counter = (TextView) view.findViewById(R.id.counter);
			holder.arabic = (TextView) view.findViewById(R.id.arabic);
			holder.translation = (TextView) view.findViewById(R.id.translation);
			holder.transcription = (TextView) view
					.findViewById(R.id.transcription);
			holder.juz = (TextView) view.findViewById(R.id.juz);
			holder.hizb = (TextView) view.findViewById(R.id.hizb);
			holder.llArabic = (LinearLayout) view.findViewById(R.id.llArabic);
			holder.llTranscrTransl = (LinearLayout) view
					.findViewById(R.id.llTranscrTransl);
			holder.llHizbJuz = (LinearLayout) view.findViewById(R.id.llHizbJuz);
			// Reset before the language checks so that it ends up true only when the current
			// language is "ur".
			displayTranslationInArabic = false;

			holder.arabic.setTypeface(face);
			holder.hizb.setTypeface(face);
			holder.juz.setTypeface(face);
			holder.counter.setTypeface(faceTitle);
			holder.transcription.setTypeface(faceTranscription);

			int arabicTxtSpacing = prefs.getInt("arabicTextSpacing", 2);


			float spacingMult;
			// Steps 0 to 20 map to a multiplier of 1.0 + 0.2 × step, and any other value falls
			// back to 1.0. The default step 2 gives 1.4.
			switch (arabicTxtSpacing) {
				case 0:spacingMult= 1.0f;break;
				case 1:spacingMult= 1.2f;break;
				case 2:spacingMult= 1.4f;break;
				case 3:spacingMult= 1.6f;break;
				case 4:spacingMult= 1.8f;break;
				case 5:spacingMult= 2.0f;break;
				case 6:spacingMult= 2.2f;break;
				case 7:spacingMult= 2.4f;break;
				case 8:spacingMult= 2.6f;break;
				case 9:spacingMult= 2.8f;break;
				case 10:spacingMult= 3.0f;break;
				case 11:spacingMult= 3.2f;break;
				case 12:spacingMult= 3.4f;break;
				case 13:spacingMult= 3.6f;break;
				case 14:spacingMult= 3.8f;break;
				case 15:spacingMult= 4.0f;break;
				case 16:spacingMult= 4.2f;break;
				case 17:spacingMult= 4.4f;break;
				case 18:spacingMult= 4.6f;break;
				case 19:spacingMult= 4.8f;break;
				case 20:spacingMult= 5.0f;break;
				default: spacingMult= 1.0f;
			}

			arabicColor = prefs.getInt("prefsArabicColorKey",context.getResources().getColor(R.color.arabicColor));
			transcriptColor = prefs.getInt("prefsTranscriptColorKey",context.getResources().getColor(R.color.transcriptColor));
			translatColor = prefs.getInt("prefsTranslationColorKey",context.getResources().getColor(R.color.translationColor));

			holder.arabic.setTextColor(arabicColor);
			holder.translation.setTextColor(translatColor);
			holder.transcription.setTextColor(transcriptColor);
			
			holder.arabic.setLineSpacing(1.0f, spacingMult);
			// Sizes are offsets from the textSize preference: the default of 3 gives 35 for Arabic
			// and 15 for translation and transcription.
			holder.arabic.setTextSize(prefs.getInt("textSize", 3) + 32);
			holder.translation.setTextSize(prefs.getInt("textSize", 3) + 12);
			holder.transcription.setTextSize(prefs.getInt("textSize", 3) + 12);
			
			if(prefs.getString("lang", "en").equals("hi"))
				holder.translation.setTypeface(faceHindi);
			
			if(prefs.getString("lang", "en").equals("bn"))
				holder.translation.setTypeface(faceBangla);
			
			if(prefs.getString("lang", "en").equals("ur")){
				// multiple languages can be added for explicit arabic display.
				holder.translation.setTypeface(face);
				displayTranslationInArabic = true;
			}
			
			view.setTag(holder);
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// Counter text: index 0 shows position+1. Index 8 also shows position+1 on every row.
		// Other surahs hide the counter on row 0 and label row n with n, so the leading row takes
		// no number.
		if (currentSurah == 0)
			holder.counter.setText(position + 1 + "");
		else {
			if (position == 0 && currentSurah != 8) {
				holder.parenthLeft.setVisibility(View.GONE);
				holder.counter.setVisibility(View.GONE);
				holder.parenthRight.setVisibility(View.GONE);
				holder.parenthBg.setVisibility(View.GONE);
			} else {
				holder.parenthLeft.setVisibility(View.VISIBLE);
				holder.counter.setVisibility(View.VISIBLE);
				holder.parenthRight.setVisibility(View.VISIBLE);
				holder.parenthBg.setVisibility(View.VISIBLE);
				if (currentSurah == 8)
					holder.counter.setText(position + 1 + "");
				else
					holder.counter.setText(position + "");
			}
		}
		
		// Applied again on every bind so that recycled rows, which skip the build block, still
		// follow the current text size.
		int textSize = prefs.getInt("textSize", 3);
		holder.arabic.setTextSize(textSize + 32);
		holder.translation.setTextSize(textSize + 12);
		holder.transcription.setTextSize(textSize + 12);
		
		int hbNumber;
		
		// A result above -1 means this verse carries a hizb marker, and the juz is derived from
		// that hizb. Positions past the end use the last list item, as getItem clamps them.
		hbNumber = globalScope.getHisbNumber(getItem(position).getSurahNumber(),
				getItem(position).getAyatNumber());
		
		if (hbNumber > -1) {
			int juz = globalScope.getJuzFromHisb(hbNumber);
			holder.llHizbJuz.setVisibility(View.VISIBLE);
			holder.juz.setText(String.format(
					context.getString(R.string.juz_indicator), juz + ""));
			holder.hizb.setText(String.format(context
					.getString(R.string.hizb_indicator), hbNumber + ""));
		} else {
			holder.llHizbJuz.setVisibility(View.GONE);
		}
		
		boolean translation = prefs.getBoolean("translation", true);
		boolean transcription = prefs.getBoolean("transcription", true);
		boolean arabic = prefs.getBoolean("arabic", true);

		if (translation) {
			// Urdu translation is drawn with the Arabic typeface, and it is reshaped when the
			// platform lacks Arabic support.
			if(displayTranslationInArabic)
				if (globalScope.arabicSupported())
					holder.translation.setText(getItem(position).getTranslationPart());
				else
					holder.translation.setText(ArabicUtilities.reshape(getItem(position).getTranslationPart()));
			else
				holder.translation.setText(getItem(position).getTranslationPart());
			holder.translation.setVisibility(View.VISIBLE);
		} else {
			holder.translation.setVisibility(View.GONE);
		}
		
		if (transcription) {
			holder.transcription.setText(Html.fromHtml(getItem(position)
					.getTranscriptionPart()), TextView.BufferType.SPANNABLE);
			holder.transcription.setVisibility(View.VISIBLE);
		} else {
			holder.transcription.setVisibility(View.GONE);
		}
		
		if (arabic) {
			if (isArabicSupported) {
				holder.arabic.setText(getItem(position).getArabicPart());
			} else {
				// Without platform Arabic support, the code points U+06D6 through U+06ED are
				// removed before the text is reshaped for display.
				String ar = getItem(position).getArabicPart();
				ar = ar.replace("\u06D6", "");
				ar = ar.replace("\u06D7", "");
				ar = ar.replace("\u06D8", "");
				ar = ar.replace("\u06D9", "");
				ar = ar.replace("\u06DA", "");
				ar = ar.replace("\u06DB", "");
				ar = ar.replace("\u06DC", "");
				ar = ar.replace("\u06DD", "");
				ar = ar.replace("\u06DE", "");
				ar = ar.replace("\u06DF", "");
				ar = ar.replace("\u06E0", "");
				ar = ar.replace("\u06E1", "");
				ar = ar.replace("\u06E2", "");
				ar = ar.replace("\u06E3", "");
				ar = ar.replace("\u06E4", "");
				ar = ar.replace("\u06E5", "");
				ar = ar.replace("\u06E6", "");
				ar = ar.replace("\u06E7", "");
				ar = ar.replace("\u06E8", "");
				ar = ar.replace("\u06E9", "");
				ar = ar.replace("\u06EA", "");
				ar = ar.replace("\u06EB", "");
				ar = ar.replace("\u06EC", "");
				ar = ar.replace("\u06ED", "");
				holder.arabic.setText(ArabicUtilities.reshape(ar));
			}
			holder.arabic.setVisibility(View.VISIBLE);
		} else {
			holder.arabic.setVisibility(View.GONE);

		}
		
		// The shared container for transcription and translation is hidden only when both of them
		// are off.
		if (!transcription && !translation)
			holder.llTranscrTransl.setVisibility(View.GONE);
		else
			holder.llTranscrTransl.setVisibility(View.VISIBLE);

		if (!arabic)
			holder.llArabic.setVisibility(View.GONE);
		else
			holder.llArabic.setVisibility(View.VISIBLE);

		// An ARGB colour with alpha 0x60, which replaces the transparent background set when the
		// row was built.
		view.setBackgroundColor(0x60ffffff);
		return view;
	}

	/**
	 * Positions at or past the end of the list return the last item. The row count can exceed the
	 * list size because of the extra leading row.
	 */
	@Override
	public AyatPartV2 getItem(int position) {
		if (objects.size() <= position) {
			return objects.get(objects.size() - 1);
		} else
			return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		public ImageView parenthLeft;
		public ImageView parenthRight;
		public LinearLayout parenthBg;
		public TextView arabic;
		TextView hizb;
		TextView juz;
		TextView counter;
		TextView translation;
		TextView transcription;
		int position;
		LinearLayout llArabic;
		LinearLayout llTranscrTransl;
		LinearLayout llHizbJuz;
	}

	/**
	 * Reads the table built by getSections; a section index outside that table throws.
	 */
	@Override
	public int getPositionForSection(int section) {
		return sections[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// The last section whose first row is at or before the position.
		int section = 0;
		// For example, with sections {1, 10, 20}, position 15 stops at section 1 and position 25
		// reaches section 2.
		while (section + 1 < sections.length && sections[section + 1] <= position)
			section++;
		return section;
	}

	/**
	 * Builds one label for position 1 and one for each multiple of ten below len, and records each
	 * label's number as its row position.
	 */
	@Override
	public Object[] getSections() {

		// len is the verse count: one less than the row count because of the leading row, and
		// lowered once more at index 8. For a surah of length 25 at another index, getCount is 26
		// and len is 25, which gives the labels "1", "10" and "20".
		int len = getCount() - 1;
		if (currentSurah == 8)
			len--;

		ArrayList<String> tab = new ArrayList<String>();
		tab.add("1");

		for (int i = 1; i < len; i++) {

			if (i % 10 == 0) {
				tab.add(i + "");
			}

		}

		String[] s = new String[tab.size()];

		sections = new int[tab.size()];

		for (int j = 0; j < s.length; j++) {
			s[j] = tab.get(j);
			sections[j] = Integer.parseInt(tab.get(j));
		}

		return s;

	}

}
