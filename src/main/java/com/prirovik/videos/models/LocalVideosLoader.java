/*
 * Scans the device's external video store newest first and returns the .mp4 videos as one list
 * grouped by parent folder name. Each accepted row must name a non-empty, existing, readable file;
 * it is given a thumbnail path (generated when absent), its position in its folder, a header id,
 * an icon and the folder name. The folder named after the app and Camera are seeded so their
 * groups lead; other folders follow in the order their newest video appears. All disk and media
 * work runs on the calling thread.
 */
package com.prirovik.videos.models;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.prirovik.videos.R;
import com.prirovik.videos.beans.LocalVideo;
import com.prirovik.videos.utils.ResourceManager;
import com.brilano.video.medialib.MediaApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalVideosLoader {

    public ArrayList<LocalVideo> load(Context context){

        // Folder name to its videos; folderOrderList keeps the insertion order, which the map
        // lacks.
        HashMap<String, ArrayList<LocalVideo>> localVideosMap = new HashMap<>();
        ArrayList<String> folderOrderList = new ArrayList<>();

        String appName = context.getString(R.string.app_name);
        // Seeded even when empty so these two groups keep header ids 0 and 1; an empty group adds
        // nothing to the result.
        localVideosMap.put(appName, new ArrayList<LocalVideo>());
        localVideosMap.put("Camera", new ArrayList<LocalVideo>());
        folderOrderList.add(appName);
        folderOrderList.add("Camera");

        String [] projection = new String [] {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED};
        String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";

        Cursor cursor = null;

        // Any exception ends the scan early; the videos grouped so far are still returned.
        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int videoFilePathIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    String videoFilePath = cursor.getString(videoFilePathIndex);
                    if (TextUtils.isEmpty(videoFilePath))
                        continue;

                    File videoFile = new File(videoFilePath);
                    if (!videoFile.exists() || !videoFile.canRead() || videoFile.length() <=0 )
                        continue;

                    int displayNameIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                    String displayName = cursor.getString(displayNameIndex);
                    if (!isSupported(displayName))
                        continue;

                    LocalVideo localVideo = new LocalVideo();
                    localVideo.setVideoFilePath(videoFilePath);

                    String thumbnail = loadThumbnail(localVideo);
                    localVideo.setThumbnail(thumbnail);

                    // Grouping uses only the last directory name, so same-named folders in
                    // different places share one group.
                    String currentVideoDir = videoFile.getParentFile().getName();

                    ArrayList<LocalVideo> localVideos = localVideosMap.get(currentVideoDir);
                    if (localVideos == null){
                        localVideosMap.put(currentVideoDir, new ArrayList<LocalVideo>());
                        localVideos = localVideosMap.get(currentVideoDir);

                        folderOrderList.add(currentVideoDir);
                    }

                    localVideo.setIndex(localVideos.size());
                    // Example: rows from Download, Camera, Download give the order [app, Camera,
                    // Download]; both Download videos get header id 2 and indexes 0 and 1.
                    localVideo.setHeaderId(folderOrderList.indexOf(currentVideoDir));
                    localVideos.add(localVideo);

                    if (TextUtils.equals(appName, currentVideoDir)){
                        localVideo.setHeaderIcon(R.mipmap.app_header_icon);
                    } else if (TextUtils.equals("WhatsApp Video", currentVideoDir)){
                        localVideo.setHeaderIcon(R.mipmap.share_whatsapp);
                    } else if (TextUtils.equals("Instagram", currentVideoDir)){
                        localVideo.setHeaderIcon(R.mipmap.share_instagram);
                    } else {
                        localVideo.setHeaderIcon(R.mipmap.other_header_icon);
                    }
                    localVideo.setHeaderName(currentVideoDir);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }

        ArrayList<LocalVideo> localVideos = new ArrayList<>();
        // Flattening in folder order keeps each group's videos adjacent, which the header ids rely
        // on.
        for (String folderName : folderOrderList){
            localVideos.addAll(localVideosMap.get(folderName));
        }

        return localVideos;
    }

    private String loadThumbnail(LocalVideo localVideo){

        // The thumbnail location is derived from the video path by ResourceManager, so a file made
        // by an earlier scan is reused.
        String thumbnailFilepath = ResourceManager.getThumbnailFilepath(localVideo.getVideoFilePath());
        File thumb = new File(thumbnailFilepath);
        if (!thumb.exists()){
            thumb.getParentFile().mkdirs();
            MediaApi api = new MediaApi();
            api.getVideoThumb(localVideo.getVideoFilePath(), thumbnailFilepath);
        }

        return thumbnailFilepath;
    }

    private boolean isSupported(String displayName){
        if (TextUtils.isEmpty(displayName))
            return false;

        String format = null;
        // Takes the text from the last dot and lowercases it: "Clip.MP4" gives ".mp4" and passes,
        // while "a.mp4.tmp" gives ".tmp" and "clip" with no dot gives null, both rejected.
        int dot = displayName.lastIndexOf(".");
        if (dot >= 0 && dot <= displayName.length()){
            format = displayName.substring(dot, displayName.length()).toLowerCase();
        }
        if (TextUtils.isEmpty(format))
            return false;

        if (format.endsWith(".mp4")){
            return true;
        }

        return  false;
    }
}
