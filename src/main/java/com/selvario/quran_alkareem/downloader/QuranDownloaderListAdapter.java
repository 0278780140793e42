/*
 * Lists the suras held in the static QuranDownloader.SURAS_DLD list as downloader rows. Each row
 * shows how many of the sura's files are present out of the expected total, is colored by
 * progress, and shows its checked state. filesCount is indexed by sura number minus one, so rows
 * still find their counts after filterView narrows the shared list. The constructor fills that
 * list on first use and unchecks every sura. getSelectedSurasCount and getFilesCount read the
 * checked flags to size a download, while filterView swaps the list for a subset and refreshes the
 * view.
 */
package com.selvario.quran_alkareem.downloader;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.Sura;

import java.util.ArrayList;

public class QuranDownloaderListAdapter extends BaseAdapter
{
    private Context context;
    private Integer[] filesCount;

    private GlobalScope globalScope;

    public QuranDownloaderListAdapter(Context context, Integer [] filesCount)
    {
        super();
        this.context=context;
        this.filesCount=filesCount;

        globalScope =new GlobalScope(this.context);

        // The list is static, so it is loaded once and kept across adapter instances; the loop
        // below still clears every selection each time an adapter is built.
        if(QuranDownloader.SURAS_DLD ==null)
            QuranDownloader.SURAS_DLD = globalScope.getSuras();

        for(Sura sura: QuranDownloader.SURAS_DLD)
            sura.setChecked(false);

    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<Sura> suras = QuranDownloader.SURAS_DLD;
        // A new row is inflated on every call and convertView is not reused, so each row reflects
        // the current Sura state.
        View rowView = inflater.inflate(R.layout.quran_downloader_list_item, parent, false);
        CheckedTextView suraName = (CheckedTextView) rowView.findViewById(R.id.title);
        TextView textView = (TextView) rowView.findViewById(R.id.label);

        // Indexed by sura number, not position: after filtering, position 0 may be sura 9, whose
        // count sits at filesCount[8].
        int count = filesCount[Integer.parseInt(suras.get(position).getSuraNumber())-1];
        int ayatsNumber = Integer.parseInt(suras.get(position).getAyatsNumber());

        //Suppression de la ligne Bismillah à la sourate 9
        if(suras.get(position).getSuraNumber().equals("9")) ayatsNumber--;

        suraName.setText(suras.get(position).getSuraNumber()+" - "+suras.get(position).getTranslName());

        //Donnée affichée
        textView.setText(count+"/"+(ayatsNumber+1));

        // Orange when partly downloaded, green when count reaches the total shown, red when nothing
        // is there.
        if(count>0 && count<=ayatsNumber)
        {
            textView.setTextColor(Color.parseColor("#FF9900"));
        }
        else if(count>ayatsNumber)
        {
            textView.setTextColor(Color.parseColor("#006600"));
        }
        else
        {
            textView.setTextColor(Color.RED);
        }

        //Etat de selection

        if(suras.get(position).isChecked()) suraName.setChecked(true);
        else suraName.setChecked(false);

        return rowView;
    }

    @Override
    public int getCount() {

        return QuranDownloader.SURAS_DLD.size();
    }

    @Override
    public Object getItem(int position) {
        return QuranDownloader.SURAS_DLD.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    public int getSelectedSurasCount()
    {
        int cpt = 0;

        for(Sura s : QuranDownloader.SURAS_DLD)
            if(s.isChecked())
                cpt++;

        return cpt;
    }

    /**
     * Sums the files still missing over the checked suras; a checked 7-ayat sura with 3 files
     * present adds 8 - 3 = 5.
     */
    public int getFilesCount()
    {
        ArrayList<Sura> suras = QuranDownloader.SURAS_DLD;

        int total=0;

        for(int i=0 ; i<suras.size() ; i++)
        {
            if(suras.get(i).isChecked())
            {
                int count = filesCount[Integer.parseInt(suras.get(i).getSuraNumber())-1];
                int ayatsNumber = Integer.parseInt(suras.get(i).getAyatsNumber())+1;

                //Suppression de la ligne Bismillah à la sourate 9
                if(suras.get(i).getSuraNumber().equals("9")) ayatsNumber--;

                total+=ayatsNumber-count;
            }
        }

        return total;
    }

    public void filterView(int type)
    {
        // Starts from a full list from GlobalScope; index i of filesCount matches entry i of that
        // list, which is sura i + 1.
        QuranDownloader.SURAS_DLD = globalScope.getSuras();
        ArrayList<Sura> suras_tmp = new ArrayList<Sura>();

        // Type 0 shows all suras and clears their checks, 1 keeps suras with any file, 2 those
        // with none, and 3 the partial ones; any other value leaves the list empty.
        if(type==0)
        {
            suras_tmp = globalScope.getSuras();
            for(Sura sura : QuranDownloader.SURAS_DLD)
                sura.setChecked(false);
        }

        if(type==1)
            for(int i=0 ; i<filesCount.length ; i++)
                if(filesCount[i]>0)
                    suras_tmp.add(QuranDownloader.SURAS_DLD.get(i));

        if(type==2)
            for(int i=0 ; i<filesCount.length ; i++)
                if(filesCount[i]==0)
                    suras_tmp.add(QuranDownloader.SURAS_DLD.get(i));

        if(type==3)
            for(int i=0 ; i<filesCount.length ; i++)
            {
                int count = Integer.parseInt(QuranDownloader.SURAS_DLD.get(i).getAyatsNumber());
                // Partial: some but not all of the count + 1 files (count for At-Tawba, no basmala),
                // as the orange rows in getView.
                if(filesCount[i]>0 && filesCount[i]<(i==8 ? count : count+1))
                    suras_tmp.add(QuranDownloader.SURAS_DLD.get(i));
            }

        // Replacing the shared list makes getCount, getItem and getView all read the filtered set.
        QuranDownloader.SURAS_DLD = suras_tmp;
        notifyDataSetChanged();

    }

}
