/*
 * Connects a LocalVideosSource to an ILocalVideosView: it registers itself as the source's
 * listener, signals the view before each reload, and passes the source's list to the view whenever
 * the source reports a data change.
 */
package com.prirovik.videos.presenter;

import android.content.Context;

import com.prirovik.videos.models.LocalVideosListener;
import com.prirovik.videos.models.LocalVideosSource;
import com.prirovik.videos.source.plusplus.SourcePlus;
import com.prirovik.videos.views.ILocalVideosView;

public class LocalVideosPresenter extends LocalVideosListener implements ILocalVideosPresenter {

    private LocalVideosSource localVideosSource;
    private ILocalVideosView localVideosView;

    public LocalVideosPresenter(Context context, ILocalVideosView localVideosView){
        this.localVideosView = localVideosView;
        this.localVideosSource = new LocalVideosSource(context);
        localVideosSource.registerSourceListener(this);
    }

    @Override
    public void doLoadLocalVideos() {
        localVideosView.onLoadStart();
        localVideosSource.reload();
    }

    @Override
    public void release() {
        localVideosSource.release();
    }

    @Override
    public void onDataChanged(SourcePlus source) {
        // Fires after each delivered batch and each swap or reset while registered; the view
        // receives a copy, never the source's own list.
        localVideosView.onLoadFinish(localVideosSource.getLists());
    }
}
