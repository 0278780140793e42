// Small replacement for android-viewpagerextensions' scrolling tab strip: one tab per pager page, a tap moves the pager.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class ScrollingTabsView extends HorizontalScrollView {
    private final LinearLayout tabs;
    private TabsAdapter adapter;
    private ViewPager pager;

    public ScrollingTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabs = new LinearLayout(context);
        addView(tabs);
    }

    public void setAdapter(TabsAdapter adapter) {
        this.adapter = adapter;
        initTabs();
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        initTabs();
    }

    public void onPageSelected(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++)
            tabs.getChildAt(i).setSelected(i == position);
        View tab = tabs.getChildAt(position);
        if (tab != null)
            scrollTo(tab.getLeft() + (tab.getWidth() - getWidth()) / 2, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && pager != null)
            onPageSelected(pager.getCurrentItem());
    }

    private void initTabs() {
        tabs.removeAllViews();
        if (adapter == null || pager == null || pager.getAdapter() == null)
            return;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            View tab = adapter.getView(i);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabs.addView(tab);
        }
        onPageSelected(pager.getCurrentItem());
    }
}
