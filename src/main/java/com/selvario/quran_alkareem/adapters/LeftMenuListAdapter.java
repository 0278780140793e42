/*
 * Backs the side menu: each label in the given list becomes a row with an icon and, at fixed
 * positions, a section heading. The constructor picks each icon once by comparing the label with
 * localized strings, so an icon follows the label text, not its position. getView then reads the
 * stored icon and heading for the row's index.
 */
package com.selvario.quran_alkareem.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvario.quran_alkareem.R;

import java.util.ArrayList;

public class LeftMenuListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> tabList;
    /**
     * Section headings keyed by row index; indexes without an entry have no heading.
     */
    private SparseArray<String> sections;
    private Drawable[] imgSrc;

    public LeftMenuListAdapter(Context ctx, ArrayList<String> tList) {
        context = ctx;
        tabList = tList;

        // One slot per label; a label matching none of the strings below keeps a null slot, which
        // getView passes to setImageDrawable, so that row shows no image.
        imgSrc = new Drawable[tList.size()];

        for (int j = 0; j < imgSrc.length; j++) {
            if (tabList.get(j).equals(context.getString(R.string.pref_menu))) {
                imgSrc[j] = context.getResources().getDrawable(android.R.drawable.ic_menu_manage);
            } else if (tabList.get(j).equals(context.getString(R.string.bookmarks))) {
                imgSrc[j] = context.getResources().getDrawable(android.R.drawable.btn_star);
            } else if (tabList.get(j).equals(context.getString(R.string.audio))) {
                imgSrc[j] = context.getResources().getDrawable(android.R.drawable.ic_media_play);
            } else if (tabList.get(j).equals(context.getString(R.string.search))) {
                imgSrc[j] = context.getResources().getDrawable(android.R.drawable.ic_menu_search);
            } else if (tabList.get(j).equals(context.getString(R.string.quick_access))) {
                imgSrc[j] = context.getResources().getDrawable(R.drawable.quickacess);
            } else if (tabList.get(j).equals(context.getString(R.string.contact_menu))) {
                imgSrc[j] = context.getResources().getDrawable(android.R.drawable.ic_menu_send);
            } else if (tabList.get(j).equals(context.getString(R.string.otherapps_menu))) {
                imgSrc[j] = context.getResources().getDrawable(R.drawable.seal);
            } else if (tabList.get(j).equals(context.getString(R.string.info_menu))) {
                imgSrc[j] = context.getResources().getDrawable(android.R.drawable.ic_menu_info_details);
            } else if (tabList.get(j).equals(context.getString(R.string.facebook))) {
                imgSrc[j] = context.getResources().getDrawable(android.R.drawable.ic_menu_share);
            }
        }

        // Headings sit at indexes 0 and 5 whatever the labels are, so adding or reordering items
        // before index 5 changes which item carries the second heading.
        sections = new SparseArray<>(2);
        sections.put(0, context.getString(R.string.tools));
        sections.put(5, context.getString(R.string.misc));
    }

    @Override
    public int getCount() {
        return tabList.size();
    }

    @Override
    public Object getItem(int i) {
        return tabList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.left_menu_list_item, viewGroup, false);
        }


        // SparseArray.get returns null for indexes without a heading, which hides the separator;
        // setting GONE explicitly also clears a heading left on a recycled row.
        String sec = sections.get(i);
        TextView labelSection = v.findViewById(R.id.separator);
        if (sec != null) {
            labelSection.setVisibility(View.VISIBLE);
            labelSection.setText(sec);
        } else {
            labelSection.setVisibility(View.GONE);
        }

        TextView label = v.findViewById(R.id.txtLeftMenuItem);
        label.setText(tabList.get(i));
        ImageView img = v.findViewById(R.id.imgLeftMenuItem);
        img.setImageDrawable(imgSrc[i]);

        return v;
    }
}
