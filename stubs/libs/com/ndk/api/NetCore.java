/*
 * Stand-in for the camera vendor SDK: NetCore, the network layer under CmdUtil (plain Java here,
 * not native): start-up, talk-back audio to a camera, and closing a connection.
 */
package com.ndk.api;

import com.utils.CameraRegistry;
import com.utils.CmdUtil;

public final class NetCore {

    /** Command code of talk-back audio (8 kHz 16-bit mono PCM). */
    private static final int CMD_TALK_AUDIO = 2308;

    private NetCore() {
    }

    /** Starts the network layer; 0 = ready. Nothing needs starting in the stand-in. */
    public static int NMInit() {
        return 0;
    }

    /** Sends len bytes of command cmd over connection index; returns len, or -1 on failure. */
    public static int NMTalkData(int index, int cmd, byte[] data, int len) {
        if (cmd != CMD_TALK_AUDIO) return -1;
        return CameraRegistry.deliverTalk(index, data, len);
    }

    /** Closes connection index; 0 if it was open, -1 if not. */
    public static int NMDisConnect(int index) {
        return CmdUtil.CMD_Disconnect(index) ? 0 : -1;
    }
}
