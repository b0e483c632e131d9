/*
 * Draws frames onto the input Surface taken from VideoEncoderCore2, so posting a canvas hands
 * pixels to the encoder directly. writeFrame passes only the time tick to the core and ignores the
 * delay, and endWrite drains the core with its end flag set.
 */
package com.prirovik.canvasencoder;

import android.graphics.Canvas;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public class FastCanvasEncoder implements CanvasEncoder {

	private VideoEncoderCore2 core;
	private Surface surface;

	public FastCanvasEncoder(String outputFile, int width, int height,
			int bitRate, int frameRate) throws IOException {
		core = new VideoEncoderCore2(width, height, bitRate, new File(
				outputFile), frameRate);
		surface = core.getInputSurface();
	}

	@Override
	public Canvas lockCanvas() {
		// A null dirty rectangle locks the whole surface, so each frame must be fully redrawn.
		return surface.lockCanvas(null);
	}

	@Override
	public void unlockCanvas(Canvas canvas) {
		surface.unlockCanvasAndPost(canvas);
	}

	@Override
	public void release() {
		core.release();
	}

	@Override
	public void writeFrame(long timeTick, int delay) {
		core.writeFrame(timeTick);
	}

	@Override
	public void endWrite() {
		core.drainEncoder(true);
	}

}
