/*
 * Replaces the platform fast scroller with its own index: setFastScrollEnabled only sets a flag.
 * sections() returns labels only when that flag is on and the adapter is a SectionIndexer with at
 * least one section. draw paints those labels in equal slices of a 24 dp strip at the right.
 * onTouchEvent turns a gesture begun in that strip into setSelection calls.
 */
package com.selvario.quran_alkareem.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The surah page's list. Fast scroll is an index bar along the right edge drawn from the adapter's
 * sections (a SectionIndexer); touching a label jumps to getPositionForSection of that section.
 */
public class IndexableListView extends ListView
{
    private boolean mIndexEnabled;
    private boolean mIndexing;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled)
    {
        mIndexEnabled = enabled;
        // super is not called, so the platform's own fast-scroll thumb stays off.
        invalidate();
    }

    private Object[] sections()
    {
        ListAdapter adapter = getAdapter();
        if (!mIndexEnabled || !(adapter instanceof SectionIndexer))
            return null;
        Object[] sections = ((SectionIndexer) adapter).getSections();
        return sections == null || sections.length == 0 ? null : sections;
    }

    private float barWidth()
    {
        return 24 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        Object[] sections = sections();
        if (sections == null)
            return;
        // Each label is centred in its slice: with height 1000 and 20 sections step is 50, and
        // label 3 has its baseline at 150 + (50 + textSize) / 2.
        float step = (float) getHeight() / sections.length;
        float x = getWidth() - barWidth() / 2;
        for (int i = 0; i < sections.length; i++)
            canvas.drawText(String.valueOf(sections[i]), x, step * i + (step + mPaint.getTextSize()) / 2, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        Object[] sections = sections();
        if (sections != null)
        {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN)
                mIndexing = ev.getX() >= getWidth() - barWidth();
            if (mIndexing)
            {
                // An up or cancel still applies its own position before the gesture ends.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    mIndexing = false;
                // E.g. y 730 in a 1000 px view with 20 sections gives section 14; the clamp covers
                // drags above the top or below the bottom.
                int section = (int) (ev.getY() * sections.length / getHeight());
                section = Math.max(0, Math.min(sections.length - 1, section));
                setSelection(((SectionIndexer) getAdapter()).getPositionForSection(section));
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
