package com.selvario.quran_alkareem.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The surah page's list; its fast scroller takes the sections of the adapter (a SectionIndexer).
 */
public class IndexableListView extends ListView
{

    public IndexableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
