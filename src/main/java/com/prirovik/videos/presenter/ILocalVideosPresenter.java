/*
 * Contract for a presenter that loads local videos and releases its source.
 */
package com.prirovik.videos.presenter;

public interface ILocalVideosPresenter {

    void doLoadLocalVideos();

    void release();
}
