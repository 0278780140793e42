/*
 * Builds the popup's rows on the fly: each addActionItem appends a TextView to mTrack. The row's
 * click handler reports its position and action id to the current listener, then dismisses the
 * window.
 */
package com.selvario.quran_alkareem.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup shown under (or above) an anchor view. Its content view is a LinearLayout with one
 * clickable row per item, in the order added; a tap reports the item and closes the popup.
 */
public class QuickAction
{

    /**
     * pos is the item's index in the order it was added; actionId is the id given to its
     * ActionItem.
     */
    public interface OnActionItemClickListener
    {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final LinearLayout mTrack;
    private final PopupWindow mWindow;
    private OnActionItemClickListener mListener;

    public QuickAction(Context context, int orientation)
    {
        mContext = context;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation);
        // Created focusable so the popup takes key and touch input while it is showing.
        mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(0xEE222222));
        // With a background drawable set, touches outside the popup close it.
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item)
    {
        // Read before addView, so the first item gets 0, the second 1 and so on.
        final int pos = mTrack.getChildCount();
        // Ten density-independent pixels converted to device pixels, e.g. 20 on a density-2
        // screen.
        int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
        TextView row = new TextView(mContext);
        row.setText(item.getTitle());
        row.setTextColor(Color.WHITE);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setCompoundDrawablePadding(pad);
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        row.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The listener is optional; the popup closes on a tap either way.
                if (mListener != null)
                    mListener.onItemClick(QuickAction.this, pos, item.getActionId());
                dismiss();
            }
        });
        mTrack.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener)
    {
        mListener = listener;
    }

    /**
     * Any non-zero style gives the platform's dialog animation; zero shows the popup unanimated.
     */
    public void setAnimStyle(int style)
    {
        mWindow.setAnimationStyle(style == 0 ? 0 : android.R.style.Animation_Dialog);
    }

    public void show(View anchor)
    {
        mWindow.showAsDropDown(anchor);
    }

    public void dismiss()
    {
        mWindow.dismiss();
    }
}
