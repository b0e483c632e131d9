/*
 * Wraps a native video conversion routine. The static block loads both native libraries when the
 * class initializes, before any convert call.
 */
package com.brilano.video.medialib;

public class Mp4Convertor {

    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");
    }
    
    /**
     * 视频文件转码
     *
     * @param pSrcFileName  视频源文件路径
     * @param pDestFileName 转码后的文件路径
     */
    public int convert(String pSrcFileName, String pDestFileName) {
        // Uses output format 0 and a duration of -1.
        return convert(pSrcFileName, pDestFileName, 0, -1);
    }

    public native int convert(String srcFileName, String pDestFileName, int outputFormat, double duration);
}
