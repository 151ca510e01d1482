/*
 * Wraps a native noise-reduction library, loaded once at class initialization; getWebRtcNS lazily
 * creates one shared instance for calling its three native methods.
 */
package com.Engine.nsEngine;

import java.io.PrintStream;

public class WebRtcNS {
    private static String Tag = "WebRtcNS";
    private static WebRtcNS webRtcNS = null;

    public native int NoiseReductionCreate(int config);

    public native int NoiseReductionDestroy();

    public native int NoiseReductionProcess(byte[] input, int length, byte[] output);

    static {
        try {
            System.loadLibrary("webrtcns");
        } catch (Throwable error) {
            PrintStream printStream = System.out;
            printStream.println("!!!!! loadLibrary(webrtcns, Error:" + error.getMessage());
        }
    }

    public static WebRtcNS getWebRtcNS() {
        if (webRtcNS == null) {
            webRtcNS = new WebRtcNS();
        }
        return webRtcNS;
    }
}
