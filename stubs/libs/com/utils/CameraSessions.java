/*
 * Stand-in for the camera vendor SDK: the SDK's open connections (package-private). Each session
 * links a connection index to a camera of CameraRegistry and to the app's CmdCallBack; its
 * threads play the camera's side: the login reply, and the frames and audio of a stream.
 */
package com.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class CameraSessions {

    private static final String TAG = "CameraSDK";
    /** Time the camera takes to answer a login (one network round trip). */
    static final long LOGIN_REPLY_MS = 200;
    static final int CMD_LOGIN = 68;
    static final int CMD_LIVE_FRAME = 2180;
    static final int CMD_RECORD_FRAME = 2892;
    static final int CMD_LIVE_AUDIO = 2244;
    static final int CMD_STREAM_ABORTED = 61440;
    static final int CMD_SNAPSHOT = 2434;
    static final int ERROR_WRONG_PASSWORD = 257;
    static final int ERROR_BUSY = 258;

    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_INDEX = new AtomicInteger(0);
    /** Camera of the stream started last (its picture sizes answer CommandBody.GET_PIC_RECT). */
    static volatile CameraRegistry.Camera lastStreamed;

    private CameraSessions() {
    }

    static final class Session {
        final int index;
        final CameraRegistry.Camera camera;
        final CmdCallBack cb;
        volatile boolean loggedIn;
        volatile boolean closed;
        Thread live, liveAudio, record;

        Session(int index, CameraRegistry.Camera camera, CmdCallBack cb) {
            this.index = index;
            this.camera = camera;
            this.cb = cb;
        }
    }

    static Session get(int index) {
        Session s = SESSIONS.get(index);
        return s == null || s.closed ? null : s;
    }

    static Session open(final CameraRegistry.Camera camera, final String password, CmdCallBack cb) {
        final Session s = new Session(NEXT_INDEX.getAndIncrement(), camera, cb);
        SESSIONS.put(s.index, s);
        Thread login = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(LOGIN_REPLY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (s.closed) return;
                JSONObject reply = new JSONObject();
                try {
                    if (!camera.password.equals(password)) {
                        reply.put("error", ERROR_WRONG_PASSWORD);
                    } else if (loggedInCount(camera) >= camera.maxUsers) {
                        reply.put("error", ERROR_BUSY);
                    } else {
                        s.loggedIn = true;
                        reply.put("check", 1);
                        reply.put("authLevel", camera.authLevel);
                    }
                } catch (JSONException impossible) {
                    return;
                }
                send(s, CMD_LOGIN, reply.toString().getBytes(StandardCharsets.UTF_8));
                // a refused login ends the connection
                if (!s.loggedIn) close(s);
            }
        }, "camera-login-" + s.index);
        login.setDaemon(true);
        login.start();
        return s;
    }

    private static int loggedInCount(CameraRegistry.Camera camera) {
        int n = 0;
        for (Session o : SESSIONS.values()) {
            if (o.camera == camera && o.loggedIn && !o.closed) n++;
        }
        return n;
    }

    static void send(Session s, int type, byte[] data) {
        try {
            s.cb.callBack(type, data);
        } catch (Exception e) {
            Log.e(TAG, "callBack(" + type + ") failed", e);
        }
    }

    /** Sends command type with a copy of data to every logged-in session on camera. */
    static void sendToLoggedIn(CameraRegistry.Camera camera, int type, byte[] data) {
        for (Session s : SESSIONS.values()) {
            if (s.camera == camera && s.loggedIn && !s.closed) send(s, type, data.clone());
        }
    }

    /** Streams frames as video command cmd, in order at the camera's frame rate, once. */
    static Thread startVideo(final Session s, final int cmd, final List<byte[]> frames) {
        lastStreamed = s.camera;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long interval = 1000L / s.camera.framesPerSecond;
                long timestamp = 0;
                for (int i = 0; i < frames.size(); i++) {
                    if (s.closed || Thread.currentThread().isInterrupted()) return;
                    byte[] frame = frames.get(i).clone();
                    int info = isKeyFrame(frame, i == 0) ? 1 : 0;
                    try {
                        s.cb.callBack(cmd, frame, info, timestamp);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "frame callBack(" + cmd + ") failed", e);
                    }
                    timestamp += interval;
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "camera-video-" + s.index);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Sends the camera's microphone audio in 20 ms steps, once. */
    static Thread startAudio(final Session s) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (byte[] chunk : s.camera.microphone) {
                    if (s.closed || Thread.currentThread().isInterrupted()) return;
                    send(s, CMD_LIVE_AUDIO, chunk.clone());
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "camera-audio-" + s.index);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * A frame is a key frame when it holds an IDR slice or a sequence parameter set (H.264 NAL
     * types 5 and 7); bytes without any Annex-B start code count as key frame only first in a
     * stream.
     */
    static boolean isKeyFrame(byte[] f, boolean firstOfStream) {
        boolean startCode = false;
        for (int i = 0; i + 2 < f.length; i++) {
            if (f[i] != 0 || f[i + 1] != 0) continue;
            int header;
            if (f[i + 2] == 1) header = i + 3;
            else if (f[i + 2] == 0 && i + 3 < f.length && f[i + 3] == 1) header = i + 4;
            else continue;
            if (header >= f.length) break;
            startCode = true;
            int type = f[header] & 0x1F;
            if (type == 5 || type == 7) return true;
            i = header;
        }
        return !startCode && firstOfStream;
    }

    static void stop(Thread t) {
        if (t != null) t.interrupt();
    }

    static boolean close(Session s) {
        if (s == null) return false;
        s.closed = true;
        s.loggedIn = false;
        stop(s.live);
        stop(s.liveAudio);
        stop(s.record);
        return SESSIONS.remove(s.index) != null;
    }

    /** The camera went away: every session on it hears "stream aborted" and closes. */
    static void abortAll(CameraRegistry.Camera camera) {
        for (Session s : SESSIONS.values()) {
            if (s.camera != camera || s.closed) continue;
            close(s);
            send(s, CMD_STREAM_ABORTED, null);
        }
    }
}
