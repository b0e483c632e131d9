/*
 * Callbacks telling a view that local video loading started, then finished with its list.
 */
package com.prirovik.videos.views;

import com.prirovik.videos.beans.LocalVideo;

import java.util.List;

public interface ILocalVideosView {
    void onLoadStart();
    void onLoadFinish(List<LocalVideo> videos);
}
