package com.prirovik.widgets.tab;

import android.support.v4.app.Fragment;

/**
 * A page of a TabView; its title names its tab.
 */
public class TabFragment extends Fragment {
    private CharSequence title;

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }
}
