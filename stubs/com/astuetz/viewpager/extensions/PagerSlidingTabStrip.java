/*
 * Stand-in for com.astuetz.viewpager.extensions.PagerSlidingTabStrip, which no registry serves: a row
 * of the ViewPager's page titles, a tap on one selects its page, with a thin underline and a coloured
 * indicator under the current page that follows the scroll. Only the members the app calls.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends LinearLayout {

    private final Paint paint = new Paint();
    private ViewPager pager;
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int position = 0;
    private float offset = 0f;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int page, float pageOffset, int pixels) {
            position = page;
            offset = pageOffset;
            invalidate();
        }
    };

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Unlike the library, which checks for an adapter here and registers its own page listener on
     * the pager, this stub does neither; the indicator follows scrolling only if the caller adds
     * getPageListener() to the pager.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        notifyDataSetChanged();
    }

    public ViewPager.OnPageChangeListener getPageListener() {
        return pageListener;
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(v -> pager.setCurrentItem(page));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        position = pager.getCurrentItem();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getChildCount() <= position) {
            return;
        }
        float unit = getResources().getDisplayMetrics().density;
        int height = getHeight();
        paint.setColor(underlineColor);
        canvas.drawRect(0, height - unit, getWidth(), height, paint);
        View tab = getChildAt(position);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (offset > 0f && position + 1 < getChildCount()) {
            View next = getChildAt(position + 1);
            left += (next.getLeft() - left) * offset;
            right += (next.getRight() - right) * offset;
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - 3 * unit, right, height, paint);
    }
}
