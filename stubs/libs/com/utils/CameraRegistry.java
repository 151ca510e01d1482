/*
 * Stand-in for the camera vendor SDK: CameraRegistry is not part of the SDK. The cameras are
 * devices, so the stand-in does not rebuild them; this registry plays the cameras the SDK can
 * reach: each has an id (DID), a password, the user level it grants, the H.264 frames (Annex-B
 * access units) it streams as live video, recordings by start time, microphone audio, and it
 * keeps the talk-back audio it receives. Tests or the start command fill it.
 */
package com.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CameraRegistry {

    /** User levels a login grants (the "authLevel" of the login reply). */
    public static final int AUTH_GUEST = 3;
    public static final int AUTH_ADMIN = 255;

    private static final Map<String, Camera> CAMERAS = new ConcurrentHashMap<>();

    private CameraRegistry() {
    }

    public static final class Camera {
        final String did;
        final String password;
        final int authLevel;
        final List<byte[]> liveFrames = new CopyOnWriteArrayList<>();
        final Map<String, List<byte[]>> recordings = new ConcurrentHashMap<>();
        final List<byte[]> microphone = new CopyOnWriteArrayList<>();
        volatile int framesPerSecond = 15;
        volatile int maxUsers = 4;
        /** Picture size of stream 1 (main, also recordings) and stream 2 (sub). */
        final int[][] streamSize = {{1280, 720}, {640, 360}};
        private final ByteArrayOutputStream talk = new ByteArrayOutputStream();
        private volatile boolean talkOpen;

        Camera(String did, String password, int authLevel) {
            this.did = did;
            this.password = password;
            this.authLevel = authLevel;
        }

        public String getDid() {
            return did;
        }

        /** Adds one frame (an H.264 access unit) to the live stream, in order. */
        public Camera addFrame(byte[] frame) {
            liveFrames.add(frame.clone());
            return this;
        }

        /** Adds a recording starting at startTime (yyyyMMddHHmmss). */
        public Camera addRecording(String startTime, List<byte[]> frames) {
            List<byte[]> copy = new ArrayList<>();
            for (byte[] f : frames) copy.add(f.clone());
            recordings.put(startTime, copy);
            return this;
        }

        /** Adds one chunk of microphone audio (8 kHz 16-bit mono PCM) sent during live video. */
        public Camera addAudio(byte[] pcm) {
            microphone.add(pcm.clone());
            return this;
        }

        public Camera setStreamSize(int stream, int width, int height) {
            streamSize[stream == 2 ? 1 : 0] = new int[] {width, height};
            return this;
        }

        public Camera setFramesPerSecond(int fps) {
            this.framesPerSecond = Math.max(1, fps);
            return this;
        }

        /** How many users may be logged in at once; one more is told "busy". */
        public Camera setMaxUsers(int n) {
            this.maxUsers = Math.max(1, n);
            return this;
        }

        /**
         * The camera takes a picture by itself (its own snapshot button or trigger): every logged-in session
         * receives the JPEG as command 2434.
         */
        public void snapshot(byte[] jpeg) {
            CameraSessions.sendToLoggedIn(this, CameraSessions.CMD_SNAPSHOT, jpeg);
        }

        /** All talk-back audio received so far. */
        public synchronized byte[] getReceivedTalk() {
            return talk.toByteArray();
        }

        /** True from the first talk-back audio until the app closes talk. */
        public boolean isTalkOpen() {
            return talkOpen;
        }

        synchronized void receiveTalk(byte[] data, int len) {
            talk.write(data, 0, len);
            talkOpen = true;
        }

        void closeTalk() {
            talkOpen = false;
        }
    }

    /** Puts a camera in reach (replacing one with the same id) and returns it for filling. */
    public static Camera add(String did, String password, int authLevel) {
        Camera c = new Camera(did, password, authLevel);
        Camera old = CAMERAS.put(did, c);
        if (old != null) CameraSessions.abortAll(old);
        return c;
    }

    public static Camera get(String did) {
        return did == null ? null : CAMERAS.get(did);
    }

    /** Takes a camera out of reach; its open sessions get "stream aborted" (61440) and close. */
    public static void remove(String did) {
        Camera c = did == null ? null : CAMERAS.remove(did);
        if (c != null) CameraSessions.abortAll(c);
    }

    /** Takes every camera out of reach. */
    public static void clear() {
        for (String did : new ArrayList<>(CAMERAS.keySet())) remove(did);
    }

    /**
     * Delivers talk-back audio over session index to its camera; returns len, or -1 when the
     * session is not logged in.
     */
    public static int deliverTalk(int index, byte[] data, int len) {
        CameraSessions.Session s = CameraSessions.get(index);
        if (s == null || !s.loggedIn || data == null || len < 0 || len > data.length) return -1;
        s.camera.receiveTalk(data, len);
        return len;
    }
}
