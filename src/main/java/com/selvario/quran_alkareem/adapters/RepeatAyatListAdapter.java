/*
 * Keeps a first-in, first-out playlist of Ayats ranges for repeated playback and shows it in a
 * swipe-to-dismiss list with undo rows. addAyat appends ranges and dequeueAyats takes them from
 * the head. The remove(int) override updates an optional tab title with the remaining count, and
 * dequeueAll sets that count to zero. Each row shows a start and end reference, the two ayat
 * strings and the repeat count.
 */
package com.selvario.quran_alkareem.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvario.quran_alkareem.R;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;

import java.util.ArrayList;

public class RepeatAyatListAdapter extends ArrayAdapter<RepeatAyatListAdapter.Ayats> implements UndoAdapter {

    public int currentSurah = -1;
    private Context context;
    private TextView tabTitle;

    public RepeatAyatListAdapter(Context context, ArrayList<Ayats> ayats, TextView tabTitleTxt) {
        super(ayats);
        this.context = context;
        tabTitle = tabTitleTxt;
        // The title is set from the initial list size at once, so it is right before any removal.
        refreshTabTitle(ayats.size());
    }

    public void addAyat(int surah, int start, int end, String startAyat, String endAyat, int repeatTime) {
        Ayats ayat = new Ayats(surah, start, end, startAyat, endAyat, repeatTime);
        this.add(ayat);
    }

    /**
     * Returns null on an empty list; otherwise it takes index 0 and removes it through the
     * remove(int) override, which also updates the title.
     */
    public Ayats dequeueAyats() {
        Ayats ayat;
        if (this.getCount() <= 0) {
            ayat = null;
        } else {
            ayat = getItem(0);
            this.remove(0);
        }
        return ayat;
    }

    // empties the whole list
    public void dequeueAll(){
        // The title is zeroed up front; the loop below removes items by object, which is a
        // different overload from the remove(int) override further down.
        refreshTabTitle(0);

        if(this.getCount()<=0){
            //nothing to do
        }else{
            // Runs from the last index down, so each removal leaves the indexes still to visit
            // unchanged.
            for(int i = this.getCount()-1;i>=0;i--){
                this.remove(this.getItem(i));
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ayats does not override hashCode, so the id is identity-based: it stays the same for one
        // object while that object remains listed, as hasStableIds promises, and normally differs
        // for two ranges with equal fields.
        return getItem(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Ayats remove(int index) {
        Ayats ayat = super.remove(index);
        refreshTabTitle(this.getCount());
        return ayat;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.repeat_ayat_dialog_list_item,
                    parent, false);
        }

        TextView debut = v.findViewById(R.id.repeat_ref1);
        TextView fin = v.findViewById(R.id.repeat_ref2);
        TextView debutAyat = v.findViewById(R.id.repeat_ayat1);
        TextView finAyat = v.findViewById(R.id.repeat_ayat2);
        TextView repeatOccurence = v.findViewById(R.id.repeat_ayat_occurence);

        if (this.getCount() > 0) {
            Ayats ayat = this.getItem(position);
            // Surahs 0 and 8 show start and end one higher than stored, while other surahs show
            // them as stored: a start of 4 shows "5" for surah 0 but "4" for surah 2.
            if (ayat.getSurah() != 0 && ayat.getSurah() != 8) {
                debut.setText("" + ayat.getStart());
                fin.setText("" + ayat.getEnd());
            } else {
                debut.setText("" + (ayat.getStart() + 1));
                fin.setText("" + (ayat.getEnd() + 1));
            }
            debutAyat.setText(ayat.getStartAyat());
            finAyat.setText(ayat.getEndAyat());
            // The stored value is shown plus one, so a repeat time of 2 displays as "(3x)".
            repeatOccurence.setText("(" + (ayat.getRepeatTime() + 1) + "x)");
        }

        return v;
    }

    /**
     * Inner, non-static value class for one queued range, so each instance holds a reference to
     * its enclosing adapter.
     */
    public class Ayats {
        private int surah;
        private int start;
        private int end;
        private String startAyat;
        private String endAyat;
        private int repeatTime;

        public Ayats(int surah, int start, int end, String startAyat, String endAyat, int repeatTime) {
            this.surah = surah;
            this.start = start;
            this.end = end;
            this.startAyat = startAyat;
            this.endAyat = endAyat;
            this.repeatTime = repeatTime;
        }

        public String getEndAyat() {
            return endAyat;
        }

        public void setEndAyat(String endAyat) {
            this.endAyat = endAyat;
        }

        public String getStartAyat() {
            return startAyat;
        }

        public void setStartAyat(String startAyat) {
            this.startAyat = startAyat;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public int getRepeatTime() {
            return repeatTime;
        }

        public void setRepeatTime(int repeatTime) {
            this.repeatTime = repeatTime;
        }

        public int getSurah() {
            return surah;
        }

        public void setSurah(int surah) {
            this.surah = surah;
        }
    }

    private void refreshTabTitle(int count) {
        if(tabTitle!=null) {
            // A null title view is skipped; with count 3 the text becomes the localized playlist
            // label followed by " (3)".
            tabTitle.setText(context.getString(R.string.playlist) + " (" + count + ")");
        }
    }

    @NonNull
    @Override
    public View getUndoView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The undo row is inflated only when the list supplies no view to reuse.
            view = LayoutInflater.from(context).inflate(R.layout.undo_row, parent, false);
        }
        return view;
    }

    @NonNull
    @Override
    public View getUndoClickView(@NonNull View view) {
        // Returns the button inside the view built by getUndoView; the undo_row layout must
        // contain this id.
        return view.findViewById(R.id.undo_row_undobutton);
    }
}
