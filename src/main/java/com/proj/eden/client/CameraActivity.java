/*
 * Connects to a network camera by its id and password through the native CmdUtil and NetCore
 * layer, then shows live or recorded video on a TextureView, with two-way audio. CameraBean is the
 * shared state: it carries the login index, the status and myhandler, through which camera
 * callbacks reach the UI thread. onCreate initialises NetCore, creates the bean, registers the
 * handler and then connects with the id and password from the intent. Status callbacks switch the
 * controls between the disconnected layout (setdefault) and the connected layout (setconn). The
 * buttons drive connect, disconnect and the video modes, and back or a flagged stop tears the
 * connection down.
 */
package com.proj.eden.client;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.ndk.api.NetCore;
import com.proj.eden.R;
import com.proj.eden.service.camera.audio.TalkLoud;
import com.proj.eden.service.camera.audio.TalkMic;
import com.proj.eden.service.camera.bean.CameraBean;
import com.proj.eden.service.camera.video.VideoPlayer;
import com.utils.CmdUtil;

import java.util.List;

/**
 * Each button click is routed through the single onClick switch below.
 */
public class CameraActivity extends Activity implements View.OnClickListener {
	Button btn_modify;
	Button btn_connect;
	Button btn_disconnect;
	Button btn_livevideo;
	Button btn_recordvideo;
	
	TextView tv_status_login;
	TextView tv_status_user;
	
	EditText et_did;
	EditText et_pwd;
	
	TextureView tv_video;
	ImageView imageView;
		
	CameraBean cb;
	VideoPlayer player;
	TalkLoud talk_loud;
	TalkMic talk_mic;
	/**
	 * A value of -1 means not connected; it is written from the login threads and mirrored into
	 * cb.
	 */
	int index = -1;
	/**
	 * Created on the main thread during field initialisation, so every message CameraBean sends is
	 * handled on the UI thread. For message 68 the status is read again from cb rather than from
	 * the message, and status values not listed below leave the UI unchanged.
	 */
	Handler myhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// show bitmap
			case 2434:
				imageView.setImageBitmap((Bitmap)msg.obj);
				break;
			// update login status
			case 68:
				switch (cb.getStatus()) {
					// wrong password
					case 257:
						tv_status_login.setText(R.string.tv_status_login_wrong_password);
						tv_status_user.setText(R.string.tv_status_user_none);
						break;
					// busy
					case 258:
					case 259:
						tv_status_login.setText(R.string.tv_status_login_busy);
						tv_status_user.setText(R.string.tv_status_user_none);
						break;
					// guest
					case 3:
						tv_status_login.setText(R.string.tv_status_login_connected);
						tv_status_user.setText(R.string.tv_status_user_guest);
						setconn();
						break;
					// administrator
					case 255:
						tv_status_login.setText(R.string.tv_status_login_connected);
						tv_status_user.setText(R.string.tv_status_user_administrator);
						setconn();
						break;
					case -1:
						tv_status_login.setText(R.string.tv_status_login_disconnected);
						tv_status_user.setText(R.string.tv_status_user_none);
						setdefault();
						break;

				}
				break;
			// stream aborted
			case 61440:
				tv_status_login.setText(R.string.tv_status_login_disconnected);
				tv_status_user.setText(R.string.tv_status_user_none);
				setdefault();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		 String did = getIntent().getStringExtra("id");
		 String password = getIntent().getStringExtra("pwd");

