// Stand-in for the device's MediaStore under Robolectric: a query lists the video files that are
// really on external storage (newest first) and the rows inserted, under the columns asked for.
package com.prirovik.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] VIDEO_ENDINGS = {".mp4", ".3gp", ".mkv", ".avi", ".flv", ".webm"};
    private final List<ContentValues> inserted = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Selection, selectionArgs and sortOrder are ignored here, unlike Android's MediaStore, which
     * filters and orders rows by them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Map<String, ContentValues> rows = new LinkedHashMap<>();
        if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            List<File> videos = new ArrayList<>();
            findVideos(Environment.getExternalStorageDirectory(), videos);
            videos.sort(Comparator.comparingLong(File::lastModified).reversed());
            for (File video : videos) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.MediaColumns.DATA, video.getAbsolutePath());
                row.put(MediaStore.MediaColumns.DISPLAY_NAME, video.getName());
                row.put(MediaStore.MediaColumns.DATE_ADDED, video.lastModified() / 1000);
                rows.put(video.getAbsolutePath(), row);
            }
        }
        for (ContentValues row : inserted) {
            if (uri.equals(Uri.parse(row.getAsString("uri"))) && !rows.containsKey(row.getAsString(MediaStore.MediaColumns.DATA))) {
                rows.put(row.getAsString(MediaStore.MediaColumns.DATA), row);
            }
        }
        if (projection == null) {
            projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_ADDED};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows.values()) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static void findVideos(File dir, List<File> videos) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                findVideos(file, videos);
            } else {
                for (String ending : VIDEO_ENDINGS) {
                    if (file.getName().toLowerCase().endsWith(ending)) {
                        videos.add(file);
                    }
                }
            }
        }
    }

    /**
     * Every uri gives a null type in this stub, whereas Android's MediaStore returns a MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("uri", uri.toString());
        inserted.add(row);
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    /**
     * Nothing is removed and 0 is returned, whereas Android's MediaStore deletes matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Nothing changes and 0 is returned, whereas Android's MediaStore updates matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
