/*
 * Implements every SourcePlus.SourceListener callback as a no-op, so a subclass overrides only the
 * events it needs, as LocalVideosPresenter does with onDataChanged.
 */
package com.prirovik.videos.models;

import com.prirovik.videos.source.plusplus.SourcePlus;

public class LocalVideosListener implements SourcePlus.SourceListener {
    @Override
    public void onLoading(SourcePlus source) {

    }

    @Override
    public void onDataGot(SourcePlus source) {

    }

    @Override
    public void onError(SourcePlus source, Object error) {

    }

    @Override
    public void onDataChanged(SourcePlus source) {

    }
}
