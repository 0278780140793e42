/*
 * Lays out two children found by id: a sidebar pinned at the left and a content view covering the
 * full width, shifted right by the sidebar's measured width while mOpened is true. Opening,
 * closing and toggling all go through slide. It flips mOpened, shows or hides the sidebar, plays a
 * 250 ms slide on the content and requests a layout so onLayout applies the new offset. The
 * listener hears each state change and may claim a touch on the content while the sidebar is open.
 */
package com.selvario.quran_alkareem.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import com.selvario.quran_alkareem.R;

/**
 * Sidebar container: the sidebar child sits at the left under the content child, which slides
 * right by the sidebar's width when opened. Both must be direct children.
 */
public class AnimationLayout extends ViewGroup
{

    public interface Listener
    {
        void onSidebarOpened();

        void onSidebarClosed();

        boolean onContentTouchedWhenOpening();
    }

    private View mSidebar;
    private View mContent;
    private Listener mListener;
    private boolean mOpened;

    public AnimationLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Both ids are required, since onMeasure and onLayout use these two views without null
        // checks.
        mSidebar = findViewById(R.id.animation_layout_sidebar);
        mContent = findViewById(R.id.animation_layout_content);
        mSidebar.setVisibility(INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        int exactH = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        // The sidebar takes its width from its own layout params within this layout's width; both
        // children get the full height.
        mSidebar.measure(getChildMeasureSpec(widthMeasureSpec, 0, mSidebar.getLayoutParams().width), exactH);
        mContent.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), exactH);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // E.g. a 200 px sidebar in a 480 px layout puts the open content at 200..680, partly past
        // the right edge.
        int offset = mOpened ? mSidebar.getMeasuredWidth() : 0;
        mSidebar.layout(0, 0, mSidebar.getMeasuredWidth(), b - t);
        mContent.layout(offset, 0, offset + r - l, b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Only a down touch right of the sidebar while open, and only when the listener agrees, is
        // taken from the children.
        return mOpened && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= mSidebar.getWidth()
                && mListener != null && mListener.onContentTouchedWhenOpening();
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    public boolean isOpening()
    {
        return mOpened;
    }

    public void toggleSidebar()
    {
        slide(!mOpened);
    }

    public void openSidebar()
    {
        slide(true);
    }

    public void closeSidebar()
    {
        slide(false);
    }

    private void slide(boolean open)
    {
        // Repeat calls in the same state do nothing and do not notify the listener.
        if (mOpened == open)
            return;
        mOpened = open;
        int w = mSidebar.getMeasuredWidth();
        mSidebar.setVisibility(open ? VISIBLE : INVISIBLE);
        // The layout jumps at once, so the animation starts the content at its old place: opening
        // from -w relative to the new offset, closing from +w relative to 0.
        TranslateAnimation anim = new TranslateAnimation(open ? -w : w, 0, 0, 0);
        anim.setDuration(250);
        mContent.startAnimation(anim);
        requestLayout();
        // Listeners are told when the slide starts, not when the animation ends.
        if (mListener == null)
            return;
        if (open)
            mListener.onSidebarOpened();
        else
            mListener.onSidebarClosed();
    }
}
