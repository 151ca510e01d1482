/*
 * Holds one camera's identifier and login password and receives its command responses through
 * CmdResponse, turning them into Handler messages, a status value or a saved video file. Status
 * and index changes post a message with what 0x44 to BeanHandler, and several response codes post
 * their own code, so whoever supplies the Handler through setHandler is notified. The constructors
 * create a Handler bound to the constructing thread's Looper, so the bean must be built on a
 * thread that has one.
 */
package com.proj.eden.service.camera.bean;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.utils.CmdCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CameraBean extends CmdCallBack{

	public String Did;

	public String LoginPassword;

	/**
	 * Receives every notification this bean posts; setHandler may swap it at any time.
	 */
	private Handler BeanHandler;

	/**
	 * -1 until set; a 0x44 response overwrites it with that response's error or authLevel value.
	 */
	private int status = -1;

	private int index = -1;

	private String TAG = "CameraBean";

	public CameraBean() {

		BeanHandler = new Handler();

	}

	public CameraBean(String Did, String LoginPassword) {

		this.Did = Did;

		this.LoginPassword = LoginPassword;

		BeanHandler = new Handler();

	}

	public void setHandler(Handler BeanHandler) {
		this.BeanHandler = BeanHandler;
	}

	public Handler getHandler() {
		return this.BeanHandler;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * A negative index posts the 0x44 notification before it is stored; non-negative values are
	 * stored without notifying.
	 */
	public void setIndex(int index) {
		if (index < 0) {
			Message msg = new Message();
			msg.what = 0x44;
			BeanHandler.sendMessage(msg);
		}
		this.index = index;
	}

	public int getStatus() {

		return status;
	}

	/**
	 * Every call posts the 0x44 notification, even when the value is unchanged.
	 */
	public void setStatus(int _status) {
		Message msg = new Message();
		msg.what = 0x44;
		BeanHandler.sendMessage(msg);

		this.status = _status;
	}

	/**
	 * Any exception, such as a null result or data for a code that reads them or a malformed
	 * payload, is caught and printed, so this callback never throws. Codes other than the four
	 * handled here are only logged.
	 */
	@Override
	public void CmdResponse(int cmd, JSONObject result, byte[] data) {

		Log.d(TAG, "CmdResponse()");

		try {
			Log.d(TAG, "CmdResponse default cmd:【" + cmd + "】--【" + (null == data ? "null" : new String(data)) + "】--【" + (null == result ? "null" : result) + "】");
			switch (cmd) {
			case 0x44:
				// An error field takes priority over check, and status becomes authLevel only when
				// check equals 1; otherwise status keeps its old value. The value is turned into a
				// String before parsing, so both a JSON number and a numeric string work. The
				// message is posted in every case.
				if (result.has("error")) {
					status = Integer.valueOf(result.get("error") + "");
				} else if (result.has("check")) {
					if (Integer.valueOf(result.get("check") + "") == 1) {
						status = Integer.valueOf(result.get("authLevel") + "");
					}
				}
				Message msg = new Message();
				msg.what = cmd;
				BeanHandler.sendMessage(msg);
				break;
			case 2434:
				msg = new Message();
				msg.what = cmd;
				// The decoded Bitmap travels in msg.obj and is null when the bytes are not a
				// decodable image.
				msg.obj = BitmapFactory.decodeByteArray(data, 0, data.length);
				BeanHandler.sendMessage(msg);
				break;
			case 2186:
				Log.d(TAG, " Did:" + Did + "length:" + data.length);
				// the first 14 bytes hold the recording time (yyyyMMddHHmmss), the rest is the video
				byte[] name = new byte[14]; 	
				// A payload shorter than 14 bytes gives a negative array size, which the outer
				// catch absorbs.
				byte[] vdata =new byte[data.length - 14]; 
			    System.arraycopy(data, 0, name, 0, name.length);    
			    System.arraycopy(data, 14, vdata, 0, vdata.length);    
			    
				String fileName = new String(name);
				
				String path = Environment.getExternalStorageDirectory() + File.separator + fileName + ".mp4";

				SimpleDateFormat simple = new SimpleDateFormat("MM-dd HH:mm:ss");
				// A name that does not fit the pattern throws here, before the file is opened, so
				// nothing is written.
				Date time = new SimpleDateFormat("yyyyMMddHHmmss").parse(fileName);
				Log.d(TAG, " path:" + path + "--time:"+simple.format(new Date(time.getTime())));
				// The file goes to the external storage root and replaces any earlier recording
				// with the same timestamp.
				FileOutputStream outputStream = new FileOutputStream(path);
				try {
					outputStream.write(vdata);
				} catch (Exception e) {
					Log.d(TAG, " " + e.getMessage());
				}finally {
					outputStream.close();
				}
				break;
			case 61440:
				Message msgf = new Message();
				msgf.what = cmd;
				BeanHandler.sendMessage(msgf);
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
