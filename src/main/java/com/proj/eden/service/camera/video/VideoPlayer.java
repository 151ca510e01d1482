/*
 * Connects a TextureView's SurfaceTexture to a PlayThread. startPlay wraps the texture in a
 * Surface and starts a decoder thread, and stop or the texture's destruction ends that thread. On
 * destruction the thread is joined before its Surface is released, so the codec has stopped before
 * the Surface goes away. Returning false leaves release of the SurfaceTexture to its owner.
 */
package com.proj.eden.service.camera.video;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.utils.CmdCallBack;

public class VideoPlayer implements TextureView.SurfaceTextureListener {
	SurfaceTexture surface;
	CmdCallBack callBack;
	PlayThread mPlayer;
	private Surface mSurface;

	public VideoPlayer(SurfaceTexture surfaceTexture, CmdCallBack callBack) {
		this.surface = surfaceTexture;
		this.callBack = callBack;
	}

	public void startPlay(int playType) {
		if (surface == null) {
			return;
		}
		Surface _surface = new Surface(this.surface);
		mSurface = _surface;
		mPlayer = new PlayThread(_surface, callBack,playType);
		mPlayer.start();
	}

	/**
	 * Only signals the thread to end; it neither waits nor releases the Surface, which happens in
	 * onSurfaceTextureDestroyed.
	 */
	public void stop() {
		if (mPlayer == null)
			return;
		mPlayer.setThreadLive(false);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (mPlayer != null) {
			mPlayer.setThreadLive(false);
			try {
				mPlayer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mPlayer = null;
			if (mSurface != null) {
				mSurface.release();
				mSurface = null;
			}
		}
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

}
