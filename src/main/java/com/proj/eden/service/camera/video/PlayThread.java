/*
 * Runs an H.264 MediaCodec decoder on its own thread, taking frames from the frame_video source of
 * the given CmdCallBack and rendering the decoded output straight to the Surface. createDeCodec
 * sizes and starts the codec from playType, and run then loops feeding input buffers and releasing
 * output buffers until setThreadLive(false) clears bLive. Frames are dropped until one matches
 * playType with flags equal to 1, and after that every frame is fed. The fields pause,
 * bStartDecoder and bsend are public so other threads can read or set them; bsend becomes true
 * once the first frame has been rendered.
 */
package com.proj.eden.service.camera.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.bean.Frame;
import com.utils.CmdCallBack;
import com.utils.CommandBody;

import java.nio.ByteBuffer;

public class PlayThread extends Thread {
	private MediaCodec decoder;

	private String video = "video/avc"; // H.264 Advanced Video

	private String audio = "audio/mp4a-latm";

	private String TAG ="PlayThread";

	public boolean pause = false;

	private Surface surface;

	private CmdCallBack device;

	/**
	 * Volatile, so a stop request from another thread is seen by the loop.
	 */
	private volatile boolean bLive = true;
	
	private int playType;

	/**
	 * Set by the first matching key frame; together with bStartDecoder it decides whether frames
	 * reach the codec.
	 */
	boolean bStartSend = false;

	public boolean bStartDecoder = false;

	public boolean bsend = false;
	
	private int width;
	
	private int height;

	public PlayThread(Surface surface, CmdCallBack device,int playType) {
		this.surface = surface;
		this.device = device;
		this.playType = playType;
	}

	public void setThreadLive(boolean live) {
		bLive = live;
	}

	@Override
	public void run() {
		Log.d(TAG, "decoder threadrun into");
		try {
			createDeCodec();
		} catch (Exception e1) {
			Log.e(TAG, "createDeCodec() error!!!");
			e1.printStackTrace();
			return;
		}
		ByteBuffer[] inputBuffers;
		try{
			 inputBuffers = decoder.getInputBuffers();
		     decoder.getOutputBuffers();
		}catch (Exception e) {
			Log.e(TAG, "decoder.getInputBuffers()getOutputBuffers  error!!!");
			e.printStackTrace();
			if (decoder != null) {
				decoder.release();
			}
			return;
		}
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		// bLive starts true, so a setThreadLive(false) made at any time ends the loop.
		Log.d(TAG, "will into while()--blive:" + bLive);
		// While bIsFill is false the loop keeps its current inputBufferIndex rather than dequeuing
		// another, so an input buffer that was claimed but not filled is used on a later pass.
		boolean bIsFill = true;
		int inputBufferIndex = -1;
		while (bLive) {
			if (pause) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			if (bIsFill) {
				// Waits up to 50 ms (50000 microseconds) for a free input buffer.
				inputBufferIndex = decoder.dequeueInputBuffer(50000);//获取输入buffer的index
				if (inputBufferIndex < 0) {
					// 当前输入buff全部递交到解码器中，并且没有更多数据加入
					continue;
				}
			}

			if (inputBufferIndex >= 0) {

				Frame frame = device.frame_video.poll();
				if (frame == null) {
					bIsFill = false;//当前输入buffer还有
					continue;
				} else {
					final byte[] bframe = frame.getFrameBuffer();
					int flags = frame.getFrameHeader().flags;

					// Example: with playType 1, a frame of type 2, or one whose flags are 0, is
					// dropped and bIsFill stays false, so the same input buffer waits for the next
					// frame.
					if ((bStartDecoder == false) && (frame.getFrame_type() == playType) && (flags == 1)) {// 从摄像机出来的buffer的type和开始播放相同 并且拿到I帧
						bStartSend = true;
					}
					// 开始解码
					if (bStartSend && (flags & 1) == 1) {
						bStartDecoder = true;
						Log.v(TAG," ||||||-----------------start decoder frame");
					}
					if (bStartDecoder) {// 开始送显
						bIsFill = true;
						ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
						inputBuffer.clear();

						inputBuffer.put(bframe, 0, bframe.length);
						// Every frame is queued with presentation time 0 and no flags.
						decoder.queueInputBuffer(inputBufferIndex, 0, bframe.length, 0, 0);
					} else {
						bIsFill = false;
					}
				}

			}
			// -3 is the value of INFO_OUTPUT_BUFFERS_CHANGED, so when dequeueOutputBuffer throws,
			// the switch only logs and the loop goes on.
			int outputBufferIndex = -3;
			try {
				outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 50000);
			} catch (Exception e) {
				Log.e(TAG, "decoder.dequeueOutputBuffer() error!!!");
			}

			switch (outputBufferIndex) {// outputBufferIndex:解码后的帧
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				Log.d(TAG, "----------- INFO_OUTPUT_BUFFERS_CHANGED");
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				Log.d(TAG, "------------ INFO_OUTPUT_FORMAT_CHANGED ");
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			default:
				// Passing true renders this buffer to the Surface given to configure.
				decoder.releaseOutputBuffer(outputBufferIndex, true);
				bsend = true;
				Log.v(TAG, "------------ 释放解码出的帧buffer，并且进行surface render  ");
				break;

			}
		}

		// Reached only when the loop ends; the early returns above skip stop.
		decoder.stop();
		decoder.release();
		Log.d(TAG, "decoder threadrun  release and out");
	}

	private void createDeCodec() {
		try {
			
			Log.d(TAG, "createDeCodec() into");
			int viewRect;
			// playType 1 selects picture rect 1 and any other value selects rect 2; its right and
			// bottom become the codec's width and height.
			switch (playType) {
			case 1:
				viewRect = 1;
				break;

			default:
				viewRect = 2;
				break;
			}
			width = CommandBody.GET_PIC_RECT(viewRect).right;
			height = CommandBody.GET_PIC_RECT(viewRect).bottom;
			// 关键功能：请求解码格式，这里只请求解编码的video
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(video, width, height);
			decoder = MediaCodec.createDecoderByType(video);//需要编码的数据格式:MediaFormat.MIMETYPE_VIDEO_AVC
			//如果是编码器（encode）,则该参数指定视频或音频的编码格式。
			// 如果是解码器（decode）, mediaFormat该参数最基础的要求是解码数据格式，即你要对什么格式的数据进行编码.
			decoder.configure(mediaFormat, surface, null, 0);//mediaFormat用于数据编码的Format，这里是video
			decoder.start();
			Log.d(TAG, "decoder.start() createDeCodec() out ");
		} catch (Exception e) {
			// Failures are only logged. run's catch around getInputBuffers then ends the thread,
			// releasing the decoder if one was created.
			Log.e(TAG, "decoder.start() createDeCodec() error ");
		}

	}

}
