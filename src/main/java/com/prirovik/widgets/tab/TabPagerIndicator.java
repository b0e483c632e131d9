/*
 * Builds one equal-width title view per page of the pager's adapter and keeps their selected state
 * in step with the current page both ways: a tap on a title moves the pager, and any page change,
 * by swipe or tap, reselects the titles.
 */
package com.prirovik.widgets.tab;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirovik.widgets.R;

/**
 * A row of tab titles over a ViewPager: the current page's title is marked, and a tap on a title
 * shows its page.
 */
public class TabPagerIndicator extends LinearLayout {
    private ViewPager pager;

    public TabPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The pager must already have its adapter; each call drops the old titles and builds them
     * again.
     */
    public void setViewPager(ViewPager viewPager, int currentIndex) {
        pager = viewPager;
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(getResources().getColorStateList(R.color.tab_text_color));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the row evenly, so three tabs each take a third.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentItem(position);
            }
        });
        pager.setCurrentItem(currentIndex);
        // Marked directly as well, because the pager does not report a selection when currentIndex
        // is already its page.
        setCurrentItem(currentIndex);
    }

    private void setCurrentItem(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