		// The permission listener's callbacks are empty, so the connection below starts without
		// waiting for, or reacting to, the user's answers.
		Dexter.withActivity(this)
				.withPermissions(
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.INTERNET,
						Manifest.permission.CHANGE_WIFI_STATE,
						Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
						Manifest.permission.CHANGE_NETWORK_STATE,
						Manifest.permission.MODIFY_AUDIO_SETTINGS,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.CAMERA,
						Manifest.permission.ACCESS_NETWORK_STATE,
						Manifest.permission.ACCESS_WIFI_STATE,
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION

				).withListener(new MultiplePermissionsListener() {
					@Override
					public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

					}

					@Override
					public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {

					}
				}).check();

		findview();
		
		// A failed NMInit is only logged; creating the bean and connecting still go ahead.
		try {
			NetCore.NMInit();
			Log.d("onCreate", "NetCore.NMInit() success!!");
			
		} catch (Exception e) {
			Log.e("onCreate", "NetCore.NMInit() error!!");
		}
		
		cb = new CameraBean();
		// The handler is attached before connecting so that login status callbacks have somewhere
		// to go.
		cb.setHandler(myhandler);

		// Live video is started by connect_cam one second after the login thread has stored the index.
		connect_cam(did, password);


	}

	//view
	private void findview()
	{
		et_did = findViewById(R.id.et_did);
		et_pwd = findViewById(R.id.et_pwd);

		tv_status_login = findViewById(R.id.tv_status_login);
		tv_status_user = findViewById(R.id.tv_status_user);
		
		imageView = findViewById(R.id.imageView);

		btn_modify = findViewById(R.id.btn_modify);
		btn_connect = findViewById(R.id.btn_connect);
		btn_disconnect = findViewById(R.id.btn_disconnect);

		btn_livevideo = findViewById(R.id.btn_livevideo);
		btn_recordvideo = findViewById(R.id.btn_recordvideo);
		tv_video = findViewById(R.id.playerView);

		btn_modify.setOnClickListener(this);
		btn_connect.setOnClickListener(this);
		btn_disconnect.setOnClickListener(this);
		btn_livevideo.setOnClickListener(this);
		btn_recordvideo.setOnClickListener(this);
		// Runs after every view has been found, so the screen always opens in the disconnected
		// layout.
		setdefault();
	}
	
	private void setdefault()
	{
		et_did.setEnabled(true);
		et_pwd.setEnabled(true);
		btn_connect.setEnabled(true);

		btn_modify.setEnabled(false);
		btn_disconnect.setEnabled(false);

		btn_livevideo.setEnabled(false);
		btn_recordvideo.setEnabled(false);
	}
	
	/**
	 * Mirror of setdefault: the credentials and Connect are locked, and the session controls are
	 * unlocked.
	 */
	private void setconn()
	{
		et_did.setEnabled(false);
		et_pwd.setEnabled(false);
		btn_connect.setEnabled(false);
		btn_modify.setEnabled(true);
		btn_disconnect.setEnabled(true);
		btn_livevideo.setEnabled(true);
		btn_recordvideo.setEnabled(true);
	}

	/**
	 * Starts the live stream for the stored index with argument 2, as the button path does. It
	 * builds a VideoPlayer in mode 0 on the current surface and then starts speaker playback and
	 * microphone capture. Unlike the button path, it leaves btn_recordvideo enabled.
	 */
	private void start_live_video()
	{
		//live video
		if(CmdUtil.CMD_LiveVideo_Start(cb.getIndex(), 2))
		{
			// TextureView returns null here until its surface exists; registering the player as
			// the listener lets it receive later surface events.
			SurfaceTexture surface = tv_video.getSurfaceTexture();
			player = new VideoPlayer(surface, cb);
			tv_video.setSurfaceTextureListener(player);
			player.startPlay(0);
			btn_livevideo.setText(R.string.btn_videostop);

			talk_loud = new TalkLoud(cb);
			talk_loud.startPlay();
			talk_mic = new TalkMic(cb.getIndex());
			talk_mic.startRecord();
		}
	}
	
	private void connect_cam(String id,String pwd)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (CmdUtil.CheckDeviceID(id) && CmdUtil.CheckDevicePassword(pwd))
				{
					// Runs off the main thread. If the id or password check fails, nothing is
					// stored. Otherwise the result is stored as the index; the status is the login
					// verdict the camera sends (callback 68).
					index = CmdUtil.CMD_LoginAndConnect(id, pwd, cb);
					cb.setIndex(index);
					Log.d("onClick", "index\uff1a" + index);
					// Moved to the main looper because start_live_video changes views; it runs
					// 1000 ms after the stored index, whatever value the login returned.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							start_live_video();
						}
					},1000);
				}
			}
		}).start();
	}

	//listener
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_modify:
			et_did.setEnabled(true);
			et_pwd.setEnabled(true);
			btn_connect.setEnabled(true);
			Log.d("onClick", "btn_modify");
			break;
		case R.id.btn_connect:
			et_did.setEnabled(false);
			et_pwd.setEnabled(false);
			btn_connect.setEnabled(false);
			
			// Both strings are taken on the UI thread before the login thread starts.
			final String id = "" + et_did.getText();
			final String pwd = "" + et_pwd.getText();
			
			// This path only logs in; the video starts once status 68 enables btn_livevideo and
			// the user presses it.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (CmdUtil.CheckDeviceID(id) && CmdUtil.CheckDevicePassword(pwd))
					{
						index = CmdUtil.CMD_LoginAndConnect(id, pwd, cb);
						cb.setIndex(index);
						Log.d("onClick", "index\uff1a" + index);
					}
				}
			}).start();
			Log.d("onClick", "btn_connect");
			break;
		case R.id.btn_disconnect:
			// The native disconnect is called only for a non-negative index, but status and index
			// are reset either way. Only the credentials and Connect are re-enabled here.
			if(cb.getIndex()>=0)
			{
				CmdUtil.CMD_Disconnect(cb.getIndex());
			}
			cb.setStatus(-1);
			cb.setIndex(-1);
			
			et_did.setEnabled(true);
			et_pwd.setEnabled(true);
			btn_connect.setEnabled(true);
			Log.d("onClick", "btn_disconnect");
			break;
			

			
		case R.id.btn_livevideo:
			// The button's current text decides whether this press starts or stops the live video.
			if(btn_livevideo.getText().toString().equals(this.getResources().getString(R.string.btn_livevideo)))
			{
				// live video
				if(CmdUtil.CMD_LiveVideo_Start(cb.getIndex(), 2))
				{
					SurfaceTexture surface = tv_video.getSurfaceTexture();
					player = new VideoPlayer(surface, cb);
					tv_video.setSurfaceTextureListener(player);
					player.startPlay(0);
					btn_livevideo.setText(R.string.app_name);

					talk_loud = new TalkLoud(cb);
					talk_loud.startPlay();
					talk_mic = new TalkMic(cb.getIndex());
					talk_mic.startRecord();
					
					// Recorded playback is blocked while live video runs and re-enabled when it
					// stops.
					btn_recordvideo.setEnabled(false);
					btn_livevideo.setText(R.string.btn_videostop);
				}
			}
			else
			{
				// Stops the stream, then the player, speaker and microphone, each only if it was
				// ever created, and finally closes the talk channel.
				CmdUtil.CMD_LiveVideo_Stop(cb.getIndex());
				if(player != null)
				{
					player.stop();
				}

				if(talk_loud != null)
				{
					talk_loud.stopPlay();
				}

				if(talk_mic != null)
				{
					talk_mic.stopRecord();
				}
				CmdUtil.CMD_LiveVideoTalk_Close(cb.getIndex());
				
				
				btn_recordvideo.setEnabled(true);
				btn_livevideo.setText(R.string.btn_livevideo);
			}
			break;
		case R.id.btn_recordvideo:
			if(btn_recordvideo.getText().toString().equals(this.getResources().getString(R.string.btn_recordvideo)))
			{
				// Requests recorded video for the stored index with fixed time arguments;
				// startPlay(1) selects playback mode, where live video uses 0.
				if(CmdUtil.CMD_RecordVideo_Get((cb.getIndex()), 2017, 4, 17, 0, 0, 0))
				{
					SurfaceTexture surface = tv_video.getSurfaceTexture();
					player = new VideoPlayer(surface, cb);
					tv_video.setSurfaceTextureListener(player);
					player.startPlay(1);
					btn_recordvideo.setText(R.string.btn_videostop);
					btn_livevideo.setEnabled(false);
				}
			}
			else
			{
				// Stopping recorded playback releases the player and restores the live video
				// button.
				CmdUtil.CMD_RecordVideo_Stop(cb.getIndex());
				if(player != null)
				{
					player.stop();
				}
					btn_recordvideo.setText(R.string.btn_recordvideo);
					btn_livevideo.setEnabled(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Releases the player, speaker and microphone, disconnects any valid index and resets cb
	 * before the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		Log.d("onback","executed");
		if(player != null)
		{
			player.stop();
		}
		if(talk_loud != null)
		{
			talk_loud.stopPlay();
		}
		if(talk_mic != null)
		{
			talk_mic.stopRecord();
		}
		if (cb.getIndex() >= 0) {
			CmdUtil.CMD_Disconnect(cb.getIndex());
		}
		cb.setStatus(-1);
		cb.setIndex(-1);
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		Log.d("onstop","executed");
		// 100 ms after each stop, if MainActivity's camera flag is true, this disconnects, resets
		// cb and ends the whole process; when the flag is false, nothing happens.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (MainActivity.Companion.getCamera_check()) {
					try {
						if (cb.getIndex() >= 0) {
							CmdUtil.CMD_Disconnect(cb.getIndex());
						}
						cb.setStatus(-1);
						cb.setIndex(-1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					finishAffinity();
					System.exit(0);
				}
			}
		},100);
		super.onStop();
	}
}
