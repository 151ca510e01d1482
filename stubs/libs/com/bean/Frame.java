/*
 * Stand-in for the camera vendor SDK: Frame, one received video frame — its type (0 live, 1
 * recording), its bytes, and a header whose flags bit 0 marks a key frame. The SDK's frame-info
 * argument (the fifth constructor argument) carries that bit.
 */
package com.bean;

import java.util.Arrays;

public class Frame {

    public static class FrameHeader {
        /** Bit 0 set: key frame (decoding may start here). */
        public int flags;
        public long timestamp;
        public int length;
    }

    private final int frameType;
    private final byte[] buffer;
    private final FrameHeader header = new FrameHeader();

    public Frame(int frameType, byte[] buffer, int bufferLength, long timestamp, int frameInfo) {
        this.frameType = frameType;
        int len = Math.max(0, Math.min(bufferLength, buffer == null ? 0 : buffer.length));
        this.buffer = buffer == null ? new byte[0] : (len == buffer.length ? buffer : Arrays.copyOf(buffer, len));
        header.flags = frameInfo & 1;
        header.timestamp = timestamp;
        header.length = len;
    }

    public byte[] getFrameBuffer() {
        return buffer;
    }

    public FrameHeader getFrameHeader() {
        return header;
    }

    public int getFrame_type() {
        return frameType;
    }
}
