package com.prirovik.canvasencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * An H.264 encoder fed through an input Surface, its output muxed into an MP4 file. Frames drawn
 * on the surface take the presentation times handed to writeFrame, in the order they were drawn.
 */
public class VideoEncoderCore2 {
	private static final String TAG = "VideoEncoderCore2";
	private static final String MIME_TYPE = "video/avc";
	private static final int IFRAME_INTERVAL = 1;
	private static final int TIMEOUT_USEC = 10000;

	private Surface mInputSurface;
	private MediaMuxer mMuxer;
	private MediaCodec mEncoder;
	private MediaCodec.BufferInfo mBufferInfo;
	private int mTrackIndex;
	private boolean mMuxerStarted;
	private final ArrayDeque<Long> mPendingPtsUs = new ArrayDeque<>();

	public VideoEncoderCore2(int width, int height, int bitRate, File outputFile, int frameRate)
			throws IOException {
		mBufferInfo = new MediaCodec.BufferInfo();

		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

		mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
		mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mInputSurface = mEncoder.createInputSurface();
		mEncoder.start();

		// The muxer starts only when the encoder reports its output format, in drainEncoder.
		mMuxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		mTrackIndex = -1;
		mMuxerStarted = false;
	}

	public Surface getInputSurface() {
		return mInputSurface;
	}

	/**
	 * Gives the frame just posted to the input surface its presentation time, then muxes what the
	 * encoder has ready.
	 */
	public void writeFrame(long ptsUs) {
		mPendingPtsUs.add(ptsUs);
		drainEncoder(false);
	}

	public void release() {
		if (mEncoder != null) {
			mEncoder.stop();
			mEncoder.release();
			mEncoder = null;
		}
		if (mInputSurface != null) {
			mInputSurface.release();
			mInputSurface = null;
		}
		if (mMuxer != null) {
			if (mMuxerStarted) {
				mMuxer.stop();
			}
			mMuxer.release();
			mMuxer = null;
		}
	}

	/**
	 * Moves everything the encoder has produced into the muxer. With endOfStream the input is
	 * closed first, and this returns only once the encoder has delivered its last buffer.
	 */
	public void drainEncoder(boolean endOfStream) {
		if (endOfStream) {
			mEncoder.signalEndOfInputStream();
		}

		ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
		while (true) {
			int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream) {
					break;
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				encoderOutputBuffers = mEncoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				if (mMuxerStarted) {
					throw new RuntimeException("format changed twice");
				}
				MediaFormat newFormat = mEncoder.getOutputFormat();
				mTrackIndex = mMuxer.addTrack(newFormat);
				mMuxer.start();
				mMuxerStarted = true;
			} else if (encoderStatus < 0) {
				Log.w(TAG, "unexpected result from dequeueOutputBuffer: " + encoderStatus);
			} else {
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config went to the muxer with the output format.
					mBufferInfo.size = 0;
				}

				if (mBufferInfo.size != 0) {
					if (!mMuxerStarted) {
						throw new RuntimeException("muxer hasn't started");
					}
					Long ptsUs = mPendingPtsUs.poll();
					if (ptsUs != null) {
						mBufferInfo.presentationTimeUs = ptsUs;
					}
					encodedData.position(mBufferInfo.offset);
					encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
					mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
				}

				mEncoder.releaseOutputBuffer(encoderStatus, false);

				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;
				}
			}
		}
	}
}
