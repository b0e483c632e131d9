/*
 * Robolectric tests of shared widgets and of the folder helper: the tab view, the three prompt
 * views, the title bar with its back button, and where ResourceManager puts video folders. Views
 * are built in code, given XML attributes through Robolectric's attribute-set builder where they
 * read them, and then driven by clicks and visibility changes.
 */
package com.prirovik.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovik.testing.Clips;
import com.prirovik.videos.exception.MediaMountedException;
import com.prirovik.videos.utils.ResourceManager;
import com.prirovik.videos.widgets.VideosBackTextTitleBar;
import com.prirovik.widgets.prompt.DataEmptyView;
import com.prirovik.widgets.prompt.LoadProgressView;
import com.prirovik.widgets.prompt.NetworkErrorView;
import com.prirovik.widgets.tab.TabFragment;
import com.prirovik.widgets.tab.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit makes a new test object for each test, so every test gets a freshly set-up plain
     * activity as the context for its views.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    static TabFragment tab(String title) {
        TabFragment fragment = new TabFragment();
        fragment.setTitle(title);
        return fragment;
    }

    @Test
    public void tabViewShowsTheTitlesMarksTheCurrentOneAndSwitchesOnATap() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TabView tabs = new TabView(host);
        host.setContentView(tabs);
        TabFragment second = tab("Two");
        // Index 1 makes the second tab current, which the pager's item and the selected indicator
        // child confirm below.
        tabs.addItems(host, new TabFragment[]{tab("One"), second}, 1);
        // Lets the work queued by addItems run, so the fragments are added before the checks.
        Clips.idle(50);

        ViewGroup indicator = tabs.findViewById(R.id.indicator);
        ViewPager pager = tabs.findViewById(R.id.pager);
        assertEquals("One", ((TextView) indicator.getChildAt(0)).getText().toString());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(indicator.getChildAt(1).isSelected());
        assertTrue(second.isAdded());

        // Tapping the first title moves both the pager and the selection to it.
        indicator.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(indicator.getChildAt(0).isSelected());
    }

    @Test
    public void promptsTakeTheirTextAndImageFromXmlStartHiddenAndReload() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.promptText, "Nothing here")
                .addAttribute(R.attr.promptImage, "@mipmap/other_header_icon")
                .build();
        // The empty view starts hidden; its image is child 0 and its text child 1, both taken from
        // the attributes.
        DataEmptyView empty = new DataEmptyView(activity, attrs);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Nothing here", ((TextView) empty.getChildAt(1)).getText().toString());
        assertNotNull(((ImageView) empty.getChildAt(0)).getDrawable());

        // With no attributes, the error view's reload button, child 2, still reads Reload, and its
        // listener receives the button itself.
        NetworkErrorView error = new NetworkErrorView(activity, Robolectric.buildAttributeSet().build());
        Button reload = (Button) error.getChildAt(2);
        assertEquals("Reload", reload.getText().toString());
        List<View> clicks = new ArrayList<>();
        error.setReloadButtonClickListener(clicks::add);
        reload.performClick();
        assertEquals(reload, clicks.get(0));

        LoadProgressView progress = new LoadProgressView(activity, Robolectric.buildAttributeSet().build());
        View wheel = progress.findViewById(R.id.widget_progress_wheel);
        // The wheel stays gone until the progress view is made visible; setVisibility on the view
        // shows the wheel too.
        assertEquals(View.GONE, wheel.getVisibility());
        progress.setVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        // Takes a string resource id from the app's R and shows its text in child 1.
        progress.setProgressText(com.prirovik.video.emoji.R.string.main_loading);
        assertEquals(activity.getString(com.prirovik.video.emoji.R.string.main_loading),
                ((TextView) progress.getChildAt(1)).getText().toString());
    }

    @Test
    public void theTitleBarShowsItsTextAndItsBackButtonCallsTheListener() {
        VideosBackTextTitleBar bar = new VideosBackTextTitleBar(activity);
        List<View> clicks = new ArrayList<>();
        bar.setBackClickListener(clicks::add);
        bar.setText("My videos");
        bar.setDividerVisibility(View.GONE);

        // The bar's ids live in com.prirovik.videos.R.
        bar.findViewById(com.prirovik.videos.R.id.back).performClick();
        assertEquals(1, clicks.size());
        assertEquals("My videos", bar.<TextView>findViewById(com.prirovik.videos.R.id.text).getText().toString());
        assertEquals(View.GONE, bar.findViewById(com.prirovik.videos.R.id.divider).getVisibility());
    }

    @Test
    public void videoFoldersLieUnderDcimMusicVideoHiddenFromTheGallery() {
        // The empty middle name adds no folder level, giving DCIM/MusicVideo/record/thumbs, and
        // the call also leaves a .nomedia file there.
        File dir = ResourceManager.getVideoDir("record", "", "thumbs");
        File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MusicVideo");
        assertEquals(new File(base, "record/thumbs"), dir);
        assertTrue(new File(dir, ".nomedia").isFile());
        // For /sdcard/DCIM/Camera/clip.mp4 the thumbnail is clip.mp4.jpg under
        // MusicVideo/recordThumb, not beside the video in Camera.
        assertEquals(new File(base, "recordThumb/clip.mp4.jpg").getPath(),
                ResourceManager.getThumbnailFilepath("/sdcard/DCIM/Camera/clip.mp4"));

        // Once storage reads as unmounted, getVideoDir must throw MediaMountedException; reaching
        // the next line fails the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            ResourceManager.getVideoDir();
            throw new AssertionError("no MediaMountedException");
        } catch (MediaMountedException expected) {
        }
    }
}
