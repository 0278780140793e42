/*
 * Holds two float values, index 0 and 1, drawn as circles on a track whose ends toX maps to mMin
 * and mMax. A down touch picks a thumb into mDragged. Each later move turns x back into a
 * whole-number value, clamps it and reports any change through onSeek until the up or cancel.
 */
package com.selvario.quran_alkareem.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb slider over [min, max]. Dragging moves the nearest thumb in whole steps, kept inside
 * the range and on its side of the other thumb.
 */
public class RangeSeekBar extends View
{

    public interface RangeSeekBarListener
    {
        /**
         * onCreate is called once per thumb with its current value when the listener is set;
         * onSeek is called on each change made by dragging.
         */
        void onCreate(int index, float value);

        void onSeek(int index, float value);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both thumbs start at 0.
     */
    private final float[] mValues = new float[2];
    private final float mRadius;
    private float mMin;
    private float mMax = 100;
    private int mDragged = -1;
    private RangeSeekBarListener mListener;

    public RangeSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setScaleRangeMin(float min)
    {
        mMin = min;
        invalidate();
    }

    public void setScaleRangeMax(float max)
    {
        mMax = max;
        invalidate();
    }

    public void setThumbValue(int index, float value)
    {
        // Clamped only against the range at call time; later range changes do not move the thumbs.
        mValues[index] = Math.max(mMin, Math.min(mMax, value));
        invalidate();
    }

    public float getThumbValue(int index)
    {
        return mValues[index];
    }

    public void setListener(RangeSeekBarListener listener)
    {
        mListener = listener;
        listener.onCreate(0, mValues[0]);
        listener.onCreate(1, mValues[1]);
    }

    private float span()
    {
        // One radius is kept free at each end so a thumb at min or max still fits inside the
        // padding.
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mRadius;
    }

    private float toX(float value)
    {
        float left = getPaddingLeft() + mRadius;
        // An empty or inverted range puts every value at the left end.
        return mMax > mMin ? left + (value - mMin) / (mMax - mMin) * span() : left;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int h = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x0 = toX(mValues[0]);
        float x1 = toX(mValues[1]);
        mPaint.setStrokeWidth(mRadius / 3);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(mMin), y, toX(mMax), y, mPaint);
        mPaint.setColor(0xFF33B5E5);
        canvas.drawLine(x0, y, x1, y, mPaint);
        canvas.drawCircle(x0, y, mRadius, mPaint);
        canvas.drawCircle(x1, y, mRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        float x = event.getX();
        if (action == MotionEvent.ACTION_DOWN)
        {
            float d0 = Math.abs(x - toX(mValues[0]));
            float d1 = Math.abs(x - toX(mValues[1]));
            // Overlapping thumbs go to thumb 0 for a touch left of them and to thumb 1 otherwise,
            // so the pair can be pulled apart either way.
            mDragged = d0 < d1 || (d0 == d1 && x < toX(mValues[0])) ? 0 : 1;
        }
        if (mDragged < 0 || action == MotionEvent.ACTION_CANCEL)
        {
            mDragged = -1;
            return true;
        }
        int i = mDragged;
        float span = span();
        // E.g. range 0..100, left padding 0, radius 12 and span 500: x 262 gives round(250 / 500 *
        // 100) = 50.
        float v = span > 0 ? Math.round(mMin + (x - getPaddingLeft() - mRadius) / span * (mMax - mMin)) : mMin;
        // Thumb 0 stays within [mMin, value 1] and thumb 1 within [value 0, mMax], so they can
        // meet but never cross.
        v = Math.max(i == 0 ? mMin : mValues[0], Math.min(i == 0 ? mValues[1] : mMax, v));
        // onSeek fires only when the rounded value actually changes, not on every move.
        if (v != mValues[i])
        {
            mValues[i] = v;
            invalidate();
            if (mListener != null)
                mListener.onSeek(i, v);
        }
        if (action == MotionEvent.ACTION_UP)
            mDragged = -1;
        return true;
    }
}
