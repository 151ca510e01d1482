/*
 * Captures microphone audio at 8000 Hz mono 16-bit and sends it frame by frame through
 * NetCore.NMTalkData for the connection at index. startRecord opens the recorder and checks that a
 * first read works and that the recorder is recording. It then runs this object on a new thread,
 * which reads a 320-byte frame on every pass and sends it. stopRecord clears bThread and releases
 * the recorder under the lock, which the reading loop also holds while it reads.
 */
package com.proj.eden.service.camera.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ndk.api.NetCore;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TalkMic implements Runnable {


    private boolean bStart = false;
    private volatile boolean bThread = false;

    private AudioRecord mAudioRecord;//录音
    /**
     * 320 bytes are 160 samples of 2 bytes, which is 20 ms at 8000 Hz.
     */
    private int framesize = 320;
    private byte[] audioData = new byte[framesize];
    /**
     * Only stored and returned here; capture does not use it.
     */
    private int micDB = 1;
    private int index = 0;
    private Lock lock;

    String TAG = "TalkMic";

    public TalkMic(int index){
        this.index = index;
        lock = new ReentrantLock();
    }

    public Boolean startRecord() {
        try {

            if (mAudioRecord == null) {
                int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            }

            mAudioRecord.startRecording();

            // A test read: this frame is not sent, and run overwrites audioData.
            int value = mAudioRecord.read(audioData, 0, framesize);

            Log.d(TAG, "start() value = " + value);
            // Zero or a negative error code means the recorder cannot deliver audio, so it is
            // released and the caller gets false.
            if (value <= 0) {
                mAudioRecord.release();
                mAudioRecord = null;
                return false;
            }
            int isOk = mAudioRecord.getRecordingState();
            Log.d(TAG, "start() isOk = " + isOk);
            if (isOk != AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.release();
                mAudioRecord = null;
                return false;
            }


            bThread = true;
            new Thread(this).start();

        } catch (Exception e) {
            Log.d(TAG, "start() error");
            return false;
        }

        return true;


    }


    public  void stopRecord() {
        if (null == mAudioRecord) {

            return;
        }

        bThread = false;
        lock.lock();
        mAudioRecord.release();//释放资源
        mAudioRecord = null;
        lock.unlock();
    }

    @Override
    public void run() {

        while (bThread) {

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            lock.lock();
            // stopRecord nulls the recorder under the same lock, so this check ends the loop
            // cleanly after a stop.
            if(mAudioRecord==null)
            {
                lock.unlock();
                break;
            }
            int value = mAudioRecord.read(audioData, 0, framesize);
            // A short or failed read ends the thread; the recorder stays allocated until
            // stopRecord releases it.
            if (value != framesize) {
                bStart = false;
                lock.unlock();
                return;
            }

            lock.unlock();


            // A negative result is treated as a lost link: the connection at index is disconnected
            // and capture ends.
            if (NetCore.NMTalkData(index, 2308, audioData, framesize) < 0) {

                Log.d(TAG, "send talk cmd wrong");
                NetCore.NMDisConnect(index);
                bStart = false;
                break;
            }
        }

    }


    public void setMicDb(int micDb) {

        this.micDB = micDb;
    }

    public int getMicDb() {
        return micDB;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex(){
        return index;
    }
}
