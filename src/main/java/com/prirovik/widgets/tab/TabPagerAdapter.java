/*
 * Serves a fixed array of TabFragment pages to a ViewPager, taking the page count from the array's
 * length and each page title from its fragment.
 */
package com.prirovik.widgets.tab;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final TabFragment[] items;

    public TabPagerAdapter(FragmentManager fm, TabFragment[] items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // The position must lie within the array.
        return items[position];
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items[position].getTitle();
    }
}
