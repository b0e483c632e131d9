/*
 * Draws every frame into the one Bitmap that FrameToMp4Ex exposes, attaching it to a single reused
 * Canvas on lock and detaching it on unlock. writeFrame passes only the delay to FrameToMp4Ex,
 * ignoring the time tick, and endWrite writes one more call with a delay of -1.
 */
package com.prirovik.canvasencoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.brilano.video.medialib.FrameToMp4Ex;

import java.io.File;

public class SlowCanvasEncoder implements CanvasEncoder {

	int bitrate;
	int frameRate;
	int width;
	int height;
	File output;
	FrameToMp4Ex frameToMp4;
	Bitmap bitmap;
	private final Canvas canvas;

	public SlowCanvasEncoder(String outputFile, int width, int height,
			int bitRate, int frameRate) {
		this.width = width;
		this.height = height;
		this.bitrate = bitRate;
		this.output = new File(outputFile);
		this.frameRate = frameRate;
		canvas = new Canvas();

		this.frameToMp4 = new FrameToMp4Ex(outputFile, width, height, bitRate);
		// Fetched once, so every frame overwrites this same bitmap and the previous frame's pixels
		// remain until drawn over.
		this.bitmap = frameToMp4.getFrameBitmap();
	}

	@Override
	public Canvas lockCanvas() {
		canvas.setBitmap(bitmap);
		return canvas;
	}

	@Override
	public void unlockCanvas(Canvas canvas) {
		// Clears the bitmap on whatever canvas is passed in, which only undoes lockCanvas if it is
		// the canvas lockCanvas returned.
		canvas.setBitmap(null);
	}

	@Override
	public void release() {
		frameToMp4.release();
	}

	@Override
	public void writeFrame(long timeTick, int delay) {
		frameToMp4.writeFrame(delay);
	}

	@Override
	public void endWrite() {
		frameToMp4.writeFrame(-1);
	}

}
