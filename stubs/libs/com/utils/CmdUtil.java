/*
 * Stand-in for the camera vendor SDK: CmdUtil, the SDK's command calls. Cameras are reached
 * through CameraRegistry; replies and media come back through the app's CmdCallBack on the SDK's
 * own threads (login reply 68 as JSON {"check":1,"authLevel":n} or {"error":257 wrong password
 * | 258 busy}; live frames 2180, recording frames 2892, audio 2244, snapshot JPEG 2434, stream aborted
 * 61440).
 */
package com.utils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class CmdUtil {

    private static final Pattern DID = Pattern.compile("[A-Za-z0-9-]{4,32}");

    private CmdUtil() {
    }

    /** A device id is 4 to 32 letters, digits or dashes. */
    public static boolean CheckDeviceID(String did) {
        return did != null && DID.matcher(did).matches();
    }

    /** A password is 1 to 32 characters without control characters. */
    public static boolean CheckDevicePassword(String pwd) {
        if (pwd == null || pwd.isEmpty() || pwd.length() > 32) return false;
        for (int i = 0; i < pwd.length(); i++) {
            if (Character.isISOControl(pwd.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Connects to camera did. Returns the connection index (0 or more), or -1 when no such camera
     * is in reach. The login verdict arrives later as callback 68.
     */
    public static int CMD_LoginAndConnect(String did, String pwd, CmdCallBack cb) {
        CameraRegistry.Camera camera = CameraRegistry.get(did);
        if (camera == null || cb == null) return -1;
        return CameraSessions.open(camera, pwd, cb).index;
    }

    /** Starts live video of stream 1 (main) or 2 (sub); false if not logged in. */
    public static boolean CMD_LiveVideo_Start(int index, int stream) {
        CameraSessions.Session s = CameraSessions.get(index);
        if (s == null || !s.loggedIn || (stream != 1 && stream != 2)) return false;
        synchronized (s) {
            if (s.live == null || !s.live.isAlive()) {
                s.live = CameraSessions.startVideo(s, CameraSessions.CMD_LIVE_FRAME, s.camera.liveFrames);
                s.liveAudio = CameraSessions.startAudio(s);
            }
        }
        return true;
    }

    public static boolean CMD_LiveVideo_Stop(int index) {
        CameraSessions.Session s = CameraSessions.get(index);
        if (s == null) return false;
        synchronized (s) {
            CameraSessions.stop(s.live);
            CameraSessions.stop(s.liveAudio);
            s.live = null;
            s.liveAudio = null;
        }
        return true;
    }

    /** Ends the talk-back the app was sending (NetCore.NMTalkData). */
    public static boolean CMD_LiveVideoTalk_Close(int index) {
        CameraSessions.Session s = CameraSessions.get(index);
        if (s == null) return false;
        s.camera.closeTalk();
        return true;
    }

    /** Plays the recording that starts at the given time; false if there is none. */
    public static boolean CMD_RecordVideo_Get(int index, int year, int month, int day, int hour, int min, int sec) {
        CameraSessions.Session s = CameraSessions.get(index);
        if (s == null || !s.loggedIn) return false;
        String start = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", year, month, day, hour, min, sec);
        List<byte[]> frames = s.camera.recordings.get(start);
        if (frames == null) return false;
        synchronized (s) {
            CameraSessions.stop(s.record);
            s.record = CameraSessions.startVideo(s, CameraSessions.CMD_RECORD_FRAME, frames);
        }
        return true;
    }

    public static boolean CMD_RecordVideo_Stop(int index) {
        CameraSessions.Session s = CameraSessions.get(index);
        if (s == null) return false;
        synchronized (s) {
            CameraSessions.stop(s.record);
            s.record = null;
        }
        return true;
    }

    /** Closes connection index; false if it was not open. */
    public static boolean CMD_Disconnect(int index) {
        return CameraSessions.close(CameraSessions.get(index));
    }

    /**
     * Reads a command reply: JSON text (UTF-8, trailing NULs ignored) as a JSONObject; anything
     * else (pictures, audio, empty replies) as an empty JSONObject.
     */
    public static JSONObject GET_CMD_RESULT(byte[] data) {
        if (data == null) return new JSONObject();
        int len = data.length;
        while (len > 0 && data[len - 1] == 0) len--;
        String text = new String(data, 0, len, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{")) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (Exception notJson) {
            return new JSONObject();
        }
    }
}
