/*
 * Lists bookmarked verses with their surah, verse number and note, and lets the user delete a
 * bookmark or edit and share its note. Every change is written back by passing the whole list to
 * globalScope.saveFavorite. The adapter and its superclass share one list, so removals and sorts
 * change what the list shows. The notes dialog records its position, surah, verse and editor in
 * fields. getSavedState copies them out, and setSavedState reopens the dialog from them after a
 * configuration change. Saving or cancelling the dialog clears them through resetSavedState.
 */
package com.selvario.quran_alkareem.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.AyatPartV2;
import com.selvario.quran_alkareem.utils.SavedState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 
 * Bookmarks (favorites) list adapter.
 */
public class BookmarksListAdapter extends ArrayAdapter<AyatPartV2> {

	private GlobalScope globalScope;
	private Context context;
	private EditText currentEditText;
	private Dialog notesDialog;
	private ArrayList<AyatPartV2> ayatParts;
	private int currentPos;
	private int currentSura;
	private int currentAyat;
	private boolean dialogShowed;

	public BookmarksListAdapter(Context context, ArrayList<AyatPartV2> ayatParts) {

		super(context, 0, ayatParts);
		this.context = context;
		this.ayatParts = ayatParts;
		this.currentPos = -1;
		this.currentSura = -1;
		this.currentAyat = -1;
		this.dialogShowed = false;

		globalScope = new GlobalScope(context);
	}

	public void sortBookmarksByOrder() {
		Collections.sort(ayatParts);
	}

	public void sortBookmarksByDate() {
		// Sorts oldest first, and bookmarks with the same date go in ascending verse-number order.
		Collections.sort(ayatParts, new AyatDateComparator());
	}

