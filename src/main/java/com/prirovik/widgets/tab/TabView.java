/*
 * Vertical layout holding a tab indicator over a ViewPager, both inflated from one layout
 * resource. addItems builds a fragment adapter from the activity's support fragment manager, keeps
 * every page alive off screen and binds the indicator to the pager at the chosen index.
 */
package com.prirovik.widgets.tab;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.prirovik.widgets.R;

public class TabView extends LinearLayout {

    private ViewPager pager;
    private TabPagerIndicator indicator;

    private TabPagerAdapter adapter;

    public TabView(Context context) {
        super(context);
        init();
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.widget_tab_view, this);

        indicator = (TabPagerIndicator) findViewById(R.id.indicator);
        pager = (ViewPager) findViewById(R.id.pager);
    }

    public void addItems(FragmentActivity activity, TabFragment[] items, int currentIndex) {
        // Null or empty input returns early and leaves any earlier adapter in place.
        if (activity == null || items == null || items.length <= 0) {
            return;
        }

        adapter = new TabPagerAdapter(activity.getSupportFragmentManager(), items);
        pager.setAdapter(adapter);
        // The limit equals the page count, so every tab fragment stays created once loaded.
        pager.setOffscreenPageLimit(items.length);
        indicator.setViewPager(pager, currentIndex);
    }

    public void setIndicatorVisibility(int visibility) {
        indicator.setVisibility(visibility);
    }

}
