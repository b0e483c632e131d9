package com.prirovik.videos.beans;

/**
 * A video file found on the device, with its thumbnail and the folder header it is listed under.
 */
public class LocalVideo {
    private String videoFilePath;
    private String thumbnail;
    /**
     * Position within its folder.
     */
    private int index;
    /**
     * Position of its folder in the list; equal ids share one header.
     */
    private long headerId;
    private int headerIcon;
    private String headerName;

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public void setVideoFilePath(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getHeaderId() {
        return headerId;
    }

    public void setHeaderId(long headerId) {
        this.headerId = headerId;
    }

    public int getHeaderIcon() {
        return headerIcon;
    }

    public void setHeaderIcon(int headerIcon) {
        this.headerIcon = headerIcon;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }
}
