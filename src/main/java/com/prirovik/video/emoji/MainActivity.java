/*
 * Lists the device's videos in a grid with folder headers and opens a tapped one in
 * EditorActivity. The presenter does the loading and drives this screen back through onLoadStart
 * and onLoadFinish, which switch between the progress view, the grid and the empty-data view; the
 * presenter is released when the activity is destroyed.
 */
package com.prirovik.video.emoji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.prirovik.videos.adapters.LocalVideosGridAdapter;
import com.prirovik.videos.beans.LocalVideo;
import com.prirovik.videos.presenter.LocalVideosPresenter;
import com.prirovik.videos.views.ILocalVideosView;
import com.prirovik.widgets.prompt.DataEmptyView;
import com.prirovik.widgets.prompt.LoadProgressView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

/**
 * The launcher: the device's videos by folder. A tap opens the video in the editor.
 */
public class MainActivity extends Activity implements ILocalVideosView {

    private LocalVideosPresenter presenter;
    private LocalVideosGridAdapter adapter;
    private LoadProgressView loadProgressView;
    private DataEmptyView dataEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadProgressView = (LoadProgressView) findViewById(R.id.main_load_progress_view);
        dataEmptyView = (DataEmptyView) findViewById(R.id.main_data_empty_view);

        adapter = new LocalVideosGridAdapter(this);
        StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) findViewById(R.id.main_videos_grid_view);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, EditorActivity.class);
                // The editor receives only the file path, under the "videoPath" extra; position
                // indexes the adapter's current items.
                intent.putExtra("videoPath", adapter.getItem(position).getVideoFilePath());
                startActivity(intent);
            }
        });

        presenter = new LocalVideosPresenter(this, this);
        // Loading starts only once the grid, the adapter and both prompt views are in place, since
        // the callbacks use all of them.
        presenter.doLoadLocalVideos();
    }

    @Override
    public void onLoadStart() {
        // A reload hides an empty view left over from the last result while the progress view
        // shows.
        dataEmptyView.setVisibility(View.GONE);
        loadProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinish(List<LocalVideo> videos) {
        loadProgressView.setVisibility(View.GONE);
        adapter.setData(videos);
        // The grid gets the list either way; the empty view shows only when that list has no
        // items.
        dataEmptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The presenter is released first, while the views it reports to still exist.
        presenter.release();
        super.onDestroy();
    }
}