	private class AyatDateComparator implements Comparator<AyatPartV2> {
		@Override
		public int compare(AyatPartV2 ayatPart1, AyatPartV2 ayatPart2) {

			long date1 = ayatPart1.getAddedDate();
			long date2 = ayatPart2.getAddedDate();
		
			if (date1 > date2)
				return 1;
			else if (date1 < date2)
				return -1;
			else {
				int ayat1 = ayatPart1.getAyatNumber();
				int ayat2 = ayatPart2.getAyatNumber();
				if (ayat1 > ayat2)
					return 1;
				else if (ayat1 < ayat2)
					return -1;
				else
					return 0;
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;

		if (view == null) {

			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.bookmarks_list_item, null);
			holder = new ViewHolder();
			holder.suraTxt = (TextView) view.findViewById(R.id.bookmarks_sura);
			holder.ayatTxt = (TextView) view.findViewById(R.id.bookmarks_ayat);
			holder.marqueeTxt = (TextView) view
					.findViewById(R.id.marqueeText);
			holder.expand = (ImageView) view
					.findViewById(R.id.bookmarks_expander);

			holder.delete = (ImageView) view
					.findViewById(R.id.bookmarks_delete);
			holder.notes = (ImageView) view.findViewById(R.id.bookmarks_note);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Surah indexes are stored from 0, so the label adds one. For indexes 0 and 8 the stored
		// verse number is also raised by one: stored (0, 0) shows as "1 * name" and "verse 1".
		int sura = ayatParts.get(position).getSurahNumber();
		int ayat = ayatParts.get(position).getAyatNumber();
		
		if (sura == 0 || sura==8)
			ayat++;
		
		holder.suraTxt.setText(sura + 1 + " * " + globalScope.getSurahName(sura));
		holder.ayatTxt.setText(context.getString(R.string.verse) + " " + ayat);
		
		holder.marqueeTxt.setText(ayatParts.get(position).getNotes());

		// A new listener is attached on every bind, so it always captures the position of this
		// row's current item.
		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.delete) + "?")
						.setMessage(
								context.getString(R.string.bookmarks_are_you_sure))
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										Toast.makeText(
												context,
												context.getString(R.string.bookmark_deleted),
												Toast.LENGTH_SHORT).show();
										// Removes at the position captured when the row was bound,
										// then saves the shortened list.
										ayatParts.remove(position);
										notifyDataSetChanged();
										globalScope
												.saveFavorite(ayatParts);

									}
								})
						.setNegativeButton(context.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Dismiss is wrapped because it can throw
										// IllegalArgumentException if the dialog's window is no
										// longer attached, and that error is only logged.
										try {
											dialog.dismiss();
										} catch (IllegalArgumentException e) {
											Log.e("", "view not found");
										}
									}

								}).show();
			}
		});

		holder.notes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The values are read when the button is clicked, so edits made since the row was
				// bound are picked up.
				int ayatNum = ayatParts.get(position).getAyatNumber();
				int sura = ayatParts.get(position).getSurahNumber();
				String text = ayatParts.get(position).getNotes();

				showNoteDialog(position, sura, ayatNum, text);
			}
		});


		return view;
	}
	
	/**
	 * The ayatNum passed in is the stored number. For surahs 0 and 8 it is incremented here only
	 * for display; currentAyat keeps the stored number.
	 */
	public void showNoteDialog(final int position, final int sura, int ayatNum, String text) {
		
		// A new dialog is created on each call and replaces the previous reference. closeDialog
		// dismisses only the most recent one.
		notesDialog = new Dialog(context);
		notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		notesDialog.setContentView(R.layout.notes_dialog);
		notesDialog.setCanceledOnTouchOutside(true);

		// For example, sura 1 with ayatNum 5 gives "surah 2 (name) verse 5", while sura 0 with
		// ayatNum 0 gives verse 1.
		String txtTitle = context.getString(R.string.surah) + " " + (sura+1)
				+ " (" + globalScope.getSurahName(sura) + ")";
		
		if (sura == 0 || sura==8)
			ayatNum++;
		
		txtTitle += " " + context.getString(R.string.verse) + " " + ayatNum;

		TextView suraTitle = (TextView) notesDialog.findViewById(R.id.notes_surah);
		final EditText editText = (EditText) notesDialog.findViewById(R.id.notes_text);
		Button save = (Button) notesDialog.findViewById(R.id.notes_save);
		ImageView clear = (ImageView) notesDialog.findViewById(R.id.notes_clear);
		ImageView share = (ImageView) notesDialog.findViewById(R.id.notes_share);

		suraTitle.setText(txtTitle);
		editText.setText(text);

		save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The note is stored in memory first. The saved state is cleared before the list
				// is saved and refreshed, so a later getSavedState no longer records an open
				// dialog.
				ayatParts.get(position).setNotes(editText.getText().toString());
				try {
					notesDialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e("", "view not found");
				}
				resetSavedState();
				dialogShowed = false;
				globalScope.saveFavorite(ayatParts);
				notifyDataSetChanged();

			}
		});

		clear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				editText.setText("");
			}
		});
		// Holds the stored verse number for the share lookup; the share title shifts it for
		// surahs 0 and 8.
		final int storedAyatNum = ayatParts.get(position).getAyatNumber();
		final int currentSurah=sura;
		
		share.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The verse is fetched again so the shared text holds its Arabic, transcription
				// and translation, followed by the note as it currently stands in the editor.
				AyatPartV2 ayat = globalScope.getAyat(currentSurah, storedAyatNum);
				
				int sura = ayat.getSurahNumber();
				int ayatNum = storedAyatNum;
				
				String txt = ayat.getArabicPart() + "\n\n"
						+ Html.fromHtml(ayat.getTranscriptionPart()) + "\n\n"
						+ ayat.getTranslationPart();
				String txtTitle = context.getString(R.string.notes) + ":"
						+ context.getString(R.string.surah) + " " + (sura+1)
						+ " (" + globalScope.getSurahName(sura) + ")";
				if (sura == 0 || sura==8) {

					ayatNum++;
				}
				
				txtTitle += " " + context.getString(R.string.verse) + " "
						+ ayatNum;
				txt += "\n\n" + editText.getText();

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, txt);
				share.putExtra(Intent.EXTRA_SUBJECT, txtTitle);

				context.startActivity(Intent.createChooser(share, context
						.getResources().getString(R.string.share_title)));

			}
		});

		// Copies the window attributes and stretches the dialog to fill the screen in both
		// directions.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(notesDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		notesDialog.getWindow().setAttributes(lp);
		notesDialog.show();
		
		// Recorded so getSavedState can rebuild the open dialog after a configuration change.
		this.currentAyat = storedAyatNum;
		this.currentSura = sura;
		this.currentEditText = editText;
		this.currentPos = position;
		this.dialogShowed = true;
		
		// Fires on back or on a touch outside the dialog, and clears the recorded state without
		// saving the note.
		notesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				resetSavedState();
				
			}
		});
	}
	
	/**
	 * Fills the given object and returns it; null is passed straight back. The note text is copied
	 * only while an editor is recorded, so it is left untouched after a reset.
	 */
	public SavedState getSavedState(SavedState s) {
		if (s != null) {
			s.setBookmark_ayat(currentAyat);
			s.setBookmark_surah(currentSura);
			s.setBookmark_position(currentPos);
			s.setBookmark_dialogShowed(dialogShowed);
			if (currentEditText != null)
				s.setBookmark_text(currentEditText.getText().toString());
		}
		return s;
	}
	
	/**
	 * Reopens the note dialog only if one was open when the state was saved. showNoteDialog
	 * applies the surah 0 and 8 display increment to the saved, stored ayat number.
	 */
	public void setSavedState(SavedState s) {
		if (s != null) {
			int sura=s.getBookmark_surah();
			int ayatNum=s.getBookmark_ayat();
			String text=s.getBookmark_text();
			int position=s.getBookmark_position();
			dialogShowed=s.isBookmark_dialogShowed();
			if(dialogShowed)
				showNoteDialog(position, sura, ayatNum, text);
		}
	}
	
	/**
	 * Returns every field to its "no dialog" value: -1 for the indexes, null for the editor, false
	 * for dialogShowed.
	 */
	public void resetSavedState() {
		this.currentAyat = -1;
		this.currentSura = -1;
		this.currentEditText = null;
		this.currentPos = -1;
		this.dialogShowed = false;
		Log.e("", "bookmark state reset");
	}
	
	public boolean isShowingDialog() {
		return dialogShowed;
	}
	
	/**
	 * Only the dialog window is dismissed. dialogShowed and the recorded fields stay as they are,
	 * so a getSavedState call after this still reports the dialog as open and lets it be restored.
	 */
	public void closeDialog() {
		if (notesDialog != null) {
			try {
				notesDialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e("", "view not found");
			}
			notesDialog = null;
		}
	}

	private static class ViewHolder {

		public TextView suraTxt;
		public TextView ayatTxt;
		public TextView marqueeTxt;
		public ImageView expand;
		public ImageView delete;
		public ImageView notes;

	}
}
