/*
 * Abstracts a canvas-to-video encoder: callers lock a canvas, draw, unlock it, write the frame,
 * then end writing and release.
 */
package com.prirovik.canvasencoder;

import android.graphics.Canvas;

public interface CanvasEncoder {

	public Canvas lockCanvas();

	public void unlockCanvas(Canvas canvas);

	public void release();

	public void writeFrame(long timeTick, int delay);

	public void endWrite();
}
