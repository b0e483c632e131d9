/*
 * Encodes frames drawn into one reusable ARGB bitmap into an mp4 through a native encoder handle.
 * Callers draw into getFrameBitmap, then call writeFrame with the frame's duration. The first call
 * prepares the encoder with that bitmap, its size and a qmin and qmax pair looked up by bits per
 * pixel in a static table; later calls pass only the duration. release completes the file once and
 * clears the handle.
 */
package com.brilano.video.medialib;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;

/**
 * @brief This call can convert image frames to mp4 video codec.
 */
public class FrameToMp4Ex {
    /**
     * Keys are whole bits per pixel from 2 to 12; each pair holds qmax first and qmin second.
     */
    public static final HashMap<Integer, Pair<Integer, Integer>> bitrateMap;

    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");
        bitrateMap = new HashMap<>();
        bitrateMap.put(2, new Pair<>(31,11));
        bitrateMap.put(3, new Pair<>(30,11));
        bitrateMap.put(4, new Pair<>(29,10));
        bitrateMap.put(5, new Pair<>(28,10));
        bitrateMap.put(6, new Pair<>(27,9));
        bitrateMap.put(7, new Pair<>(26,9));
        bitrateMap.put(8, new Pair<>(25,8));
        bitrateMap.put(9, new Pair<>(24,8));
        bitrateMap.put(10, new Pair<>(23,7));
        bitrateMap.put(11, new Pair<>(22,7));
        bitrateMap.put(12, new Pair<>(21,7));
    }

    public static final int TIME_BASE = 1000000;
    private int bitrate;
    private long ptr;
    private String output;

    private Bitmap bitmap;

    private int width;
    private int height;

    public FrameToMp4Ex(String output, int width, int height, int bitrate) {
        this.output = output;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public Bitmap getFrameBitmap() {
        if (bitmap == null) {
            // Created once at the constructor's size and reused for every frame, so callers
            // overwrite its pixels between writes.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    public void writeFrame(int timeDurationInMicroSeconds) {
        if (ptr == 0) {
            prepare(getFrameBitmap());
        }
        // No bitmap is passed here; the encoder received the shared bitmap when it was prepared.
        writeFrame(ptr, timeDurationInMicroSeconds, TIME_BASE);
    }


    public void release() {
        if (ptr != 0) {
            long temp = ptr;
            ptr = 0;
            complete(temp);
        }
    }

    private void prepare(Bitmap bitmap) {
        int frameWidth = bitmap.getWidth();
        int frameHeight = bitmap.getHeight();
        if (bitrate == 0) {
            // bitrate not set, use the qmax and qmin for 5 bits per pixel
            Pair<Integer, Integer> pair = bitrateMap.get(5);
            // With no bitrate the key 5 pair is used and the bitrate passed on is width x height x
            // 5, e.g. 1280 x 720 gives 4608000.
            ptr = prepare(bitmap, output, frameWidth, frameHeight, pair.second, pair.first, frameWidth * frameHeight * 5);
        } else {
            // look up qmax and qmin by bits per pixel
            int val = bitrate / (frameWidth * frameHeight);
            Pair<Integer, Integer> pair = bitrateMap.get(val);
            if (pair == null) {
                // Under 2 takes the key 2 pair, and over 12 the key 12 pair.
                pair = bitrateMap.get(val < 2 ? 2 : 12);
            }
            int qmax = pair.first;
            int qmin = pair.second;
            Log.i("FrameToMp4Ex", "prepare max " + qmax + " min " + qmin + " number " + val);
            ptr = prepare(bitmap, output, frameWidth, frameHeight, qmin, qmax, bitrate);
        }
    }

    public void exception(int error) {
        // Turns a native error code into an FFMPEGException carrying that code.
        throw new FFMPEGException("frame to mp4 error", error);
    }

    private native void writeFrame(long ptr, int duration, int timeBase);

    private native void complete(long ptr);

    private native long prepare(Bitmap bitmap, String output, int width, int height, int qmin, int qmax, int bitrate);
}
