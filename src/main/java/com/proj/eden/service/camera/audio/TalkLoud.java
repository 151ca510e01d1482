/*
 * Plays received audio frames through an 8000 Hz mono 16-bit streaming AudioTrack. startPlay
 * builds the track if needed, starts it, and launches a thread that drains the callback's audio
 * queue. That thread paces its writes with a sleep that it adjusts every 200 frames against
 * elapsed time and backlog. stopPlay ends the thread by clearing playloud and releases the track.
 * The shared lock keeps writes and the release from overlapping, and writes made after the release
 * are skipped because the track is null.
 */
package com.proj.eden.service.camera.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMuxer;
import android.util.Log;

import com.utils.CmdCallBack;

import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TalkLoud {

    /**
     * Public flags that StopRecordOfAudio clears; playback does not consult them.
     */
    public boolean isrecord = false;
    public boolean recording = false;
    /**
     * Created by startPlay and released and nulled by stopPlay; every use happens under lock, so a
     * write never meets a released track.
     */
    private AudioTrack mAudioTrack;
    private MediaMuxer muxer;
    private final int SAMPLING_RATE = 8000;


    private Lock lock;

    private CmdCallBack cb;

    byte[] framestream;

    /**
     * Volatile so the playback thread sees stopPlay clearing it.
     */
    public volatile boolean playloud = false;

    public TalkLoud(CmdCallBack cb) {
        this.cb = cb;
        lock = new ReentrantLock();

    }


    public String TAG = "TalkLoud";

    /**
     * Writes one buffer to the track under the lock, skipping it once the track has been released.
     */
    private class Mythread implements Runnable {
        byte[] talkloud;

        public Mythread(byte[] talkloud) {
            this.talkloud = talkloud;
        }

        @Override
        public void run() {

            lock.lock();

            if (mAudioTrack == null) {
            } else {
                mAudioTrack.write(talkloud, 0, talkloud.length);
            }

            lock.unlock();
        }
    }

    private class Loudthread implements Runnable {

        @Override
        public void run() {
            // The queue is cleared first, so frames that arrived before playback started are
            // dropped.
            playloud = true;
            cb.audio.clear();
            long sleep = 20;
            while (playloud) {
                // Playback waits until more than 75 frames are queued, then drains the queue to
                // empty before waiting again.
                if(cb.audio.size() > 75) {

                    long count = 0;
                    long time = 0;
                    while (cb.audio.size() > 0) {
                        if (!playloud) break;
                        byte[] x;
                        if (!cb.audio.isEmpty()) {

                            x = cb.audio.poll();

                            if (x != null) {
                                count++;

                                writePlay(x);
                            }

                        }

                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // every 200 frames, adjust the playback pace to the queue backlog
                        if (count == 200) {
                            long temp = Calendar.getInstance().getTimeInMillis();

                            int size = cb.audio.size();

                            if (time > 0) {
                                // At the nominal 20 ms, 200 frames take 4000 ms, and the pause
                                // shrinks by 1 ms per 200 ms of overrun. For example, 4400 ms
                                // since the last checkpoint gives 20 - 400/200 = 18 ms; the first
                                // checkpoint has no earlier time and keeps 20.
                                sleep = 20 - (temp - time - 4000) / 200;
                            } else
                                sleep = 20;

                            // Backlog correction removes size/75 - 1, so 76 to 149 frames change
                            // nothing, while 160 frames take 1 ms off here and another 1 ms below.
                            if (size > 75) {
                                sleep = sleep - size / 75 + 1;
                            }

                            if (size > 150) {
                                sleep = sleep - size / 75 + 1;
                            }

                            // Zero or less would mean no pause, so the sleep is reset to 10 ms.
                            if (sleep <= 0) {
                                sleep = 10;
                            }

                            // At 300 or more frames the backlog is dropped outright rather than
                            // played faster.
                            if (size >= 300) {
                                cb.audio.clear();
                            }
                            Log.d(TAG, "时间：" + Calendar.getInstance().getTimeInMillis() + "--" + "sleep:" + sleep + "--" + "size:" + cb.audio.size());

                            count = 0;
                            time = temp;
                        }

                    }
                }



            }

        }

    }


    public  void startPlay() {

        // The track is built once and reused until stopPlay releases it: 8000 Hz, mono, 16-bit
        // PCM, streaming mode with the minimum buffer size.
        if (mAudioTrack == null) {
            int bufSize = AudioTrack.getMinBufferSize(SAMPLING_RATE,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufSize, AudioTrack.MODE_STREAM);
        }

        cb.noiseCreate();

        lock.lock();
        mAudioTrack.play();//开始播放
        lock.unlock();

        // The drain thread starts after play, so its first writes reach a running track.
        new Thread(new Loudthread()).start();
    }

    public  void stopPlay() {
        // Cleared before anything else, so the drain thread stops taking frames even when no track
        // exists.
        playloud = false;
        if (null == mAudioTrack) {
            // With no track, noiseDestroy is skipped too.
            return;
        }

        cb.noiseDestroy();

        // Taking the lock waits for any write in progress; later writes then find the track null
        // and skip.
        lock.lock();
        mAudioTrack.stop();//停止播放
        mAudioTrack.release();//释放底层资源。
        mAudioTrack = null;
        lock.unlock();
    }

    public void writePlay(byte[] data) {

        lock.lock();
        if (mAudioTrack != null){
            mAudioTrack.write(data, 0, data.length);
        }
        lock.unlock();
    }


    public void StopRecordOfAudio() {
        isrecord = false;
        recording = false;
        }

    }
